package com.valsadex.upload;

import android.os.AsyncTask;

import com.a.a.u;
import com.a.a.v;

import com.valsadex.upload.common.AppLogger;

import org.json.JSONObject;

public class PayloadTask extends AsyncTask<Void, Void, Void>{
	private JSONObject payload = null;
	JsonCallback callback = null;
	private int taskType;
	
	public static final int UPLOADTYPE_DATA = 0;
	public static final int UPLOADTYPE_FILE = 1;
	public static final int UPLOADTYPE_UUID = 2;
	public static final int UPLOADTYPE_SYSTEM = 10;

	public PayloadTask(JSONObject payload, int uploadType, JsonCallback callback){
		this.payload = payload;
		this.taskType = uploadType;
		this.callback = callback;
	}
	
	private u newErrorListener(){
		return new PayloadErrorListener(this);
	}
	
	private v newResponseListener(){
		return new PayloadResponseListener(this);
	}
	
	@Override
	protected Void doInBackground(Void... v){
		if(payload != null)
			AppLogger.debug("ent doInBackground(): payload %s", payload.toString());
		else
			AppLogger.debug("ent doInBackground()");
		
		UploadClient client = FeedAgent.getInstance().getUploadClient();
		
		switch (this.taskType){
		case UPLOADTYPE_DATA:
			client.sendFeed(payload, newErrorListener(), newResponseListener());
			break;
		case UPLOADTYPE_FILE:
		case UPLOADTYPE_UUID:
			client.sendFeed(payload, newErrorListener(), newResponseListener());
			break;
		case UPLOADTYPE_SYSTEM:
			client.sendSystemEvent("newuser_activation", newErrorListener(), newResponseListener());
			break;
		default:
			client.sendFeed(payload, newErrorListener(), newResponseListener());
			break;
		}
	
		return null;
	}
}
