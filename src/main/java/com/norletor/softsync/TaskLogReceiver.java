/*
 * Feeds per-task broadcasts into AutoSyncStatusView. A log string is appended. A non-empty error
 * is shown, and either an error or a success flag marks the view stopped and hides the progress
 * layout. Stopping also lets StatusPollTask hide the loading bar.
 */
package com.norletor.softsync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.valsadex.softdatacable.R;

class TaskLogReceiver extends BroadcastReceiver{
	
	final AutoSyncStatusView view;

	TaskLogReceiver(AutoSyncStatusView view) {
		this.view = view;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// The action carries the view's taskId, so a view ignores broadcasts for other tasks; e.g.
		// taskId 7 accepts only "com.valsadex.softdatacable.syncTaskLog_7".
		String localAction = "com.valsadex.softdatacable.syncTaskLog_" + view.taskId;
		if (action.equals(localAction)) {
			String log = intent.getStringExtra("syncTaskLogDetail");
			if (log != null) {
				view.appendLog(log);
			}
			String errMsg = intent.getStringExtra("syncTaskLogDetailError");
			// An error message alone, without the success flag, is enough to end the progress
			// display.
			if (!TextUtils.isEmpty(errMsg)) {
				view.logErrorText.setVisibility(View.VISIBLE);
				view.logErrorText.setText(errMsg);
				view.setStopped(true);
				
				LinearLayout progressLayout = (LinearLayout) view.findViewById(R.id.syncStatusProgressLayout);
				progressLayout.setVisibility(View.GONE);
			}
			// When the extra is missing it defaults to false, so log-only broadcasts leave the
			// progress visible.
			boolean finishSuccess = intent.getBooleanExtra("syncTaskLogCompletedSuccess", false);
			if (finishSuccess) {
				view.setStopped(true);

				LinearLayout progressLayout = (LinearLayout) view.findViewById(R.id.syncStatusProgressLayout);
				progressLayout.setVisibility(View.GONE);
			}
		}
	}
}
