/*
 * Final step of the quota lookup. The response fills either the label, with the service's error
 * message, or total bytes from "quota" and done bytes from "available". After sending the message
 * it closes the progress dialog; onError only closes it.
 */
package com.norletor.softsync;

import android.os.Message;

import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;
import com.microsoft.live.LiveOperationListener;

import org.json.JSONObject;

/**
 * Parses the quota response into the shared TransferProgress and hands it to the handler as message 10.
 */
class QuotaOperationListener implements LiveOperationListener {
	final QuotaAuthListener listener;
	private final TransferProgress result;

	QuotaOperationListener(QuotaAuthListener authListener, TransferProgress info) {
		this.listener = authListener;
		this.result = info;
	}

	@Override
	public void onComplete(LiveOperation operation) {
		JSONObject data = operation.getResult();
		if (data.has("error")) {
			JSONObject error = data.optJSONObject("error");
			String errorMessage = error.optString("message");
			// Only the label is set here; whether the receiving handler shows it depends on
			// TransferProgress.getState().
			result.setLabel(errorMessage);
		} else {
			result.setTotalBytes(data.optLong("quota"));
			// bytesDone holds the available space, not bytes used; SyncNewHandler shows this value
			// as the available figure.
			result.setBytesDone(data.optLong("available"));
		}
		Message msg = Message.obtain();
		msg.what = 10;
		msg.obj = result;
		// The message goes to the handler's looper, so the UI update runs on that thread, not in
		// this callback.
		listener.task.handler.sendMessage(msg);

		if (listener.task.activity.progressDialog != null) {
			if (listener.task.activity.progressDialog.isShowing()) {
				try {
					listener.task.activity.progressDialog.dismiss();
					listener.task.activity.progressDialog = null;
				} catch (Exception e) {}
			}
		}
	}

	@Override
	public void onError(LiveOperationException exception,
			LiveOperation operation) {
		// A failed request sends no message, so the quota text keeps whatever it showed before.
		if (listener.task.activity.progressDialog != null) {
			if (listener.task.activity.progressDialog.isShowing()) {
				try {
					listener.task.activity.progressDialog.dismiss();
					listener.task.activity.progressDialog = null;
				} catch (Exception e) {}
			}
		}
	}

}
