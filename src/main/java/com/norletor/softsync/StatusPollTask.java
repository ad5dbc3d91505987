/*
 * Polls AutoSyncStatusView every 500 ms. Once the view reports stopped it hides the loading bar;
 * until then it reposts hideProgressTask.
 */
package com.norletor.softsync;

import android.view.View;

class StatusPollTask implements Runnable {
	final AutoSyncStatusView view;

	StatusPollTask(AutoSyncStatusView view) {
		this.view = view;
	}
	
	@Override
	public void run() {
		if (view.isStopped()) {
			view.loadingBar.setVisibility(View.INVISIBLE);
		} else {
			view.handler.postDelayed(view.hideProgressTask, 500);
		}
	}
}
