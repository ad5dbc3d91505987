package com.norletor.filemanager.filedialog;

/**
 * One row of an icon list menu (the long-click menu, the sync mode list): a label and an icon.
 * The callers' PopupMenuItem and IconListItem are this class. An ArrayAdapter shows toString().
 */
public class LongClickItem {
	public final String text;
	public final int iconRes;

	public LongClickItem(String text, int iconRes) {
		this.text = text;
		this.iconRes = iconRes;
	}

	@Override
	public String toString() {
		return text;
	}
}
