package com.norletor.anyness;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * Replies from the service: what 100 sets the static peerReady flag, and what 120 passes its
 * Bundle to receiveRemoteMessage.
 */
class IncomingHandler extends Handler {
    final SdcNearbyMsgView activity;

    IncomingHandler(SdcNearbyMsgView activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 100:{
                SdcNearbyMsgView.serviceReady = true;
                break;
            }
            case 120:{
                Bundle data = (Bundle)msg.obj;
                activity.handleIncomingMessage(data);

                break;
            }
            default:
                break;
        }

        // Drops any still-queued messages with the same what, so a burst of one code is handled
        // once. Chat messages (120) each carry their own Bundle and are all kept.
        if (msg.what != 120) removeMessages(msg.what);
    }
}
