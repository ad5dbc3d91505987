package com.norletor.filemanager.filedialog;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.valsadex.softdatacable.R;

/**
 * The notification that shows a file being received: name, percent, then done or the error.
 */
public class TransferNotifier {
	private static final int NOTIFICATION_ID = 1102;

	private final Context context;
	private final NotificationManager manager;

	public TransferNotifier(Context context) {
		this.context = context.getApplicationContext();
		this.manager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * total is the file size in bytes and progress the bytes received; a total of 0 or less shows
	 * an indeterminate bar.
	 */
	public void update(String fileName, long total, long progress, boolean complete, String error) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(fileName != null ? fileName : "");
		if (error != null && error.length() > 0) {
			builder.setContentText(error).setAutoCancel(true);
		} else if (complete) {
			builder.setContentText(context.getString(R.string.receiveDoneTxt)).setAutoCancel(true);
		} else {
			int percent = total > 0 ? (int) (progress * 100 / total) : 0;
			builder.setContentText(percent + "%").setOngoing(true).setProgress(100, percent, total <= 0);
		}
		manager.notify(NOTIFICATION_ID, builder.build());
	}

	public void cancel() {
		manager.cancel(NOTIFICATION_ID);
	}
}
