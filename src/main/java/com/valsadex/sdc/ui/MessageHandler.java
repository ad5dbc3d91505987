package com.valsadex.sdc.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.valsadex.softdatacable.R;
import com.norletor.apdatacable.PeerInfo;

import java.util.Iterator;

/**
 * Dispatches connection and transfer messages to the owner fragment on the UI thread, ignoring
 * them once the fragment has no activity. Most cases read a Bundle from msg.obj and update the
 * peer in owner.connectedUsers whose id matches "meid": status 1 for message 9, status 2 for 10,
 * reset to 0 for 7 and 11, while 6 removes the peer and 3 passes a connect request on. Several
 * cases then remove further queued messages with their code; 12 and 14 forward progress bundles
 * and never do.
 */
@SuppressLint("HandlerLeak")
class MessageHandler extends Handler {
			
	final FileManagerFragment owner;
	
	MessageHandler(FileManagerFragment owner) {
		this.owner = owner;
	}
	
	@Override
	public void handleMessage(Message msg) {
		if (owner.getActivity() == null) {
			return;
		}
		switch (msg.what) {
		case 3:
			Bundle data3 = (Bundle) msg.obj;
			String userName = data3.getString("username");
			String meid = data3.getString("meid");
			String model = data3.getString("model");
			boolean autoAccept = data3.getBoolean("autoAccept", false);
			String avatar = data3.getString("avatar");
			owner.handleConnectRequest(userName, meid, model, autoAccept, avatar);
			break;
		case 6:
			Bundle data6 = (Bundle) msg.obj;
			String removedName = data6.getString("username");
			String removedMeid = data6.getString("meid");
			//found in client users
			Iterator<PeerInfo> iter = owner.connectedUsers.iterator();
			while (iter.hasNext()) {
				PeerInfo user = iter.next();
				if (user.getId().equals(removedMeid)) {
					iter.remove();
					owner.setConnectionState(8, 2, 
							removedName + " " + owner.getResources().getString(R.string.disconnectedTxt));
					owner.refreshUserList();
					break;
				}
			}
			//if client zero and server started
			if (owner.connectedUsers.size() == 0) {
				if (owner.hostServerStarted) {
					owner.stopAllTransfers();
					owner.setConnectionState(-1, 0, "");
				}
			}
			break;
		case 7:
		case 11:
			owner.userListChanged = true;
			Bundle data7 = (Bundle) msg.obj;
			String meid2 = data7.getString("meid");
			for (PeerInfo user2 : owner.connectedUsers) {
				if (user2.getId().equals(meid2)) { //reset status
					user2.setStatus(0);
					owner.refreshUserList();
					break;
				}
			}
			// Message 7 marks a finished transfer: in view mode 0 the current folder is reloaded,
			// and a completion sound plays. Message 11 instead starts the next pending push, one
			// per message, taking the head of the queue and then removing it.
			if (msg.what == 7) { //refresh the current folder in the default view
				if (owner.getViewMode() == 0) {
					owner.navigateTo(owner.currentPath);
					owner.activeListView.setSelection(0);
				}
			}
			if (msg.what == 7) {
			    owner.playSound(R.raw.transfer_complete, false);
			} else {
    			//for pending pushes
    			if (owner.pendingPushes != null) {
    				int size = owner.pendingPushes.size();
    				if (size > 0) {
    					owner.handleFileClick(owner.pendingPushes.get(0));
    					owner.pendingPushes.remove(0);
    				}
    			}
			}
			removeMessages(msg.what);
			break;
		case 9:
			Bundle data9 = (Bundle) msg.obj;
			String meid9 = data9.getString("meid");
			//found in client users
			for (PeerInfo user9 : owner.connectedUsers) {
				if (user9.getId().equals(meid9)) {
					user9.setStatus(1);
					owner.refreshUserList();
					break;
				}
			}
			removeMessages(msg.what);
			break;
		case 10:
			Bundle data10 = (Bundle) msg.obj;
			String meid10 = data10.getString("meid");
			// A positive value under "size" is stored as the receive session id; zero, or -1 for a
			// missing key, leaves the previous id.
			long sessionId = data10.getLong("size", -1);
			for (PeerInfo user10 : owner.connectedUsers) {
				if (user10.getId().equals(meid10)) {
					user10.setStatus(2);
					owner.refreshUserList();
					if (sessionId > 0) {
						owner.receiveSessionId = sessionId;
					}
					break;
				}
			}
			removeMessages(msg.what);
			break;
		case 12: 
			Bundle data12 = (Bundle) msg.obj;
			owner.handlePushUpdate(data12);
			return; //retain this message
		case 14:
			Bundle data14 = (Bundle) msg.obj;
			owner.updateReceiveProgress(data14);
			return; //retain this message
		default:
			removeMessages(msg.what);
			break;
		}
	}
}
