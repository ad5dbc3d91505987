/*
 * Service connection that wraps the bound service's binder in a Messenger. On connect it sends
 * message code 10 with replyTo set to replyMessenger, so the service has a target for its replies.
 * On disconnect it drops the service messenger.
 */
package com.norletor.apdatacable;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

class MessengerServiceConnection implements ServiceConnection {
    final NearbyFragment fragment;

    MessengerServiceConnection(NearbyFragment nearbyFragment) {
        fragment = nearbyFragment;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        fragment.serviceMessenger = new Messenger(service);
        try {
            Message msg = Message.obtain(null, 10);
            msg.replyTo = fragment.replyMessenger;
            fragment.serviceMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        fragment.serviceMessenger = null;
    }
}
