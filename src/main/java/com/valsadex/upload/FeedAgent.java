package com.valsadex.upload;

import android.content.Context;

import com.valsadex.api.ServerApi;
import com.valsadex.api.util.TfLog;
import com.valsadex.api.util.CacheDirs;
import com.valsadex.util.SdcUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedAgent{
	private volatile static FeedAgent _instance = null;
	private Context context = null;
	private String appKey = null;
	private Boolean debugMode = false;
	private ServerApi uploadClient = null;
	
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
		 TfLog.setEnabled(false);
		 if(context==null || appKey==null)
			 throw new IllegalArgumentException("TFagent required the application context and App secret key");
		 if(this.context == null){
			 TfLog.debug("Initialize TFagent library");
			 this.appKey = appKey;
			 this.context = context;
		 } else {
			 TfLog.warn("Try to initialize TFagent which had already been initialized before. To re-init TFagent with new app key call TFagent.destroy() at first");
		 }
	 }
	 
	 public synchronized void setAppKey(String key){
		 this.appKey = key;
		 this.getUploadClient().setToken(this.appKey);
	 }

	 public void submitPayload(JSONObject payload, String payloadAddr, JsonCallback callback){
		 if(!isConfigured()) throw new IllegalStateException("TFagent must be initialized before using");
		 if(payload==null){
			 TfLog.error("Error: null input payload");
		 } else {
			 TfLog.debug("ent put_feedWithBundle(): addr: "+payloadAddr+", callback: "+callback.toString());
			 this.uploadBundle(payload, payloadAddr, callback);
		 }
	 }

	 
	 public void uploadBundle(JSONObject payload, String payloadAddr, JsonCallback callback){
		if(!isConfigured()) throw new IllegalStateException("TFagent must be initialized before using");
		
		TfLog.debug("ent put_feedWithBundle()");
	
		File file = new File(payloadAddr);
		if(!file.exists() || !file.isFile()){
			TfLog.error("Error: bundle %s is not a file.", payloadAddr);
			return;
		}
	
		JSONObject bundle = new JSONObject();
		try{
			JSONObject header = new JSONObject();
			header.put("imei", SdcUtils.getDeviceId2(context));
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
	
	public ServerApi getUploadClient(){
		if(this.uploadClient == null)
			this.uploadClient = new ServerApi(this.context, this.getAppKey());
		return this.uploadClient;
	}

	public File getStorageDir(){
		return CacheDirs.getCacheDir(context);
	}
}
