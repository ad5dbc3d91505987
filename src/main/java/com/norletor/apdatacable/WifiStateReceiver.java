/*
 * Reacts to three Wi-Fi broadcasts for A2AjoinNetwork. A finished scan feeds collectScanResults
 * and, if anything was kept, prepareSavedNetworks. Wi-Fi turning on starts a new scan. A completed
 * connection to an SSID containing "-a2adp" is reported through returnConnectionResult for the
 * matching host in hostList, or else handed to a BroadcastProbeThread. Any exception is swallowed,
 * so a failure stops handling of that broadcast without reaching the caller.
 */
package com.norletor.apdatacable;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

class WifiStateReceiver extends BroadcastReceiver {
	final A2AjoinNetwork network;

	WifiStateReceiver(A2AjoinNetwork network) {
		this.network = network;
	}

	@SuppressLint("InlinedApi")
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
					List<ScanResult> sl = network.wifiManager.getScanResults();
					if (sl != null) {
						network.collectScanResults(sl);
						// prepareSavedNetworks runs only when collectScanResults left at least one entry.
						// Empty results do nothing.
						if (network.scanResults.size() > 0) {
							network.prepareSavedNetworks();
						}
					}
				} else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
					// A missing extra defaults to disabled, so only an explicit enabled state
					// triggers a scan; its results arrive later as SCAN_RESULTS_AVAILABLE_ACTION.
					int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
					if (state == WifiManager.WIFI_STATE_ENABLED) {
						network.wifiManager.startScan();
					}
				} else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
					NetworkInfo ni = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
					if (ni.isConnected()) {
						WifiInfo connectionInfo = network.wifiManager.getConnectionInfo();
						String ssid = connectionInfo.getSSID();
						// contains is used rather than equals, so the quotes that getSSID can put
						// around the name do not stop the match.
						if (ssid != null && ssid.contains("-a2adp")) {
							boolean isCurrentConnected = false;
							for (int i = 0; i < network.hostList.size(); i++) {
								// Hosts are matched by Wi-Fi network id rather than SSID, and the
								// first match wins.
								if (connectionInfo.getNetworkId() == ((DeviceInfo) network.hostList.get(i)).getNetworkId()) {
									network.returnConnectionResult((DeviceInfo) network.hostList.get(i));
									isCurrentConnected = true;
									break;
								}

							}
							if (!isCurrentConnected) {
								// connected to a host that is not in the known list
								new BroadcastProbeThread(network.wifiManager, network, ssid, connectionInfo.getNetworkId()).start();
							}
							return;
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}
}
