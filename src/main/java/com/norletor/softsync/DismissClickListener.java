/*
 * Dialog button handler that only dismisses the dialog; onClick never reads the stored activity.
 */
package com.norletor.softsync;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
	final AutoSyncNew activity;

	DismissClickListener(AutoSyncNew act) {
		this.activity = act;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
