/*
 * Main-thread handler for AutoSyncNew that turns result codes into UI. Every message first closes
 * the progress dialog and clears connecting. Then 0 marks the test button as passed, 1 to 4 show
 * error toasts, and 10 shows quota and available space or a label. Codes 0 to 4 match those
 * FtpConnectTask sends, and 10 matches the quota listeners.
 */
package com.norletor.softsync;

import android.os.Handler;
import android.os.Message;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.valsadex.softdatacable.R;
import com.norletor.filemanager.filedialog.util.FileUtils;

class SyncNewHandler extends Handler {
	
	final AutoSyncNew activity;

	SyncNewHandler(AutoSyncNew parent) {
		super();
		this.activity = parent;
	}

	@Override
	public void handleMessage(Message msg) {
		// This runs before the switch, so even unknown codes end the loading state.
		if (activity.progressDialog != null) {
			if (activity.progressDialog.isShowing()) {
				try {
					activity.progressDialog.dismiss();
					activity.progressDialog = null;
				} catch (Exception e) {}
			}
		}
		activity.connecting = false;
		String s;
		switch (msg.what) {
		case 0:
			// silentTest hides only the toast; the test button still turns green.
			if (!activity.silentTest)
				Toast.makeText(activity, R.string.syncValidateSuccess, Toast.LENGTH_SHORT).show();
			Button btn = (Button) activity.findViewById(R.id.autoSyncNewTestButton);
			btn.setText(R.string.syncValidateSuccess);
			btn.setTextColor(activity.getResources().getColor(R.color.green));
			break;
		case 1:
			s = activity.getResources().getString(R.string.internalError);
			Toast.makeText(activity, s, Toast.LENGTH_SHORT).show();
			break;
		case 2:
			s = activity.getResources().getString(R.string.syncInvalidUser);
			Toast.makeText(activity, s, Toast.LENGTH_SHORT).show();
			break;
		case 3:
			// The host is appended so the toast names the address that failed.
			s = activity.getResources().getString(R.string.syncHostUnknown) + " " + activity.remoteHost;
			Toast.makeText(activity, s, Toast.LENGTH_SHORT).show();
			break;
		case 4:
			s = activity.getResources().getString(R.string.syncRemoteError);
			Toast.makeText(activity, s, Toast.LENGTH_SHORT).show();
			break;
		case 10:
			TransferProgress info = (TransferProgress) msg.obj;
			TextView txt = (TextView) activity.findViewById(R.id.autoSyncQuotaTxt);
			// State 0 is taken as a successful quota read; otherwise the label, such as the
			// service error message, is shown instead.
			if (info.getState() == 0) {
				txt.setText(activity.getResources().getString(R.string.quotaTxt)
						+ ": " + FileUtils.formatSize(info.getTotalBytes()) + ",    "
						+ activity.getResources().getString(R.string.availTxt)
						+ ": " + FileUtils.formatSize(info.getBytesDone()));
			} else {
				txt.setText(info.getLabel());
			}
			break;
		default:
			break;
		}
		// Any queued messages with the same code are dropped, so a burst of identical results
		// shows only once.
		removeMessages(msg.what);
	}
}
