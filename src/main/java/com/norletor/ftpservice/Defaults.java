package com.norletor.ftpservice;

import com.norletor.softdatacable.AppConfig;

/**
 * Name and mode of the app's preferences file, the same one every other class reads.
 */
public class Defaults {

	public static String getSettingsName() {
		return AppConfig.getAppName();
	}

	public static int getSettingsMode() {
		return AppConfig.getMode();
	}
}
