/*
 * Declines an incoming connection. It closes the dialog and sends the service message code 5 with
 * the peer's UUID; the fragment's connected-user list is not touched.
 */
package com.valsadex.sdc.ui;

import android.content.DialogInterface;

class RejectConnectListener implements DialogInterface.OnClickListener {
	final FileManagerFragment owner ;
	private final String peerUuid ;
	
	RejectConnectListener(FileManagerFragment owner, String peerUuid) {
	    this.owner = owner ;
	    this.peerUuid = peerUuid ;
	}
	
   	@Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss() ;
        owner.sendMessageToService(5, peerUuid) ;
    }
}
