package com.valsadex.upload;

import com.android.volley.Response;

import com.valsadex.api.util.TfLog;

import org.json.JSONObject;

class CommitResponseListener implements Response.Listener<JSONObject> {
	final ChunkedUploadTask owner;
	
	CommitResponseListener(ChunkedUploadTask owner){
		this.owner = owner;
	}
	
	@Override
	public void onResponse(JSONObject response){
		TfLog.debug("commit onResponse: "+response.toString());
		if(owner.callback != null){
			owner.callback.onResult(response);
		}
	}
};
