package com.valsadex.sdc.ui;

import android.content.DialogInterface;

/**
 * "Ascending" button of the sort dialog: sorts the current list by the chosen key.
 */
class SortAscendListener implements DialogInterface.OnClickListener {
	final FileManagerFragment owner;

	SortAscendListener(FileManagerFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.sortCurrentList(true);
		dialog.dismiss();
	}
}
