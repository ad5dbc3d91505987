/*
 * Caches a row's child views, each found by id on its first request, and registers itself as the
 * row's tag so getView can reuse it.
 */
package com.norletor.filemanager.filedialog;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.valsadex.softdatacable.R;

public class ItemViewHolder {
	private View rootView;
	private ImageView iconView;
	private TextView nameView;
	private TextView sizeView, dateView;
	private CheckBox checkBox;
	final FileItemAdapter adapter;
	
	ItemViewHolder(FileItemAdapter fileItemAdapter, View convertView) {
		adapter = fileItemAdapter;
		iconView = null;
		nameView = null;
		sizeView = null;
		dateView=null;
		checkBox = null;
		rootView = convertView;
		rootView.setTag(this);
	}

	/**
	 * The id is used only on the first call; later calls return the cached view whatever id is
	 * passed.
	 */
	public final ImageView getIconView(int iconViewId) {
		if (iconView == null)
			iconView = (ImageView) rootView.findViewById(iconViewId);
		return iconView;
	}

	/**
	 * The name view id comes from the adapter, so subclasses with other layouts can override
	 * getFilenameViewId.
	 */
	public final TextView getNameView() {
		if (nameView == null)
			nameView = (TextView) rootView.findViewById(adapter.getFilenameViewId());
		return nameView;
	}

	public final CheckBox getCheckBox(int checkBoxId) {
		if (checkBox == null)
			checkBox = (CheckBox) rootView.findViewById(checkBoxId);
		return checkBox;
	}

	public final TextView getSizeView() {
		if (sizeView == null)
			sizeView = (TextView) rootView.findViewById(R.id.filesize);
		return sizeView;
	}
	public final TextView getDateView() {
		if (dateView == null)
			dateView = (TextView) rootView.findViewById(R.id.filedate);
		return dateView;
	}
}
