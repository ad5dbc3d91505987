/*
 * Holds app-wide static state that any class can reach: the application Context, a working
 * directory, a proxy connector, a server address and a service-running flag. Setters store values
 * and getters hand them back. getProxyConnector reports a connector that is no longer alive as
 * absent. Nothing here is synchronized.
 */
package com.norletor.softdatacable;

import android.content.Context;

import com.norletor.ftpservice.ProxyConnector;

import java.io.File;

public class AppRuntime
{
	private static Context appContext = null;
	private static File workDir   = null;
	private static ProxyConnector proxyConnector = null;
	private static String serverAddress = null;
	private static Boolean serviceRunning = false;
	
	public static ProxyConnector getProxyConnector()
	{
		// A connector that is set but whose isAlive is false comes back as null, so callers treat
		// a dead connector like a missing one; the stored field itself is left unchanged.
		return ((proxyConnector != null) && !proxyConnector.isAlive()) ? null : proxyConnector;
	}
	
	public static void setAppContext(Context context)
	{
		// A null context is ignored, so the last non-null context stays in place.
		if (context != null)
			appContext = context;
	}
	
	public static void setProxyConnector(ProxyConnector proxyConnector)
	{
		AppRuntime.proxyConnector = proxyConnector;
	}
	
	public static void setWorkDir(File folder)
	{
		// A path that is not an existing directory is ignored and the previous workDir is kept; a
		// null folder throws NullPointerException here.
		if (folder.isDirectory())
				workDir = folder;
	}
	
	public static void setServiceRunning(Boolean serviceRunning)
	{
		AppRuntime.serviceRunning = serviceRunning;
	}
	
	public static void setServerAddress(String serverAddress)
	{
		AppRuntime.serverAddress = serverAddress;
	}
	
	public static File getWorkDir()
	{
		return workDir;
	}
	
	public static Context getAppContext()
	{
		return appContext;
	}
	
	public static String getServerAddress()
	{
		return serverAddress;
	}
	
	public static Boolean isServiceRunning()
	{
		return serviceRunning;
	}

}
