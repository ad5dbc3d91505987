/*
 * Listens for Wi-Fi broadcasts and drives the activity's peer search through them. When Wi-Fi is
 * enabled, a scan starts and the 30-second search timeout is armed. Each batch of scan results
 * goes to the activity, which then either configures the peer networks gathered so far or scans
 * again until the timeout flag is set. When a connection comes up on an SSID containing "-a2adp",
 * a known host with the same network id ends the screen; otherwise a ProbeThread probes that SSID.
 * All state lives in the activity's fields, and any exception is printed and swallowed.
 */
package com.valsadex.direct;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.norletor.apdatacable.ProbeThread;

import java.util.List;

class DirectWifiReceiver extends BroadcastReceiver {

    final DirectReceiveActivity activity;


    DirectWifiReceiver(DirectReceiveActivity directReceiveAc) {
        activity = directReceiveAc;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            // Broadcasts without an action are ignored.
            if (action == null) {
                return;
            }
            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                List scanResults = activity.wifiManager.getScanResults();
                // When getScanResults returns null, a new scan is requested, and its results come
                // back here as another SCAN_RESULTS_AVAILABLE_ACTION.
                if (scanResults == null) {
                    activity.wifiManager.startScan();
                    return;
                }
                activity.addScanResults(scanResults);
                // This checks the activity's accumulated list, so once any peer SSID has been
                // seen, every later scan runs configureScannedNetworks.
                if (activity.scanResults.size() > 0) {
                    activity.configureScannedNetworks();
                } else if (!activity.searchTimedOut) {
                    activity.wifiManager.startScan();
                }
            } else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                int wsChanged = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                        WifiManager.WIFI_STATE_DISABLED);
                if (wsChanged == WifiManager.WIFI_STATE_ENABLED) {
                    activity.wifiManager.startScan();
                    // Arms the search timeout: code 6 fires after 30000 ms, which is 30 s, and
                    // each enable event posts another one.
                    activity.handler.sendEmptyMessageDelayed(6, 30000);
                }
            } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo netInfo = intent
                        .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (netInfo.isConnected()) {
                    WifiInfo conNetinfo = activity.wifiManager.getConnectionInfo();
                    String conSsid = conNetinfo.getSSID();
                    // Only networks whose SSID contains "-a2adp" are handled as peer hotspots.
                    if (conSsid == null || !conSsid.contains("-a2adp")) {
                        return;
                    }

                    boolean exist = false;
                    // Hosts are matched by network id, not SSID, and the first match ends the
                    // activity with that host.
                    for (int i = 0; i < activity.hosts.size(); i++) {
                        if (conNetinfo.getNetworkId() == activity.hosts
                                .get(i).getNetworkId()) {
                            exist = true;

                            // 已经连接
                            activity.finishWithConnection(activity.hosts
                                    .get(i));
                            break;
                        }
                    }
                    if (!exist) {
                        // At most one ProbeThread is kept. A new one starts when none exists, and
                        // a running one is replaced only if the connected SSID differs; the same
                        // SSID leaves it running.
                        if (activity.connectThread == null) {
                            activity.connectThread = new ProbeThread(activity.wifiManager, activity,
                                    conSsid, conNetinfo.getNetworkId());
                            activity.connectThread.start();
                        } else if (!conSsid.equals(activity.connectThread.getSsid())) {
                            activity.connectThread.stopProbe();
                            // join(500) waits at most half a second for the old probe to end
                            // before it is replaced.
                            activity.connectThread.join(500);
                            activity.connectThread = null;

                            activity.connectThread = new ProbeThread(activity.wifiManager, activity, conSsid,
                                    conNetinfo.getNetworkId());
                            activity.connectThread.start();
                        }
                    }
                }
            }
        } catch (Exception excp) {
            // Any exception, including an InterruptedException from join, is printed, and the
            // broadcast is otherwise ignored.
            excp.printStackTrace();
        }
    }
}
