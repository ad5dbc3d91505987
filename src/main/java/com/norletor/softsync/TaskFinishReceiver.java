/*
 * Stops AutoSyncTaskService once its pending tasks have reported. The integer extra of each
 * syncTaskLog broadcast removes that id from pendingTaskIds, and an empty set stops the service.
 */
package com.norletor.softsync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class TaskFinishReceiver extends BroadcastReceiver {
	
	final AutoSyncTaskService service;

	TaskFinishReceiver(AutoSyncTaskService parent) {
		super();
		this.service = parent;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals("com.valsadex.softdatacable.syncTaskLog")) {
			int taskId = intent.getIntExtra("syncTaskLogDetail", -1);
			if (taskId != -1) {
				// The Integer cast selects remove(Object); an int would call remove(index) and
				// drop the wrong element or throw.
				service.pendingTaskIds.remove((Integer) taskId);
			}
			// A broadcast with no id still triggers this check, so it stops the service whenever
			// the set is already empty.
			if (service.pendingTaskIds.size() <= 0) {
				service.stopSelf();
			}
		}
	}
}
