/*
 * Runs on the fragment's looper and turns transfer and connection events into fragment actions.
 * These include peer-session checks, FTP login to the accepting host, progress notifications,
 * finished transfers, path broadcasts to peers and network setup. The what code selects the case;
 * obj, when used, is a Bundle with named keys. All state lives on the fragment: sessionThread,
 * directPushSender, connectedUsers, remoteName, transferNotifier and loadingDialog. Most cases
 * call removeMessages for their own what, so copies of that event still queued are dropped once
 * one has been handled.
 */
package com.valsadex.sdc.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.valsadex.softdatacable.R;
import com.valsadex.util.DeviceUtils;
import com.norletor.apdatacable.FtpManager;
import com.norletor.apdatacable.PeerInfo;
import com.norletor.filemanager.filedialog.TransferNotifier;
import com.norletor.filemanager.filedialog.util.FileUtils;

import java.util.Iterator;

class TransferMessageHandler extends Handler {
    final FileManagerFragment fragment;

    TransferMessageHandler(FileManagerFragment fileManagerFragment) {
        this.fragment = fileManagerFragment;
    }

    @Override
    public void handleMessage(Message message) {
        // Only case 13 uses this, as the loop index over connected users.
        int index = 0;
        // Messages that arrive while the fragment has no activity are ignored, since most cases
        // need a Context or resources.
        if (this.fragment.getActivity() != null) {
            Bundle bundle;
            Iterator it;
            boolean found;
            switch (message.what) {
                case 1:
                    // Drops queued copies first; if a peer session exists but the remote side has
                    // not accepted, the connection is torn down with reason 1, otherwise nothing
                    // happens.
                    removeMessages(message.what);
                    if (this.fragment.sessionThread != null && !this.fragment.sessionThread.isRemoteAccepted()) {
                        this.fragment.handleDisconnect(1);
                        return;
                    }
                    return;
                case 2:
                    // An unaccepted session is dropped with reason 2; otherwise the bundle carries
                    // the host's FTP credentials.
                    if (this.fragment.sessionThread != null && !this.fragment.sessionThread.isRemoteAccepted()) {
                        this.fragment.handleDisconnect(2);
                    } else {
                        bundle = (Bundle) message.obj;
                        String hostIp = bundle.getString("host_ip");
                        String hostUsername = bundle.getString("host_username");
                        String hostPassword = bundle.getString("host_password");
                        // Credentials for a host other than the pending one are ignored; this
                        // return skips removeMessages, so queued copies are still handled.
                        if (!this.fragment.pendingHost.equals(hostIp)) {
                            return;
                        }
                        // Any earlier FTP client is disconnected before the new one replaces it,
                        // so only one connection is held.
                        if (this.fragment.directPushSender != null) {
                            this.fragment.directPushSender.disconnect();
                            this.fragment.directPushSender = null;
                        }
                        // Opens FTP to the pending host on port 18888, saving into the
                        // received-files folder, logs in, then reports state 2 for that host to
                        // the view callback.
                        this.fragment.directPushSender = new FtpManager(this.fragment.handler, this.fragment.pendingHost, 18888, FileUtils.getReceivedFilesDir(this.fragment.getActivity()));
                        this.fragment.directPushSender.login(hostUsername, hostPassword);
                        this.fragment.viewCallback.updateConnection(hostIp, 2, false);
                    }
                    removeMessages(message.what);
                    return;
                case 3:
                    this.fragment.handleDisconnect(3);
                    // Removes only the first peer whose name matches remoteName, shows its
                    // disconnected state and refreshes the list; the view is told of the
                    // disconnect whether or not a match was found.
                    it = this.fragment.connectedUsers.iterator();
                    while (it.hasNext()) {
                        if (((PeerInfo) it.next()).getName().equals(this.fragment.remoteName)) {
                            it.remove();
                            this.fragment.setConnectionState(8, 2, this.fragment.remoteName + " " + this.fragment.getResources().getString(R.string.disconnectedTxt));
                            this.fragment.refreshUserList();
                            break;
                        }
                    }
                    this.fragment.viewCallback.updateConnection(this.fragment.remoteName, 0, true);
                    removeMessages(message.what);
                    return;
                case 4:
                    // Ignored, and unlike most cases its queued copies stay in the queue.
                    return;
                case 5:
                    // arg1 is a list position; positions past the end, as when the list shrank
                    // after the message was sent, are ignored.
                    if (message.arg1 < this.fragment.getCurrentList().size()) {
                        this.fragment.handleFileClick(this.fragment.getCurrentList().get(message.arg1));
                    }
                    removeMessages(message.what);
                    return;
                case 7: {
                    bundle = (Bundle) message.obj;
                    long progress = bundle.getLong("progress");
                    // Downloads update a notification created on the first progress message, and
                    // only when the size is known (non-negative); uploads report progress to the
                    // fragment's push view instead.
                    if (bundle.getBoolean("download")) {
                        long size = bundle.getLong("size");
                        if (size >= 0) {
                            if (this.fragment.transferNotifier == null) {
                                this.fragment.transferNotifier = new TransferNotifier(this.fragment.getActivity());
                            }
                            this.fragment.transferNotifier.update(bundle.getString("filename"), size, progress, false, null);
                        }
                    } else {
                        this.fragment.updatePushProgress(progress);
                    }
                    removeMessages(message.what);
                    return;
                }
                case 8: {
                    bundle = (Bundle) message.obj;
                    String downPath = bundle.getString("down_path");
                    // A download request starts fetching the remote path, a single file or a whole
                    // directory per down_dir, and reports transfer state 2.
                    if (downPath != null) {
                        this.fragment.directPushSender.downloadRemote(downPath, bundle.getBoolean("down_dir", false));
                        this.fragment.sendTransferState(2, -1);
                    }
                    removeMessages(message.what);
                    return;
                }
                case 9: {
                    bundle = (Bundle) message.obj;
                    String downloadPath = bundle.getString("downloadPath");
                    boolean downloadFlag = bundle.getBoolean("downloadFlag");
                    boolean status = bundle.getBoolean("status");
                    // The fragment handles the result first; only downloads clear the
                    // notification, and nulling it lets the next download create a fresh one.
                    this.fragment.onTransferFinished(downloadPath, status, downloadFlag);
                    if (downloadFlag && this.fragment.transferNotifier != null) {
                        this.fragment.transferNotifier.cancel();
                        this.fragment.transferNotifier = null;
                    }
                    removeMessages(message.what);
                    return;
                }
                case 10:
                    bundle = (Bundle) message.obj;
                    // Shows the name and size of the file being pushed.
                    this.fragment.updatePushFileInfo(bundle.getString("filename"), bundle.getLong("size"));
                    removeMessages(message.what);
                    return;
                case 11:
                    // Network creation has finished: state 17 is shown and the creatingNetwork
                    // flag cleared.
                    this.fragment.setConnectionState(17, 0, "");
                    this.fragment.creatingNetwork = false;
                    removeMessages(message.what);
                    return;
                case 12:
                    Toast.makeText(this.fragment.getActivity(), R.string.transferFailed, Toast.LENGTH_SHORT).show();
                    removeMessages(message.what);
                    return;
                case 13: {
                    // Any showing loading dialog is closed first; a failing dismiss is swallowed
                    // and leaves the field set.
                    if (this.fragment.loadingDialog != null && this.fragment.loadingDialog.isShowing()) {
                        try {
                            this.fragment.loadingDialog.dismiss();
                            this.fragment.loadingDialog = null;
                        } catch (Exception e) {
                        }
                    }
                    bundle = (Bundle) message.obj;
                    String meid = bundle.getString("meid");
                    String path = bundle.getString("path");
                    // With a meid, the path goes to that one peer; without one it goes to every
                    // connected user, both as message code 8. A null path sends nothing.
                    if (path != null) {
                        if (meid != null) {
                            this.fragment.sendMessageWithPath(8, meid, path);
                            return;
                        }
                        while (index < this.fragment.connectedUsers.size()) {
                            this.fragment.sendMessageWithPath(8, this.fragment.connectedUsers.get(index).getId(), path);
                            index++;
                        }
                        return;
                    }
                    return;
                }
                case 14:
                    try {
                        // Cancels the current FTP transfer if a client exists; errors are printed
                        // and otherwise ignored.
                        if (this.fragment.directPushSender != null) {
                            this.fragment.directPushSender.cancelTransfer();
                            return;
                        }
                        return;
                    } catch (Exception e2) {
                        e2.printStackTrace();
                        return;
                    }
                case 15: {
                    bundle = (Bundle) message.obj;
                    String downPath = bundle.getString("down_path");
                    boolean downDir = bundle.getBoolean("down_dir", false);
                    long downSize = bundle.getLong("down_size");
                    // Resumes a partial download from down_size bytes, for a file or a directory
                    // per down_dir, then reports state 2; unlike case 8, queued copies are not
                    // removed.
                    if (downPath != null) {
                        this.fragment.directPushSender.resumeDownload(downPath, downDir, downSize);
                        this.fragment.sendTransferState(2, -1);
                    }
                    return;
                }
                case 6:
                    // FtpManager's login failure closes the connection with the FTP error.
                    this.fragment.handleDisconnect(6);
                    return;
                case 16:
                    // After login, a connected client adds the remote peer once. If no connected
                    // user has remoteName, a PeerInfo with its avatar is added, success state 0
                    // shown, the list refreshed and the accept sound played. A client that is
                    // missing or not connected is handled like a login failure.
                    if (this.fragment.directPushSender != null && this.fragment.directPushSender.isConnected()) {
                        found = false;
                        it = this.fragment.connectedUsers.iterator();
                        while (it.hasNext()) {
                            if (((PeerInfo) it.next()).getName().equals(this.fragment.remoteName)) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            PeerInfo peerInfo = new PeerInfo(this.fragment.remoteName, "", "", this.fragment.remoteAvatar);
                            this.fragment.connectedUsers.add(peerInfo);
                            this.fragment.setConnectionState(0, 2, this.fragment.getResources().getString(R.string.connectionSuccess) + " " + this.fragment.remoteName);
                            this.fragment.refreshUserList();
                            this.fragment.playSound(R.raw.conn_accept, true);
                            return;
                        }
                        return;
                    }
                    this.fragment.handleDisconnect(6);
                    return;
                case 18:
                    // Acts only while the server runs with no peers: it shows the FTP error, stops
                    // all transfers and resets the state to -1; with peers connected the message
                    // is ignored.
                    if (this.fragment.serverRunning && this.fragment.connectedUsers.size() <= 0) {
                        Toast.makeText(this.fragment.getActivity(), R.string.connectionFtpError, Toast.LENGTH_SHORT).show();
                        this.fragment.stopAllTransfers();
                        this.fragment.setConnectionState(-1, 0, "");
                        return;
                    }
                    return;
                case 19:
                    removeMessages(message.what);
                    // Asks the user about mobile data through the shared toggle dialog.
                    DeviceUtils.showDataToggleDialog(this.fragment.getActivity(), this.fragment.getResources().getString(R.string.mobileOnContents), false, this.fragment.getResources().getString(R.string.mobileOnNotes));
                    return;
                case 10019:
                    removeMessages(message.what);
                    // Shows the connecting layout, starts creating the network, then asks the
                    // helper to run action 1002.
                    this.fragment.setConnectingLayout(true);
                    this.fragment.startCreateNetwork();
                    this.fragment.fileManagerHelper.handleAction(null, 1002);
                    return;
                case 20001:
                    // Closes the request dialog only when it is showing and its text equals the
                    // meid in the message, then forgets it; any other meid leaves it open.
                    if (this.fragment.requestDialog != null && this.fragment.requestDialog.isShowing() && this.fragment.requestDialog.getText() != null) {
                        String meid = ((Bundle) message.obj).getString("meid");
                        if (meid != null && meid.equals(this.fragment.requestDialog.getText())) {
                            this.fragment.requestDialog.dismiss();
                            this.fragment.requestDialog = null;
                            return;
                        }
                        return;
                    }
                    return;
                default:
                    // Unknown codes are dropped along with their queued copies.
                    removeMessages(message.what);
                    return;
            }
        }
    }
}
