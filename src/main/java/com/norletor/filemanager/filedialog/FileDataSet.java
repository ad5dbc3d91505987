package com.norletor.filemanager.filedialog;

import java.util.ArrayList;

/**
 * The data behind the Phone tab's list and grid adapters: the rows, the checked positions and the
 * folder shown. Null arguments become empty lists and "/sdcard", so no field is null afterwards.
 * (FileBrowseState is the same role for the older FileAdapter.)
 */
public class FileDataSet {
	public ArrayList<FileItem> items;

	/** Checked row positions. */
	public ArrayList<Integer> selected;

	/** The folder shown. */
	public String path;

	public FileDataSet(ArrayList<FileItem> items, ArrayList<Integer> selected, String path) {
		this.items = items != null ? items : new ArrayList<FileItem>();
		this.selected = selected != null ? selected : new ArrayList<Integer>();
		this.path = path != null ? path : "/sdcard";
	}
}
