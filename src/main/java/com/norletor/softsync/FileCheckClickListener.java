/*
 * Checkbox click handler for one row. It reads the checkbox's state after the click and passes it,
 * with the row position, to the owner's toggleItem.
 */
package com.norletor.softsync;

import android.view.View;
import android.widget.CheckBox;

class FileCheckClickListener implements View.OnClickListener {

	final AutoSyncFileAdapter adapter;
	private final int position;

	FileCheckClickListener(AutoSyncFileAdapter adapter, int position) {
		this.position = position;
		this.adapter = adapter;
	}

	@Override
	public void onClick(View view) {
		CheckBox cb = (CheckBox) view;
		adapter.file.toggleItem(position, cb.isChecked());
	}
}
