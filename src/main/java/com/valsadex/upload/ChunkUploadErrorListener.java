package com.valsadex.upload;

import com.a.a.aa;
import com.a.a.u;

import com.valsadex.upload.common.AppLogger;

import org.json.JSONException;
import org.json.JSONObject;

class ChunkUploadErrorListener implements u {
	final ChunkedUploadTask owner;
	
	ChunkUploadErrorListener(ChunkedUploadTask owner){
		this.owner = owner;
	}
	
	@Override
    public void a(aa error){
        AppLogger.error("onErrorResponse: "+error.getMessage());
		JSONObject out = new JSONObject();
        try{
			out.put("uuid", owner.uploadId);
	        out.put("status", "NOK");
	        out.put("error", error.getMessage());
        	if(owner.callback != null) owner.callback.onResult(out);		
        } catch (JSONException e){
			e.printStackTrace();
		}
    }
};
