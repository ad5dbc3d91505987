package com.valsadex.sdc.ui;

import android.content.DialogInterface;

/**
 * "Descending" button of the sort dialog: sorts the current list by the chosen key.
 */
class SortDescendListener implements DialogInterface.OnClickListener {
	final FileManagerFragment owner;

	SortDescendListener(FileManagerFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.sortCurrentList(false);
		dialog.dismiss();
	}
}
