package com.valsadex.upload;

import com.android.volley.VolleyError;
import com.android.volley.Response;

import com.valsadex.api.util.TfLog;

import org.json.JSONException;
import org.json.JSONObject;

class PayloadErrorListener implements Response.ErrorListener {
	final PayloadTask owner;
	
	PayloadErrorListener(PayloadTask owner){
		this.owner = owner;
	}
	
	@Override
	public void onErrorResponse(VolleyError error){
		TfLog.error("onErrorResponse: "+error.getMessage());
		if(owner.callback != null){
			JSONObject out = new JSONObject();
			try{
				out.put("result", "NOk");
				out.put("reason", error.getMessage());
			} catch(JSONException e){
				e.printStackTrace();
			}
			owner.callback.onResult(out);
		}
	}
};
