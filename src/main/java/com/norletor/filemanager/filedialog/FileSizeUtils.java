/*
 * Sums file lengths under a directory recursively. When listFiles returns null, as for a plain
 * file or an unreadable path, the path's own length is returned.
 */
package com.norletor.filemanager.filedialog;

import java.io.File;

public class FileSizeUtils {
	public static long getDirectorySize(String dirName) {
		File file = new File(dirName);
		return FileSizeUtils.getDirectorySize(file);
	}

	/*
	 * File:directionary Return:the size of directory
	 * */
	public static long getDirectorySize(File dir) {
		long size = 0;
		File[] files = dir.listFiles();

		if (files == null)
			return dir.length();

		for (File file : files) {
			if (file.isDirectory()) {
				size += getDirectorySize(file);
			} else {
				size += file.length();
			}
		}

		return size;
	}
}
