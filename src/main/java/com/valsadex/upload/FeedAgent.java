package com.valsadex.upload;

import android.content.Context;

import com.valsadex.upload.common.AppLogger;
import com.valsadex.upload.common.AppStorage;
import com.valsadex.upload.common.DeviceInfo;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedAgent{
	private volatile static FeedAgent _instance = null;
	private Context context = null;
	private String appKey = null;
	private Boolean debugMode = false;
	private UploadClient uploadClient = null;
	
	protected FeedAgent(){}
	
	 public static FeedAgent getInstance(){
		 if(_instance==null){
			 synchronized(FeedAgent.class){
				 if(_instance==null) _instance = new FeedAgent();
			 }
		 }
		 return _instance;
	 }
	 
	 private boolean isConfigured(){
		boolean result = true;
		
		if(context == null || appKey == null)
			result = false;
			
		return result;
	 }
	
	 private String getAppKey(){
		 return this.appKey;
	 }
	 
	 public synchronized void setDebugMode(int mode){
		 if(mode==1)
			 this.debugMode = true;
		 else
			 this.debugMode = false;
	 }
	 
	 public synchronized void init(Context context, String appKey){
		 AppLogger.setEnabled(false);
		 if(context==null || appKey==null)
			 throw new IllegalArgumentException("TFagent required the application context and App secret key");
		 if(this.context == null){
			 AppLogger.debug("Initialize TFagent library");
			 this.appKey = appKey;
			 this.context = context;
		 } else {
			 AppLogger.warn("Try to initialize TFagent which had already been initialized before. To re-init TFagent with new app key call TFagent.destroy() at first");
		 }
	 }
	 
	 public synchronized void setAppKey(String key){
		 this.appKey = key;
		 this.getUploadClient().setAppKey(this.appKey);
	 }

	 public void submitPayload(JSONObject payload, String payloadAddr, JsonCallback callback){
		 if(!isConfigured()) throw new IllegalStateException("TFagent must be initialized before using");
		 if(payload==null){
			 AppLogger.error("Error: null input payload");
		 } else {
			 AppLogger.debug("ent put_feedWithBundle(): addr: "+payloadAddr+", callback: "+callback.toString());
			 this.uploadBundle(payload, payloadAddr, callback);
		 }
	 }

	 
	 public void uploadBundle(JSONObject payload, String payloadAddr, JsonCallback callback){
		if(!isConfigured()) throw new IllegalStateException("TFagent must be initialized before using");
		
		AppLogger.debug("ent put_feedWithBundle()");
	
		File file = new File(payloadAddr);
		if(!file.exists() || !file.isFile()){
			AppLogger.error("Error: bundle %s is not a file.", payloadAddr);
			return;
		}
	
		JSONObject bundle = new JSONObject();
		try{
			JSONObject header = new JSONObject();
			header.put("imei", DeviceInfo.getImei(context));
			header.put("ts", System.currentTimeMillis());
			bundle.put("header", header);
			bundle.put("payload", payload);
		} catch (JSONException e){
			e.printStackTrace();
			return;
		}
	
		PayloadTask task = new PayloadTask(bundle, PayloadTask.UPLOADTYPE_DATA, 
				// once the server returns a UUID, the chunked file upload starts
				new UuidCallback(this, file, callback, payload)
		);
		task.execute();
	}

	public synchronized boolean isDebugMode(){
		return this.debugMode;
	}
	
	public UploadClient getUploadClient(){
		if(this.uploadClient == null)
			this.uploadClient = new UploadClient(this.context, this.getAppKey());
		return this.uploadClient;
	}

	public File getStorageDir(){
		return AppStorage.getStorageDir(context);
	}
}
