/*
 * Listens for tether state broadcasts for a ServerFragment. It picks an interface from the
 * broadcast's lists, reads its address and stores it in FTPServerService as the hotspot IP, or
 * null when none fits. The first time an address is present while the fragment isn't waiting, it
 * posts message 50 to the fragment's handler and sets hotspotWaiting.
 */
package com.norletor.softdatacable;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norletor.apdatacable.NetworkUtils;
import com.norletor.ftpservice.FTPServerService;

import java.util.ArrayList;
import java.util.regex.Pattern;

class TetherStateReceiver extends BroadcastReceiver {
    final ServerFragment owner;

    TetherStateReceiver(ServerFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ArrayList<String> avalIfs = null;
        ArrayList<String> actvIfs = null;
        String action = intent.getAction();
        // Intents without an action, or arriving while the fragment has no activity, are dropped
        // entirely, including the UI refresh.
        if (action != null && this.owner.getActivity() != null) {
            if (action.equals("android.net.conn.TETHER_STATE_CHANGED")) {
                try {
                    avalIfs = intent.getStringArrayListExtra("availableArray");
                    actvIfs = intent.getStringArrayListExtra("activeArray");
                    if (avalIfs == null && actvIfs == null) {
                        FTPServerService.setHotspotIp(null);
                    } else {
                        // If both lists are empty, the name falls back to "wlan0". An active
                        // interface overrides an available one, so available [a] with active [b]
                        // gives b.
                        String ifName = "wlan0";
                        if (avalIfs != null && avalIfs.size() > 0) {
                            ifName = avalIfs.get(0);
                        }
                        if (actvIfs != null && actvIfs.size() > 0) {
                            ifName = actvIfs.get(0);
                        }
                        String ipStr = NetworkUtils.getIpAddress(ifName);
                        if (ipStr == null || !Pattern.matches("^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$", ipStr.trim())) {
                            FTPServerService.setHotspotIp(null);
                        } else {
                            FTPServerService.setHotspotIp(NetworkUtils.getIpAddress(ifName));
                        }
                        // While hotspotWaiting stays true, repeated broadcasts don't post message
                        // 50 again.
                        if (FTPServerService.getHotspotIp() != null && !this.owner.hotspotWaiting) {
                            this.owner.handler.sendEmptyMessage(50);
                            this.owner.hotspotWaiting = true;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // Refreshes the UI for any non-null action, even after a caught exception.
            this.owner.updateUi();
        }
    }
}
