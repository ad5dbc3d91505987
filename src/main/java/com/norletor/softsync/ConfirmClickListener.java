/*
 * Dialog button handler that unticks the AutoSyncNew checkbox matching the confirmation it was
 * built for, the mobile-data or the delete option, then dismisses the dialog. Any other
 * confirmation id only dismisses.
 */
package com.norletor.softsync;

import android.content.DialogInterface;
import android.widget.CheckBox;

import com.valsadex.softdatacable.R;

class ConfirmClickListener implements DialogInterface.OnClickListener {
	
	private final int confirmId;
	final AutoSyncNew activity;

	ConfirmClickListener(AutoSyncNew context, int confirmId) {
		this.activity = context;
		this.confirmId = confirmId;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (confirmId == R.string.syncCbConfirmMobile) {
			((CheckBox) activity.findViewById(R.id.syncMobileCheckBox)).setChecked(false);
		} else if (confirmId == R.string.syncCbConfirmDelete) {
			((CheckBox) activity.findViewById(R.id.syncDeleteCheckBox)).setChecked(false);
		}
		dialog.dismiss();
	}
}
