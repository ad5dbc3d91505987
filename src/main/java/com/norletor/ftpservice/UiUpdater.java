package com.norletor.ftpservice;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * The FTP server's only channel to the screens: registered Handlers get an empty message 0 on
 * any state or session change, and message 60 (a file sent to the PC) or 70 (a file received
 * from it) with a Bundle of push_* values for transfer progress.
 */
public class UiUpdater {

	public static final int MSG_UPDATE = 0;
	public static final int MSG_SENDING = 60;
	public static final int MSG_RECEIVING = 70;

	private static final List<Handler> clients = new ArrayList<Handler>();

	/**
	 * A handler registered twice is kept once.
	 */
	public static void registerClient(Handler client) {
		synchronized (clients) {
			if (client != null && !clients.contains(client)) {
				clients.add(client);
			}
		}
	}

	public static void unregisterClient(Handler client) {
		synchronized (clients) {
			while (clients.remove(client)) {
			}
		}
	}

	public static void updateClients() {
		for (Handler client : snapshot()) {
			client.sendEmptyMessage(MSG_UPDATE);
		}
	}

	/**
	 * Posts one progress message (60 when sending, 70 when receiving) to every client.
	 */
	public static void updateProgress(boolean sending, String fileName, long progress,
			long maxLength, boolean complete, String error, String speed) {
		for (Handler client : snapshot()) {
			Bundle bundle = new Bundle();
			bundle.putString("push_filename", fileName);
			bundle.putLong("push_progress", progress);
			bundle.putLong("push_maxLength", maxLength);
			bundle.putBoolean("push_complete", complete);
			bundle.putString("push_error", error);
			bundle.putString("push_speed", speed);
			Message msg = client.obtainMessage(sending ? MSG_SENDING : MSG_RECEIVING, bundle);
			client.sendMessage(msg);
		}
	}

	private static List<Handler> snapshot() {
		synchronized (clients) {
			return new ArrayList<Handler>(clients);
		}
	}
}
