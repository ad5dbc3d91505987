/*
 * Keeps static, process-wide runtime state (the proxy connector, a running flag, the data
 * directory, the server address and the application context) so components can share it without
 * passing references. Some setters filter their input: a null context or a File that is not a
 * directory is ignored, and the previous value stays.
 */
package com.norletor.softdatacable;

import android.content.Context;

import com.norletor.ftpservice.ProxyConnector;

import java.io.File;

public class GlobalState {

	private static ProxyConnector proxyConnector = null;
	private static Boolean serviceRunning = false;
	private static File dataDirectory = null;
	private static String serverAddress = null;
	private static Context appContext;

	/**
	 * @return the proxyConnector
	 */
	public static ProxyConnector getProxyConnector() {
		// A connector for which isAlive is false is reported as null, though the reference stays
		// stored until it is replaced.
		if (proxyConnector != null && !proxyConnector.isAlive()) {
			return null;
		}
		return proxyConnector;
	}

	public static void setAppContext(Context ctx) {
		if (ctx != null) {
			appContext = ctx;
		}
	}

	/**
	 * @param proxyConnector
	 *            the proxyConnector to set
	 */
	public static void setProxyConnector(ProxyConnector proxyConnector) {
		GlobalState.proxyConnector = proxyConnector;
	}

	public static void setDataDirectory(File datadir) {
		// datadir must not be null; isDirectory is false for a missing path, so such a call leaves
		// the old value in place.
		if (datadir.isDirectory()) {
			dataDirectory = datadir;
		}
	}

	/**
	 * @param serviceRunning
	 *            the serviceRunning to set
	 */
	public static void setServiceRunning(Boolean serviceRunning) {
		GlobalState.serviceRunning = serviceRunning;
	}

	public static void setServerAddress(String addr) {
		GlobalState.serverAddress = addr;
	}

	public static File getDataDirectory() {
		return GlobalState.dataDirectory;
	}

	public static Context getAppContext() {
		return appContext;
	}

	public static String getServerAddress() {
		return serverAddress;
	}

	public static Boolean getServiceRunning() {
		return serviceRunning;
	}
}
