package com.norletor.ftpservice;

import android.util.Log;

/**
 * Logger of the FTP and A2A server classes: every message goes to android.util.Log under the
 * tag given to the constructor. Levels are the android.util.Log constants.
 */
public class MyLog {

	protected String tag;

	public MyLog(String tag) {
		this.tag = tag;
	}

	public void l(int level, String msg) {
		l(level, msg, false);
	}

	/**
	 * sysOnly marks messages meant for the system log only; all messages go there.
	 */
	public void l(int level, String msg, boolean sysOnly) {
		if (msg == null) {
			msg = "null";
		}
		Log.println(level, tag, msg);
	}

	public void i(String msg) {
		l(Log.INFO, msg);
	}

	public void d(String msg) {
		l(Log.DEBUG, msg);
	}
}
