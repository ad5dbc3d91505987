/*
 * Second step of the quota lookup begun by QuotaTask. A connected sign-in requests the
 * me/skydrive/quota resource and hands the shared TransferProgress on to a QuotaOperationListener.
 * Any other status, and any auth error, just closes the activity's progress dialog, so no quota
 * message is sent.
 */
package com.norletor.softsync;

import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveStatus;

class QuotaAuthListener implements LiveAuthListener {
	final QuotaTask task;
	private final TransferProgress result;

	QuotaAuthListener(QuotaTask task, TransferProgress info) {
		this.task = task;
		this.result = info;
	}

	@Override
	public void onAuthComplete(LiveStatus status, LiveConnectSession session,
			Object userState) {
		if (status == LiveStatus.CONNECTED) {
			LiveConnectClient client = new LiveConnectClient(session);
			client.getAsync("me/skydrive/quota", new QuotaOperationListener(this, result));
		} else {
			// The dialog field is cleared only when the dialog is showing and dismiss succeeds. A
			// hidden dialog, or one whose dismiss throws, stays referenced.
			if (task.activity.progressDialog != null) {
				if (task.activity.progressDialog.isShowing()) {
					try {
						task.activity.progressDialog.dismiss();
						task.activity.progressDialog = null;
					} catch (Exception e) {}
				}
			}
		}
	}

	@Override
	public void onAuthError(LiveAuthException exception, Object userState) {
		if (task.activity.progressDialog != null) {
			if (task.activity.progressDialog.isShowing()) {
				try {
					task.activity.progressDialog.dismiss();
					task.activity.progressDialog = null;
				} catch (Exception e) {}
			}
		}
	}
}
