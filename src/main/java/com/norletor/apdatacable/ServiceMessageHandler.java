/*
 * Dispatches messages sent to the nearby service by their what code. Codes 10 and 11 add or remove
 * the sender's replyTo in uiMessengers, and 12 and 13 do the same for msgMessengers. Codes 30, 90
 * and 110 call into the service with values read from a Bundle in msg.obj, and unknown codes are
 * ignored.
 */
package com.norletor.apdatacable;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

@SuppressLint("HandlerLeak")
class ServiceMessageHandler extends Handler {
    final A2AnearbyService service;

    ServiceMessageHandler(A2AnearbyService service) {
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 30:
                // Codes 30, 90 and 110 require obj to be a Bundle; a null obj or any other type
                // throws here.
                Bundle bundleinfo = (Bundle) msg.obj;
                String ipAddr = bundleinfo.getString("ipAddr");
                String userName = bundleinfo.getString("userName");
                service.startConnect(ipAddr, userName);
                break;
            case 90:
                Bundle b = (Bundle) msg.obj;
                service.sendHelloProbe(b.getString("nearbymsg_remoteIp"),
                        b.getString("nearbymsg_fromimei"));
                break;
            case 10:
                service.uiMessengers.add(msg.replyTo);
                break;
            case 11:
                // Removal only finds an entry when the sender passes the same Messenger, or one
                // equal to it, as replyTo again.
                service.uiMessengers.remove(msg.replyTo);
                break;
            case 12:
                service.msgMessengers.add(msg.replyTo);
                break;
            case 13:
                service.msgMessengers.remove(msg.replyTo);
                break;
            case 110:
                Bundle bundle = (Bundle) msg.obj;
                service.sendNearbyMsg(bundle);
                break;
            default:
                break;
        }
    }

}
