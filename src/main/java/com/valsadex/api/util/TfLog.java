/*
 * Routes app log messages to Android's log under the tag TFagent. Nothing is printed unless
 * setEnabled(true) was called, and debug output also needs setDebugEnabled(true).
 */
package com.valsadex.api.util;

import android.util.Log;

/**
 * TFagent Internal Logging
 */
public final class TfLog {
	private static volatile boolean loggingEnabled = false;
	private static volatile boolean debugEnabled = false;
	
	/**
	 * Formats only when args are given, so a lone format containing % prints verbatim. A
	 * throwable's stack trace would be appended, but every public method here passes null.
	 */
	private static void printLog(int level, Throwable error, String format, Object... args) {
		if(loggingEnabled) {
			String msg = format;
			if(args.length > 0) {
				msg = String.format(format, args);
			}
			if(error != null) {
				if(msg == null) {
					msg = error.getMessage();
				}
				msg = String.format("%1$s\n%2$s", msg, Log.getStackTraceString(error));
			}
			Log.println(level, "TFagent", msg);
		}
	}

	public static void debug(String format, Object... args) {
		if(debugEnabled) {
			printLog(Log.DEBUG, null, format, args);
		}
	}
	
	public static void setEnabled(boolean value) {
		loggingEnabled = value;
	}

	public static void setDebugEnabled(boolean value) {
		debugEnabled = value;
	}

	public static void info(String format, Object... args) {
		printLog(Log.INFO, null, format, args);
	}

	public static void warn(String format, Object... args) {
		printLog(Log.WARN, null, format, args);
	}
	
	public static void error(String format, Object... args) {
		printLog(Log.ERROR, null, format, args);
	}
}
