package com.valsadex.upload;

import com.android.volley.Response;

import com.valsadex.api.util.TfLog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.json.JSONException;
import org.json.JSONObject;

class ChunkResponseListener implements Response.Listener<JSONObject> {
	final ChunkedUploadTask owner;
	
	ChunkResponseListener(ChunkedUploadTask owner){
		this.owner = owner;
	}
	
	@Override
	public void onResponse(JSONObject response){
		TfLog.debug("chunk onResponse: "+response.toString());
		if(owner.callback != null){
			owner.callback.onResult(response);
		}
		try{
			owner.offset = response.getLong("offset");
			if(owner.offset == owner.fileLength){
				// completed
				owner.uploader.sendFinalChunk(
						owner.uploadId, 
						owner.fileLength, 
						owner.file.getName(),
						owner.metadata, 
						owner.createErrorListener(), 
						owner.createCommitListener()
				);
				TfLog.info("File %s upload completed.", owner.file.getAbsolutePath());
			} else {
				try{
					RandomAccessFile raf = new RandomAccessFile(owner.file, "r");
					int bytes;
					try{
						bytes = owner.readChunk(raf);
					} finally {
						try{
							raf.close();
						} catch(IOException closeError){
							closeError.printStackTrace();
						}
					}
					if(bytes > 0){
						owner.uploader.sendChunk(
								owner.uploadId,
								bytes,
								owner.chunkBuffer,
								owner.offset,
								owner.fileLength,
								owner.createErrorListener(),
								owner.createChunkListener()
						);
					}
				} catch(FileNotFoundException e){
					e.printStackTrace();
				}
			}
		} catch(JSONException e){
			e.printStackTrace();
		}
	};
}
