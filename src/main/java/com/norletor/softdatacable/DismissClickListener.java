/*
 * Negative-button handler for the legacy stop-service dialog: it only closes the dialog and leaves
 * the server running.
 */
package com.norletor.softdatacable;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
	final ServerFragment fragment;
	 DismissClickListener(final ServerFragment fragment){
		 this.fragment=fragment;
	 }
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		dialog.dismiss();
	}
	
}
