package com.valsadex.sdc.ui;

import android.content.DialogInterface;

/**
 * "Stop" button of the search progress dialog: ends the search walk and lets the handler
 * dismiss the dialog and tell the user.
 */
class StopSearchListener implements DialogInterface.OnClickListener {
	final FileManagerFragment owner;

	StopSearchListener(FileManagerFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.searching = false;
		owner.uiHandler.sendEmptyMessage(19);
	}
}
