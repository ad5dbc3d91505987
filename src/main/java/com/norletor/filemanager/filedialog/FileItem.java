/*
 * Holds one row of the file list: name, path, type code, size, modification time, checked state
 * and an optional icon. An item is built either from a path, reading name, formatted size, type
 * and directory flag from the file system, or from values the caller supplies. Size and time are
 * filled lazily: the getters call loadFileInfo whenever the stored value is still 0, and the text
 * getters format size and date together on first use. compareTo orders directories before files,
 * then by name.
 */
package com.norletor.filemanager.filedialog;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.valsadex.sdc.ui.FileManagerFragment;
import com.norletor.filemanager.filedialog.util.FileUtils;

import java.io.File;
import java.sql.Date;
import java.text.DateFormat;
import java.util.Locale;

public class FileItem implements Comparable {
	String fileName;
	String sizeText;
	public long size;
	public long lastModified;
	int fileType;
	String path;
	String dateText;
	String info;
	public boolean isDirectory;
	boolean checked;
	public Drawable icon;
	private View itemView;

	/**
	 * Leaves size and lastModified at 0, so getSize and getLastModified read the file on their
	 * first call.
	 */
	public FileItem(String filePath) {
		fileName=null;
		sizeText=null;
		size=0;
		lastModified=0;
		this.path=null;
		dateText=null;
		info=null;
		isDirectory=false;
		checked=false;
		icon=null;
		itemView=null;
		File file = new File(filePath);
		this.fileName = file.getName();
		sizeText = FileUtils.formatSize(file.length());
		String suffix = null;
		// The suffix is the text after the last dot, lowercased, e.g. "Clip.MP4" gives "mp4"; a
		// name with no dot passes a null suffix to getFileType.
		int i = this.fileName.lastIndexOf('.');
		if (i != -1)
			suffix = this.fileName.substring(i + 1).toLowerCase(
					Locale.getDefault());
		this.fileType = FileManagerFragment.getFileType(suffix, file);
		this.path = filePath;
		this.isDirectory = file.isDirectory();
	}

	public FileItem(String fileName, String filePath, int fileType, long size,
			long lastModified, boolean isDirectory) {
		this.fileName=null;
		sizeText=null;
		this.size=0;
		this.lastModified=0;
		this.path=null;
		dateText=null;
		info=null;
		this.isDirectory=false;
		checked=false;
		icon=null;
		itemView=null;
		this.fileName = fileName;
		this.size = size;
		this.lastModified = lastModified;
		this.fileType = fileType;
		this.path = filePath;
		this.isDirectory = isDirectory;
	}

	public FileItem(String fileName, String filePath, int fileType, long size,
			long lastModified, boolean isDirectory, Drawable icon, String info) {
		this.fileName=null;
		sizeText=null;
		this.size=0;
		this.lastModified=0;
		this.path=null;
		dateText=null;
		this.info=null;
		this.isDirectory=false;
		checked=false;
		this.icon=null;
		itemView=null;
		this.fileName = fileName;
		this.size = size;
		this.lastModified = lastModified;
		this.fileType = fileType;
		this.path = filePath;
		this.isDirectory = isDirectory;
		this.icon = icon;
		this.info = info;
	}

	public FileItem(String fileName, String filePath, int fileType, String size,
			boolean isDirectory) {
		this.fileName=null;
		sizeText=null;
		this.size=0;
		lastModified=0;
		this.path=null;
		dateText=null;
		info=null;
		this.isDirectory=false;
		checked=false;
		icon=null;
		itemView=null;
		this.fileName = fileName;
		sizeText = size;
		this.fileType = fileType;
		this.path = filePath;
		this.isDirectory = isDirectory;
		// Must run after fileType is assigned, because loadFileInfo checks getFileType() for code
		// 10.
		loadFileInfo(filePath);

	}

	private void loadFileInfo(String filePath) {
		File file;

		file = new File(filePath);
		size = file.length();
		// 24 * 60 * 60 * 1000 is 86,400,000 ms, which fits in int arithmetic, so a type 10 entry
		// gets a time one day after now.
		if (getFileType() == 10) {
			// keep the search-back entry ahead of any real date
			lastModified = System.currentTimeMillis() + 24 * 60 * 60 * 1000;
		} else {
			lastModified = file.lastModified();
		}
	}

	/**
	 * Directories sort before files; within the same kind names compare with String.compareTo,
	 * which is case-sensitive, e.g. "B" sorts before "a".
	 */
	public int compareItem(FileItem compareItem) {

		if (compareItem.isDirectory) {
			if (!isDirectory)
				return 1;
			else {
				return fileName.compareTo(compareItem.fileName);
			}
		} else {
			if (isDirectory)
				return -1;
			else {
				return fileName.compareTo(compareItem.fileName);
			}
		}

	}

	public final String getFileName() {
		return fileName;
	}

	public final void setChecked(boolean checked) {
		this.checked = checked;
	}

	public final String getPath() {
		return path;
	}

	public final String getInfo() {
		return info;
	}

	@Override
	public int compareTo(Object item) {
		return compareItem((FileItem) item);
	}

	public final boolean isChecked() {
		return checked;
	}

	public final String getSizeText() {
		if (sizeText == null) {
			// A size of 0 also covers empty or missing files; they reload only on this first call,
			// since sizeText is set afterwards.
			if (size == 0)
				loadFileInfo(path);
			// Both texts are built here, so a later getDateText finds dateText already set.
			sizeText = FileUtils.formatSizeUnit(size, true);
			DateFormat dateFormat = DateFormat.getDateTimeInstance(
					DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault());
			dateText = dateFormat.format(new Date(lastModified));
		}

		return sizeText;
	}

	public final String getDateText() {
		if (dateText == null) {
			if (lastModified == 0)
				loadFileInfo(path);
			sizeText = FileUtils.formatSizeUnit(size, true);
			DateFormat dateFormat = DateFormat.getDateTimeInstance(
					DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault());
			dateText = dateFormat.format(new Date(lastModified));
		}

		return dateText;
	}

	public final long getSize() {
		// For an empty or missing file size stays 0, so every call reads the file system again.
		if (size == 0)
			loadFileInfo(path);
		return size;
	}

	public final long getLastModified() {
		if (lastModified == 0)
			loadFileInfo(path);
		return lastModified;
	}

	public final synchronized Drawable getIcon() {
		return icon;
	}

	public final boolean isDirectory() {
		return isDirectory;
	}

	public final int getFileType() {
		return fileType;
	}
}
