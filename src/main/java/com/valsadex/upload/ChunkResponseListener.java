package com.valsadex.upload;

import com.a.a.v;

import com.valsadex.upload.common.AppLogger;

import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

import org.json.JSONException;
import org.json.JSONObject;

class ChunkResponseListener implements v<JSONObject> {
	final ChunkedUploadTask owner;
	
	ChunkResponseListener(ChunkedUploadTask owner){
		this.owner = owner;
	}
	
	@Override
	public void a(JSONObject response){
		AppLogger.debug("chunk onResponse: "+response.toString());
		if(owner.callback != null){
			owner.callback.onResult(response);
		}
		try{
			owner.offset = response.getLong("offset");
			if(owner.offset == owner.fileLength){
				// completed
				owner.uploader.sendFinal(
						owner.uploadId, 
						owner.fileLength, 
						owner.file.getName(),
						owner.metadata, 
						owner.createErrorListener(), 
						owner.createCommitListener()
				);
				AppLogger.info("File %s upload completed.", owner.file.getAbsolutePath());
			} else {
				try{
					int bytes = owner.readChunk(new RandomAccessFile(owner.file, "r"));
					if(bytes > 0){
						owner.uploader.sendChunkData(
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
