package com.valsadex.upload;

import com.android.volley.VolleyError;
import com.android.volley.Response;

import com.valsadex.api.util.TfLog;

import org.json.JSONException;
import org.json.JSONObject;

class ChunkUploadErrorListener implements Response.ErrorListener {
	final ChunkedUploadTask owner;
	
	ChunkUploadErrorListener(ChunkedUploadTask owner){
		this.owner = owner;
	}
	
	@Override
    public void onErrorResponse(VolleyError error){
        TfLog.error("onErrorResponse: "+error.getMessage());
		JSONObject out = new JSONObject();
        try{
			out.put("uuid", owner.uploadId);
	        out.put("status", "NOK");
	        out.put("result", "NOk"); // what the callers (ProfileFragment) read as a failure
	        out.put("error", error.getMessage());
        	if(owner.callback != null) owner.callback.onResult(out);		
        } catch (JSONException e){
			e.printStackTrace();
		}
    }
};
