package com.valsadex.upload;

import com.android.volley.Response;

import com.valsadex.api.util.TfLog;

import org.json.JSONObject;

class PayloadResponseListener implements Response.Listener<JSONObject>{
	final PayloadTask owner;
	
	PayloadResponseListener(PayloadTask owner){
		this.owner = owner;
	}
	
	@Override
	public void onResponse(JSONObject response){
		TfLog.debug("onResponse: "+response.toString());
		if(owner.callback != null){
			owner.callback.onResult(response);
		}
	}		
}
