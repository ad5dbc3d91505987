package com.valsadex.api.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * Provides shorthand methods for finding the caching directory on external
 * storage (SD card). This is done with the required checks to fall back to the
 * internal (cache) directories if the SD card is not mounted or writable.
 */
@SuppressLint("SdCardPath")
public final class CacheDirs {
	private static final String PATH_BASE = "softdatacable";
	private static final String PATH_CACHE = "cache";

	/**
	 * Returns the directory for storing cached global data. It will prefer the
	 * external storage if available and writable, otherwise the internal cache.
	 */
	public static File getCacheDir(Context context) {
		return resolveCacheDir(context, true);
	}

	public static File resolveCacheDir(Context context, boolean preferExternal) {
		File preferred = null;
		String state = "";

		try {
			state = Environment.getExternalStorageState();
		} catch (NullPointerException e) {
			// storage state unavailable, treat as not mounted
		}

		if (preferExternal) {
			if ((Environment.MEDIA_MOUNTED.equals(state))
					&& hasExternalStoragePermission(context))
				preferred = getExternalCacheDir(context);
		}

		if (preferred == null) {
			preferred = context.getCacheDir();
		}

		if (preferred == null) {
			String dir = "/data/data/" + context.getPackageName() + "/cache/";
			preferred = new File(dir);
		}
		return preferred;
	}

	private static File getExternalCacheDir(Context context) {
		File dataDir = new File(Environment.getExternalStorageDirectory(),
				PATH_BASE);
		File cacheDir = new File(dataDir, PATH_CACHE);
		if (!cacheDir.exists()) {
			if (!cacheDir.mkdirs()) {
				return null;
			}
			try {
				(new File(cacheDir, ".nomedia")).createNewFile();
			} catch (IOException e) {
				// don't care
			}
		}
		return cacheDir;
	}

	private static boolean hasExternalStoragePermission(Context context) {
		int perm = context
				.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");
		return perm == PackageManager.PERMISSION_GRANTED;
	}
}
