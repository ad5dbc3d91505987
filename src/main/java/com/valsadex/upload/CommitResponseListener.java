package com.valsadex.upload;

import com.a.a.v;

import com.valsadex.upload.common.AppLogger;

import org.json.JSONObject;

class CommitResponseListener implements v<JSONObject> {
	final ChunkedUploadTask owner;
	
	CommitResponseListener(ChunkedUploadTask owner){
		this.owner = owner;
	}
	
	@Override
	public void a(JSONObject response){
		AppLogger.debug("commit onResponse: "+response.toString());
		if(owner.callback != null){
			owner.callback.onResult(response);
		}
	}
};
