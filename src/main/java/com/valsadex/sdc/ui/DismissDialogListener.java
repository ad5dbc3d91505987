/*
 * Dismisses the dialog that owns the pressed button, whatever the button index, and changes no
 * other state.
 */
package com.valsadex.sdc.ui;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {
	final FileManagerFragment owner ;
	
	DismissDialogListener(FileManagerFragment owner) {
	    this.owner = owner ;
	}
	
	@Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss() ;
    }
};
