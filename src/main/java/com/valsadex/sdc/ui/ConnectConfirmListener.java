/*
 * Handles the accept button of an incoming-connection dialog. It closes the dialog, sends the
 * service message code 4 with the peer's UUID, and adds the peer to the fragment's connected users
 * if it is not already there. Finally it hides the QR code layout.
 */
package com.valsadex.sdc.ui;

import android.content.DialogInterface;
import android.view.View;

import com.valsadex.softdatacable.R;
import com.norletor.apdatacable.PeerInfo;

class ConnectConfirmListener implements DialogInterface.OnClickListener {
	final FileManagerFragment owner ;
	private final String peerUuid ;
	private final String peerName ;
	private final String hostIp ;
	private final String hostName ;
	
	ConnectConfirmListener(FileManagerFragment owner, String peerUuid, String peerName, String hostIp, String hostName) {
	    this.owner = owner ;
	    this.peerUuid = peerUuid ;
	    this.peerName = peerName ;
	    this.hostIp = hostIp ;
	    this.hostName = hostName ;
	}
	
   	@Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss() ;
        // Send user the confirmation and add him to connected users list
        owner.sendMessageToService(4, peerUuid) ;
        // Peers are matched by id. When the peer is already connected, no second entry is added
        // and the state text, list refresh and sound are all skipped.
        boolean userExists = false ;
        for (PeerInfo user: owner.connectedUsers) {
        	if (user.getId().equals(peerUuid)) {
        	    userExists = true ;
        	    break ;
        	}
        }
        if (userExists == false) {
        	PeerInfo userInfo = new PeerInfo(peerName, peerUuid, hostIp, hostName) ;
        	owner.connectedUsers.add(userInfo) ;
        	// The state text is set before the list is refreshed and the accept sound is played,
        	// so the new peer appears together with its status.
        	owner.setConnectionState(0, 2, peerName + " " + owner.getResources().getString(R.string.connectedTxt)) ;
        	owner.refreshUserList() ;
        	owner.playSound(R.raw.conn_accept, true) ;
        }
        // Hide the QR code layout
        owner.qrCodeLayout.setVisibility(View.GONE) ;
    }
}
