/*
 * Holds process-wide settings as static fields with fixed defaults, which are read and replaced
 * through static accessors without any synchronization. The extra-values map and the path list are
 * stored by reference, so a caller that keeps the collection it passed in still shares it with
 * every later reader.
 */
package com.norletor.softdatacable;

import android.content.Context;
import android.os.Environment;

import java.util.ArrayList;
import java.util.HashMap;

public class AppConfig {

	protected static int bufferSize = 256;
	public static int chunkSize = 65536;

	protected static int threadCount = 10;
	protected static int queueSize = 10;
	public static int timeoutMillis = 1000;
	protected static String appName = "SoftDataCable";
	public static int defaultPort = 8888;// 默认端口

	protected static boolean enabled = true;
	protected static boolean rootAccess=false;
	/**
	 * Resolved once, when the class is first loaded; because the field is final, a later change of
	 * the primary external storage is not picked up.
	 */
	public static final String externalRoot = Environment.getExternalStorageDirectory().getAbsolutePath();//外部存储绝对路径
	protected static int mode = Context.MODE_PRIVATE;// SharedPreference存取权限
	/**
	 * Starts null and stays null until setExtraValues is called, so readers of getExtraValues must
	 * handle null; pathList below likewise starts null.
	 */
	protected static HashMap<String, String> extraValues = null;
	protected static ArrayList<String> pathList;

	public static ArrayList<String> getPathList() {
		return pathList;
	}

	public static void setPathList(ArrayList<String> newPathList) {
		pathList = newPathList;
	}

	public static void setExtraValues(HashMap<String, String> newValueMap) {
		extraValues = newValueMap;
	}

	public static void setEnabled(boolean status) {
		enabled = status;
	}

	public static HashMap<String, String> getExtraValues() {
		return extraValues;
	}

	/**
	 * 是否获取当前应用程序ROOT权限
	 * @param currentStatus
	 */
	public static void setRootAccess(boolean currentStatus) {
		rootAccess = currentStatus;
	}

	public static boolean isEnabled() {
		return enabled;
	}
	/**
	 * 得到应用名称
	 * @return
	 */
	public static String getAppName() {
		return appName;
	}
	/**
	 * 得到SharedPreference存取权限
	 * @return
	 */
	public static int getMode() {
		return mode;
	}

	public static int getBufferSize() {
		return bufferSize;
	}

	public static int getChunkSize() {
		return chunkSize;
	}

	public static int getQueueSize() {
		return queueSize;
	}

	public static boolean isRootAccess() {
		return rootAccess;
	}
}
