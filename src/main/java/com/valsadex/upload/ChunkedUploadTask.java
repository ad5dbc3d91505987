package com.valsadex.upload;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.android.volley.Response;

import com.valsadex.api.ServerApi;
import com.valsadex.api.util.TfLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.json.JSONException;
import org.json.JSONObject;

public class ChunkedUploadTask extends AsyncTask<Void, Void, Void>{
	long offset;
	long fileLength;
	byte[] chunkBuffer;
	ServerApi uploader;
	String uploadId;
	JSONObject metadata; // sent along with the final commit
	File file;
	JsonCallback callback = null;

	public ChunkedUploadTask(String uuid, File file, JsonCallback callback, JSONObject metadata){
		this.uploadId = uuid;
		this.file = file;
		this.offset = 0;
		this.fileLength = file.length();
		this.chunkBuffer = new byte[65536]; // 64k chunks
		this.callback = callback;
		this.metadata = metadata;
	}

	int readChunk(RandomAccessFile raf){
		int ret = -1;
		try{
			if(this.offset < this.fileLength){
				raf.seek(offset);
				ret = raf.read(chunkBuffer);
			}
		} catch (IOException e){
			e.printStackTrace();
		}
		return ret;
	}

	Response.ErrorListener createErrorListener(){
		return new ChunkUploadErrorListener(this);
	}

	final Response.Listener<JSONObject> createChunkListener(){
		return new ChunkResponseListener(this);
	}

	final Response.Listener<JSONObject> createCommitListener(){
		return new CommitResponseListener(this);
	}
	
	public int calculateSampleSize(
			BitmapFactory.Options options, 
			int reqWidth,
			int reqHeight
	) {
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;
	    
	    if (height > reqHeight || width > reqWidth) {
	        final int halfHeight = height / 2;
	        final int halfWidth = width / 2;
	
	        while ((halfHeight / inSampleSize) > reqHeight
	                && (halfWidth / inSampleSize) > reqWidth) {
	            inSampleSize *= 2;
	        }
	
	        while (((halfHeight / inSampleSize) > reqHeight * 2)
	        		|| ((halfWidth / inSampleSize) > reqWidth * 2)){
	        	inSampleSize *= 2;
	        }
	    }
	    return inSampleSize;
	}
	
	/**
	 * Background execution of the chunked upload.
	 */
	@Override
	protected Void doInBackground(Void... arg0){
		TfLog.debug("TFchunkedUploader(): ent doInBackground");

		BitmapFactory.Options options=new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		options.inSampleSize = calculateSampleSize(options, 512, 512);
		options.inJustDecodeBounds = false;
		options.inPurgeable = true;
		options.inInputShareable = true;
		options.inTempStorage = new byte[16*1024];
		bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

	    File tmpFile = new File(FeedAgent.getInstance().getStorageDir(),this.uploadId);
	    FileOutputStream out = null;
	    try {
	        out = new FileOutputStream(tmpFile);
	        bmp.compress(Bitmap.CompressFormat.JPEG, 85, out);
	        out.flush();
	        out.close();
	        try{
		        android.media.ExifInterface orig = new android.media.ExifInterface(file.getAbsolutePath());
			    String orientation = orig.getAttribute(android.media.ExifInterface.TAG_ORIENTATION);
			    if(orientation != null){
			        android.media.ExifInterface copy = new android.media.ExifInterface(tmpFile.getAbsolutePath());
			        copy.setAttribute(android.media.ExifInterface.TAG_ORIENTATION, orientation);
			        copy.saveAttributes();
			    }
	        } catch (IOException e1) {
	        	e1.printStackTrace();
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	        tmpFile = file;
	    } finally {
	        if (out != null) {
	            try {
	                out.close();
	            } catch (IOException e2) {
	                e2.printStackTrace();
	            }
	        }
	        if (bmp != null) {
	            bmp.recycle();
	        }
	        file = tmpFile;
	        this.fileLength = file.length();
	    }
	    
		this.uploader = FeedAgent.getInstance().getUploadClient();

		try{
			RandomAccessFile raf = new RandomAccessFile(this.file, "r");
			int bytes;
			try{
				bytes = readChunk(raf);
			} finally {
				try{
					raf.close();
				} catch (IOException e){
					e.printStackTrace();
				}
			}
			if(bytes > 0){
				this.uploader.sendChunk(
						this.uploadId,
						bytes,
						chunkBuffer,
						0,
						this.fileLength,
						createErrorListener(),
						createChunkListener()
				);
			}
		} catch (FileNotFoundException e){
			e.printStackTrace();
		}

		TfLog.debug("TFchunkedUploader(): exit doInBackground");
		return null;
	}

	/**
	 * Runs on the UI thread
	 */
	@Override
	protected void onPostExecute(Void arg){
		JSONObject out = new JSONObject();
		try{
			out.put("uuid", this.uploadId);
			out.put("offset", 0);
			out.put("size", this.fileLength);
		} catch(JSONException e){
			e.printStackTrace();
		}
		if(this.callback != null)
			this.callback.onResult(out);
	}
}
