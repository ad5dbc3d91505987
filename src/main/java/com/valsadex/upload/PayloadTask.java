package com.valsadex.upload;

import android.os.AsyncTask;

import com.android.volley.Response;

import com.valsadex.api.ServerApi;
import com.valsadex.api.util.TfLog;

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
	
	private Response.ErrorListener newErrorListener(){
		return new PayloadErrorListener(this);
	}
	
	private Response.Listener<JSONObject> newResponseListener(){
		return new PayloadResponseListener(this);
	}
	
	@Override
	protected Void doInBackground(Void... v){
		if(payload != null)
			TfLog.debug("ent doInBackground(): payload %s", payload.toString());
		else
			TfLog.debug("ent doInBackground()");
		
		ServerApi client = FeedAgent.getInstance().getUploadClient();
		
		switch (this.taskType){
		case UPLOADTYPE_DATA:
			client.sendFeedPayload(payload, newErrorListener(), newResponseListener());
			break;
		case UPLOADTYPE_FILE:
		case UPLOADTYPE_UUID:
			client.sendFeedPayload(payload, newErrorListener(), newResponseListener());
			break;
		case UPLOADTYPE_SYSTEM:
			client.sendFeedCategory("newuser_activation", newErrorListener(), newResponseListener());
			break;
		default:
			client.sendFeedPayload(payload, newErrorListener(), newResponseListener());
			break;
		}
	
		return null;
	}
}
