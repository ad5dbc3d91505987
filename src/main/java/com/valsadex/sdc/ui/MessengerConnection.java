/*
 * Links the fragment to a bound service through Messengers. On connect it keeps the service's
 * Messenger and sends message 1 with the fragment's own Messenger as replyTo, so the service can
 * answer. On disconnect it nulls the reference, so senders have to check for null.
 */
package com.valsadex.sdc.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

class MessengerConnection implements ServiceConnection {
    final FileManagerFragment fragment;

    MessengerConnection(FileManagerFragment fileManagerFragment) {
        this.fragment = fileManagerFragment;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        this.fragment.remoteMessenger = new Messenger(iBinder);
        try {
            Message message = Message.obtain(null, 1);
            message.replyTo = this.fragment.serviceMessenger;
            this.fragment.remoteMessenger.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        this.fragment.remoteMessenger = null;
    }
}
