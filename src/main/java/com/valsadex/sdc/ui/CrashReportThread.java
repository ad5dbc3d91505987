/*
 * Sends one crash report from a separate thread: the throwable's stack trace is printed into a
 * string and put, together with device, build and version details, into a JSON object of category
 * "cr", which the shared upload client sends.
 */
package com.valsadex.sdc.ui;

import android.os.Build;
import android.os.Looper;

import com.valsadex.upload.FeedAgent;
import com.valsadex.util.DeviceUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;

class CrashReportThread extends Thread {
	
	final CrashHandler owner;
	
	private final Throwable crash;
	
	CrashReportThread(CrashHandler owner, Throwable crash) {
		this.owner = owner;
		this.crash = crash;
	}
	
	@Override
	public void run() {
		// Looper.prepare gives this thread a message loop, and Looper.loop at the end keeps the
		// thread running it after the send.
		Looper.prepare();
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		crash.printStackTrace(pw);
		//send
		try {
			final JSONObject feedObject = new JSONObject();
			feedObject.put("category", "cr");
			feedObject.put("imei", DeviceUtils.getDeviceId2(owner.context));
			feedObject.put("ts", System.currentTimeMillis());
			feedObject.put("brand", Build.BRAND);
			feedObject.put("model", Build.MODEL);
			feedObject.put("os", Build.VERSION.SDK_INT);
			feedObject.put("version", DeviceUtils.getVersionCode(owner.context));
			feedObject.put("bt", sw.toString());
			FeedAgent.getInstance().getUploadClient().sendFeedPayload(feedObject, null, null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Looper.loop();
	}
}
