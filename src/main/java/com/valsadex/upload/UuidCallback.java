package com.valsadex.upload;

import com.valsadex.api.util.TfLog;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

class UuidCallback implements JsonCallback{
	private final File file;
	private final JsonCallback callback;
	private final JSONObject payload;
	final FeedAgent owner;

	UuidCallback(FeedAgent owner,
			File file, 
			JsonCallback callback,
			JSONObject payload
	){
		this.owner = owner;
		this.file = file;
		this.callback = callback;
		this.payload = payload;
	}

	@Override
	public void onResult(JSONObject resp){
		try{
			String uuid = resp.getString("uuid");
			ChunkedUploadTask chunkedTask = new ChunkedUploadTask(uuid, file, callback, payload);
			chunkedTask.execute();
		} catch (JSONException e){
			TfLog.error("Error: failed to retrieve UUID from the server");
			if(callback != null){
				JSONObject out = new JSONObject();
				try {
					out.put("result", "NOk");
					out.put("reason", "Failed to retrieve UUID");
				} catch(JSONException e1){
					e1.printStackTrace();
				}
				callback.onResult(out);
			}
		}
	}
}
