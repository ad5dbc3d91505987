package com.valsadex.upload;

import com.a.a.aa;
import com.a.a.u;

import com.valsadex.upload.common.AppLogger;

import org.json.JSONException;
import org.json.JSONObject;

class PayloadErrorListener implements u {
	final PayloadTask owner;
	
	PayloadErrorListener(PayloadTask owner){
		this.owner = owner;
	}
	
	@Override
	public void a(aa error){
		AppLogger.error("onErrorResponse: "+error.getMessage());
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
