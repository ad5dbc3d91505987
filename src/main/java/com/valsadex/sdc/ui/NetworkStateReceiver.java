/*
 * Handles three broadcasts for the owning fragment: hotspot tethering changes, connectivity
 * changes and "nearby_broadcast_autoconn". When tethering reports an address while the fragment is
 * creating a network, it configures A2AServerService with that address, the SSID and fresh random
 * credentials, starts it in place of a running FTP service, binds to it and builds the QR code.
 * When Wi-Fi comes up on the SSID saved in nearbyExtras, or when an auto-connect broadcast
 * arrives, it asks the fragment to connect to the announced host. These paths read and write
 * fields shared with the fragment, such as serverRunning, nearbyExtras, remoteAvatar and
 * connectedUsers.
 */
package com.valsadex.sdc.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.widget.Toast;

import com.valsadex.softdatacable.R;
import com.valsadex.util.DeviceUtils;
import com.norletor.apdatacable.A2AServerService;
import com.norletor.apdatacable.PeerInfo;
import com.norletor.apdatacable.NetworkUtils;
import com.norletor.ftpservice.FTPServerService;

import java.util.ArrayList;

class NetworkStateReceiver extends BroadcastReceiver {
	final FileManagerFragment owner ;
	
	NetworkStateReceiver(FileManagerFragment owner) {
	    this.owner = owner ;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
	    try {
            String action = intent.getAction() ;
            // Broadcasts are ignored while the fragment has no activity, because every branch
            // needs its context or resources.
            if (action == null || owner.getActivity() == null) return ;
            // Tethering changes are handled only while the fragment is creating a network.
            if (action.equals("android.net.conn.TETHER_STATE_CHANGED") && owner.creatingNetwork == true) {
                ArrayList<String> available = intent.getStringArrayListExtra("availableArray") ;
                ArrayList<String> active = intent.getStringArrayListExtra("activeArray") ;
                if (available != null || active != null) {
                    // The interface defaults to "wlan0", is replaced by the first available entry,
                    // and then by the first active entry, which takes priority. For example,
                    // available [wlan1] and active [ap0] select ap0.
                    String hotspotInterface = "wlan0" ;
                    if (available != null && available.size() > 0) hotspotInterface = available.get(0) ;
                    if (active != null && active.size() > 0)       hotspotInterface = active.get(0) ;
                    // When the interface has no address yet, neither branch below runs, and a
                    // later tethering broadcast can try again.
                    String hostIP = NetworkUtils.getIpAddress(hotspotInterface) ;
                    if (!owner.serverRunning && hostIP != null) {
                    	// The static server settings are all set before the service is started.
                    	A2AServerService.setHostIp(hostIP) ;
                    	A2AServerService.setInterfaceName(hotspotInterface) ;
                    	A2AServerService.setSsid(owner.hotspotSsid) ;
                    	// Each server start gets newly generated random values for the access key
                    	// and the access secret.
                    	A2AServerService.setAccessKey(DeviceUtils.generateRandomId(8, 1)) ;
                    	A2AServerService.setAccessSecret(DeviceUtils.generateRandomId(8, 1)) ;
                        Context appContext = owner.getActivity().getApplicationContext() ;
                        // A running FTP server service is stopped before the A2A server service is
                        // started.
                        if (FTPServerService.isRunning()) appContext.stopService(new Intent(appContext, FTPServerService.class)) ; 
                        appContext.startService(new Intent(appContext, A2AServerService.class)) ;
                        // With serverRunning set, later tethering broadcasts skip this setup and
                        // only update a changed host IP in the branch below.
                        owner.serverRunning = true ;
                        // The service is bound only if the fragment is not bound already.
                        if (!owner.serviceBound) owner.bindService() ;
                        // Cancel the pending timer (if it's running)
                        if (FileManagerFragment.connectTimer != null) {
                            // The timer is cancelled, purged and cleared so that later null checks
                            // see no pending timer.
                            FileManagerFragment.connectTimer.cancel() ;
                            FileManagerFragment.connectTimer.purge() ;
                            FileManagerFragment.connectTimer = null ;
                        }
                        // Set "waiting for peer to join" status
                        owner.setConnectionState(6, 1, owner.getResources().getString(R.string.waitingJoinTxt)) ;
                        // The QR code is built after the waiting-for-peer state is set.
                        owner.buildQrCode() ;
                    }
                    else if (owner.serverRunning && hostIP != null && !hostIP.equals(A2AServerService.getHostIp())) {
                    	// Only the host IP is updated here. The running service is not restarted
                    	// and no new credentials are made.
                    	A2AServerService.setHostIp(hostIP) ;
                    }
                }
            }
            else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // The Wi-Fi check runs only while nearbyExtras holds connection details.
                if (owner.nearbyExtras != null) { // wifi connection got live
                    ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) ;
                    if (connManager != null) {
                        NetworkInfo netInfo = connManager.getActiveNetworkInfo() ;
                        if (netInfo != null && netInfo.isConnected() == true && netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE) ;
                            // A zero IP means the Wi-Fi connection has no address yet. contains is
                            // used because WifiManager can return the SSID wrapped in quotes.
                            if (wifiManager.getConnectionInfo().getIpAddress() != 0 && wifiManager.getConnectionInfo().getSSID().contains(owner.nearbyExtras.getString("conn_ssid"))) {
                            	owner.remoteAvatar = owner.nearbyExtras.getString("conn_remoteAvatar") ;
                            	// The port defaults to 0, and auto-accept defaults to true here,
                            	// unlike the false default in the auto-connect broadcast below.
                            	owner.requestPeerConnection(owner.nearbyExtras.getString("conn_hostip"), owner.nearbyExtras.getString("conn_ssid"), owner.nearbyExtras.getInt("conn_hostport", 0),
                    				owner.nearbyExtras.getString("conn_remoteName"), owner.nearbyExtras.getString("conn_localName"), owner.nearbyExtras.getBoolean("conn_autoAccept", true)) ;
                    			// The extras are cleared so that later connectivity changes do not
                    			// request the same connection again.
                    			owner.nearbyExtras = null ;
                            }
                        }
                    }
                }
            }
            else if (action.equals("nearby_broadcast_autoconn")) {
                // An auto-connect error is handled as disconnect code 17.
                if (intent.getBooleanExtra("conn_autoError", false) == true) {
                    owner.handleDisconnect(17) ;
                }
                else {
                	// A message carrying an avatar user and UUID only updates avatars, and returns
                	// before any connection attempt.
                	if (intent.getStringExtra("msg_avatar_user") != null && intent.getStringExtra("msg_avatar_uuid") != null) {
        			    // Update peer avatar UUID
                        String userName = intent.getStringExtra("msg_avatar_user") ;
                        String avatarUuid = intent.getStringExtra("msg_avatar_uuid") ;
                        owner.remoteAvatar = avatarUuid ;
                        boolean updated = false ;
                        // Every connected peer with that name is updated, not just the first. The
                        // list is refreshed only if one matched.
                        for (PeerInfo userInfo : owner.connectedUsers) {
                		    if (userInfo.getName().equals(userName)) {
                		    	userInfo.setAvatar(avatarUuid) ;
                		        updated = true ;
                		    }
                		}
                		if (updated) owner.refreshUserList() ;
                		return ;
                	}
                	
                    // A connection is attempted only when no network is being created and no
                    // session thread exists. Otherwise an internal-error toast is shown.
                    if (owner.creatingNetwork == false && owner.sessionThread == null) {
                        // Attempt to connect
                        owner.setConnectingLayout(true) ;
                        owner.remoteAvatar = intent.getStringExtra("conn_remoteAvatar") ; 
                        owner.requestPeerConnection(intent.getStringExtra("conn_hostip"), intent.getStringExtra("conn_ssid"), intent.getIntExtra("conn_hostport", 0),
                            intent.getStringExtra("conn_remoteName"), intent.getStringExtra("conn_localName"), intent.getBooleanExtra("conn_autoAccept", false)) ;
                    }
                    else {
                        Toast.makeText(owner.getActivity(), R.string.internalError, Toast.LENGTH_SHORT).show() ;
                    }
                }
            }
	    }
	    catch (Exception e) {
	    	// Any exception is printed, and the rest of that broadcast's handling is dropped.
	    	e.printStackTrace() ;
	    }
    }
}
