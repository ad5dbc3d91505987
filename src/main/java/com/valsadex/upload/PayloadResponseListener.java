package com.valsadex.upload;

import com.a.a.v;

import com.valsadex.upload.common.AppLogger;

import org.json.JSONObject;

class PayloadResponseListener implements v<JSONObject>{
	final PayloadTask owner;
	
	PayloadResponseListener(PayloadTask owner){
		this.owner = owner;
	}
	
	@Override
	public void a(JSONObject response){
		AppLogger.debug("onResponse: "+response.toString());
		if(owner.callback != null){
			owner.callback.onResult(response);
		}
	}		
}
