/*
 * Main-thread handler for AutoSyncStatusView. It unpacks the Bundle of messages 100 and 200 the
 * same way into sent, total, elapsed and title and passes them to updateProgress; other codes are
 * ignored.
 */
package com.norletor.softsync;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

class StatusHandler extends Handler {
	
	final AutoSyncStatusView view;

	StatusHandler (AutoSyncStatusView view) {
		this.view = view;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 100: {
			Bundle b = (Bundle) msg.obj;
			// Missing numbers default to 0 and a missing title arrives as null.
			long sent = b.getLong("sent", 0);
			long total = b.getLong("total", 0);
			long ts = b.getLong("elapsed", 0);
			String name = b.getString("title");
			view.updateProgress(sent, total, ts, name);
			break;
		}
		case 200: {
			Bundle b = (Bundle) msg.obj;
			long sent = b.getLong("sent", 0);
			long total = b.getLong("total", 0);
			long ts = b.getLong("elapsed", 0);
			String name = b.getString("title");
			view.updateProgress(sent, total, ts, name);
			break;
		}
		default:
			break;
		}
	}
}
