/*
 * Holds app-wide settings as static fields: fixed defaults set once in the static block, plus
 * shared state that callers change through setters (selected files, current directory, session
 * map, auto-start and root-access flags). Access is through static getters, or directly for the
 * public fields such as refreshInterval, defaultPort and externalStorageRoot. selectedFiles,
 * currentDir and sessionMap have no default and stay null until their setters run.
 */
package com.norletor.softdatacable;

import android.content.Context;
import android.os.Environment;

import java.util.ArrayList;
import java.util.HashMap;

public class GlobalConfig {
	protected static int mode;
	protected static boolean autoStart;
	/**
	 * Raw list, null until setSelectedFiles runs; the getter returns this same object, so changes
	 * a caller makes to it are seen by every other caller.
	 */
	protected static ArrayList selectedFiles;
	protected static String currentDir;
	/**
	 * Raw map, null until setSessionMap runs; the getter returns this same object.
	 */
	protected static HashMap sessionMap;
	protected static boolean rootAccessEnabled;
	protected static int maxClients;
	protected static int maxConnections;
	protected static int bufferSize;
	public static int largeBufferSize;
	public static int refreshInterval;
	protected static String appName;
	/**
	 * Final, so it is assigned exactly once, when the class loads; later changes to external
	 * storage are not picked up.
	 */
	public static final String externalStorageRoot;
	public static int defaultPort;  
	
	static {
		bufferSize = 256;
		largeBufferSize = 65536;
		maxConnections = 10;
		maxClients = 10;
		refreshInterval = 500;
		appName = "SoftDataCable";
		defaultPort = 8888;
		// The app starts with auto-start on and root access off until the setters change them.
		autoStart = true;
		rootAccessEnabled = false;
		// Runs the first time GlobalConfig is used, so Environment must be usable at that point.
		externalStorageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
		// The SharedPreferences access mode the app passes to getSharedPreferences.
		GlobalConfig.mode=Context.MODE_PRIVATE;
	}
	
	public static ArrayList getSelectedFiles() {
		return GlobalConfig.selectedFiles;
	}
	
	public static void setCurrentDir(final String currentDir) {
		GlobalConfig.currentDir = currentDir;
	}
	
	public static void setSelectedFiles(final ArrayList selectedFiles) {
		GlobalConfig.selectedFiles = selectedFiles;
	}
	
	public static void setSessionMap(final HashMap sessionMap) {
		GlobalConfig.sessionMap = sessionMap;
	}
	
	public static void setAutoStart(final boolean autoStart) {
		GlobalConfig.autoStart = autoStart;
	}
	
	public static HashMap getSessionMap() {
		return GlobalConfig.sessionMap;
	}
	
	public static void setRootAccessEnabled(final boolean rootAccessEnabled) {
		GlobalConfig.rootAccessEnabled = rootAccessEnabled;
	}
	
	public static String getCurrentDir() {
		return GlobalConfig.currentDir;
	}
	
	public static boolean isAutoStart() {
		return GlobalConfig.autoStart;
	}
	
	public static String getAppName() {
		return GlobalConfig.appName;
	}
	
	public static int getMode() {
		return GlobalConfig.mode;
	}
	
	public static int getBufferSize() {
		return GlobalConfig.bufferSize;
	}
	
	public static int getLargeBufferSize() {
		return GlobalConfig.largeBufferSize;
	}
	
	public static int getMaxClients() {
		return GlobalConfig.maxClients;
	}
	
	public static boolean isRootAccessEnabled() {
		return GlobalConfig.rootAccessEnabled;
	}

}
