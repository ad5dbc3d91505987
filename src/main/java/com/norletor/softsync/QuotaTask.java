/*
 * Starts a cloud quota lookup for AutoSyncNew. onPreExecute shows the shared progress dialog if
 * none exists. In mode 10, doInBackground starts Live sign-in with a new TransferProgress, and the
 * listeners later post message 10 and close the dialog. fetchQuota returns null in every mode, so
 * publishQuota sends nothing and closes the dialog only when mode is 1.
 */
package com.norletor.softsync;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.valsadex.softdatacable.R;
import com.norletor.filemanager.filedialog.DialogHelper;
import com.microsoft.live.LiveAuthClient;

import java.util.Arrays;

class QuotaTask extends AsyncTask {
	
	private String accountName;
	final AutoSyncNew activity;
	Handler handler;
	private int mode;

	public QuotaTask(AutoSyncNew activity, String accountName, Handler handler, int mode) {
		super();
		this.activity = activity;
		this.accountName = accountName;
		this.handler = handler;
		this.mode = mode;
	}

	protected TransferProgress fetchQuota(String... params) {
		switch (mode) {
		case 10:
			TransferProgress info = new TransferProgress();
			// Sign-in runs asynchronously, so this returns before the quota is known; the result
			// travels through the listeners, not the return value.
			new LiveAuthClient(this.activity, "YOUR_LIVE_CLIENT_ID")
					.initialize(Arrays.asList(LiveScopes.SCOPES), new QuotaAuthListener(this, info));
			break;

		default:
			break;
		}
		return null;
	}

	protected void publishQuota(TransferProgress quota) {
		if (quota != null) {
			Message msg = Message.obtain();
			msg.what = 10;
			msg.obj = quota;
			handler.sendMessage(msg);
		}
		// Mode 1 takes the default branch above, so closing the dialog here is all it does.
		if (mode == 1) {
			if (activity.progressDialog != null) {
				if (activity.progressDialog.isShowing()) {
					try {
						activity.progressDialog.dismiss();
						activity.progressDialog = null;
					} catch (Exception e) {}
				}
			}
		}
	}

	@Override
	protected Object doInBackground(Object... params) {
		// Any non-String parameter throws ArrayStoreException during this copy.
		return fetchQuota(Arrays.copyOf(params, params.length, String[].class));
	}

	@Override
	protected void onPostExecute(Object result) {
		publishQuota((TransferProgress) result);
	}

	@Override
	protected void onPreExecute() {
		// An existing dialog is reused rather than stacking a second one; the empty else-if
		// changes nothing.
		if (activity.progressDialog == null) {
			activity.progressDialog = DialogHelper.showProgressDialog(this.activity, activity.getString(
					R.string.loadingTxt), "", true);
		} else if (activity.progressDialog.isShowing()) {
		}
	}
}
