/*
 * Searches nearby Wi-Fi for access points whose SSID contains "-a2adp" and joins them one at a
 * time. It lets the user pick a discovered host and returns that host's connection details to the
 * caller as the activity result. Scan broadcasts feed addScanResults, then
 * configureScannedNetworks adds open configurations and queues network ids. tryNextNetwork rotates
 * through that queue on a five-second tick driven by handler message 3. Each joined matching
 * network gets a ProbeThread whose onHostFound callback records hosts and posts message 4 to
 * update the radar view. Tapping a host switches to its network under a 30-second timeout (message
 * 5); a connection to a known host's network id ends the activity, and message 6 shows the retry
 * view if no host turned up.
 */
package com.valsadex.direct;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.andexert.library.RippleView;
import com.valsadex.util.SdcUtils;
import com.valsadex.softdatacable.R;
import com.norletor.apdatacable.DeviceInfo;
import com.norletor.apdatacable.ProbeThread;
import com.norletor.softdatacable.AppConfig;
import com.norletor.widgets.RadarHostLayout;
import com.norletor.widgets.RippleBgLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

public class DirectReceiveActivity extends ActionBarActivity implements View.OnClickListener, ProbeThread.ProbeListener {
    RadarHostLayout hostsLayout;
    private RippleView retryButton;
    WifiManager wifiManager;
    /**
     * Set by message 6 and cleared by the retry button; while set, a scan with no matching results
     * no longer triggers another scan.
     */
    boolean searchTimedOut = false;
    /**
     * Read from "pref_forceDhcp" in onCreate and passed to SdcUtils.configureHotspot for every
     * configuration this class adds.
     */
    private boolean forceDhcp = false;
    /**
     * At most one probe is held; it is replaced when a different matching SSID is joined, and
     * stopped when a host is chosen or the activity is destroyed.
     */
    ProbeThread connectThread = null;
    /**
     * A TreeSet, so duplicates are ignored and rotation takes the lowest id first: with ids {7,
     * 3}, network 3 is tried before 7.
     */
    private Set<Integer> pendingNetworkIds = new TreeSet<Integer>();
    /**
     * Copy-on-write iterators work on a snapshot, so loops here never throw if onHostFound adds a
     * host mid-iteration.
     */
    List<DeviceInfo> hosts = new CopyOnWriteArrayList<DeviceInfo>();
    /**
     * Only grows, through addScanResults, holding one matching result per distinct SSID.
     */
    List<ScanResult> scanResults = new ArrayList<ScanResult>();
    private String localUserName;

    public final int requestCode = 1001;
    /**
     * Bound to the main looper, so the view changes in every case run on the UI thread whatever
     * thread posted the message.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {   	
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			// try the next pending network
			case 3:
				// Several scans each call tryNextNetwork, which each schedule a tick; dropping the
				// queued duplicates keeps a single rotation chain alive.
				removeMessages(msg.what);
				tryNextNetwork();
				break;
			// a new host was found
			case 4:
				{
					DeviceInfo di = (DeviceInfo) msg.obj;					
					if(hostsLayout != null) {
						hostsLayout.addHost(di);
						hostsLayout.refreshLayout();
					}
				}
				break;
			// connecting to a host timed out
			case 5:
				{
					DeviceInfo devInf = (DeviceInfo) msg.obj;
					Toast.makeText(DirectReceiveActivity.this, getResources().getString(R.string.connTimerFired, devInf.getUsername()), Toast.LENGTH_SHORT).show();
					// Removes only timeouts carrying this same host object, leaving timeouts for
					// other hosts in place.
					removeMessages(msg.what, devInf);
					hostsLayout.removeHost(devInf);
					hostsLayout.refreshLayout();
			    }
				break;
			// searching for senders timed out
			case 6:
				// Any found host cancels the timeout view, so the retry screen shows only when the
				// search found nothing.
				if(hosts.size() > 0)
					break;
				searchTimedOut = true;
				final RelativeLayout layout = (RelativeLayout) findViewById(R.id.direct_receive_retryLayout);
				final ScrollView scrollv = (ScrollView) findViewById(R.id.direct_receive_scrollLayout);
				final TextView titleTxt = (TextView) findViewById(R.id.direct_send_txt);
				layout.setVisibility(View.VISIBLE);
				scrollv.setVisibility(View.GONE);
				titleTxt.setText(R.string.directSearchTimeout);
				((RippleBgLayout) findViewById(R.id.direct_receive_tipsLayout)).stopRipple();
				break;
			}
		}
    	
    };

    /**
     * With no host timeout pending, an empty queue starts a fresh scan and does not reschedule;
     * the rotation resumes only when scan results reach configureScannedNetworks again. Otherwise
     * the lowest queued id is joined and the next tick follows 5 s later.
     */
    void tryNextNetwork() {
    	if(handler.hasMessages(5)) {
    		// A chosen host is still being connected to; keep the tick without switching.
    		handler.sendEmptyMessageDelayed(3, 5000);
    	} else if(pendingNetworkIds.isEmpty()) {
    		wifiManager.startScan();
    	} else {
	        Iterator<Integer> iter = pendingNetworkIds.iterator();
	        if(iter.hasNext()) {
	        	int i = iter.next();
	        	wifiManager.disconnect();
	        	// Passing true disables the other configured networks, so the device cannot drift
	        	// back to a different saved network during the switch.
	        	wifiManager.enableNetwork(i, true);
	        	wifiManager.reconnect();
	        	// Each queued id is tried once; a later scan may queue it again unless its host
	        	// has been found by then.
	        	pendingNetworkIds.remove(i);
	        }
	        handler.sendEmptyMessageDelayed(3, 5000);
    	}
    }
    
    /**
     * Runs two passes: the first adds open configurations for unseen scanned SSIDs, and the second
     * queues every matching configured network that has no known host.
     */
    protected void configureScannedNetworks() {
    	List<WifiConfiguration> cur_nets = wifiManager.getConfiguredNetworks();
    	
    	for (int i = 0; i < scanResults.size(); i ++) {
        	boolean configured = false;
    		if(cur_nets != null)
    		{
    	    	Iterator<WifiConfiguration> iter = cur_nets.iterator();
    	    	while(iter.hasNext()) {
    		    	WifiConfiguration wc1 = iter.next();
    		    	// Saved SSIDs are stored in quotes, so contains is used instead of equals:
    		    	// scanned abc-a2adp matches the saved "\"abc-a2adp\"".
    		    	if(wc1.SSID != null && wc1.SSID.contains(scanResults.get(i).SSID))
    		    	{
    		    		configured = true;
    		    		break;
    		    	}
    	    	}
    		}
          	if(!configured)
        	{
	    		WifiConfiguration wcg = new WifiConfiguration();
	    		// WifiConfiguration needs a plain-text SSID wrapped in double quotes.
	    		wcg.SSID = "\"" + scanResults.get(i).SSID + "\"";
	    		wcg.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
	    		wcg.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
	    		wcg.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
	    		wcg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
	    		SdcUtils.configureHotspot(wcg, forceDhcp);
	    		// The id returned here is not kept; the second pass rereads the list to learn the
	    		// assigned ids.
	    		wifiManager.addNetwork(wcg);
        	}
        }

    	cur_nets = wifiManager.getConfiguredNetworks();
    	if(cur_nets == null) 
    	    return;
    	
    	Iterator<WifiConfiguration> iter = cur_nets.iterator();
       	while(iter.hasNext()) {
	    	WifiConfiguration wc = iter.next();
	    	if(wc.SSID == null || !wc.SSID.contains("-a2adp"))
	    		continue;
	    	boolean added = false;
	    	Iterator<DeviceInfo> iter2 = hosts.iterator();
	    	while(iter2.hasNext()) {
	    		DeviceInfo at = iter2.next();
	    		// Networks already tied to a found host are skipped, so rotation never rejoins a
	    		// network whose host is known.
	    		if(wc.networkId == at.getNetworkId()) {
	    			added = true;
	    			break;
	    		}
	    	}
        	if(!added) {
        		Iterator< ScanResult> iterRst = scanResults.iterator();
		    	while(iterRst.hasNext()) {
		    		ScanResult rst = iterRst.next();
		    		// Only networks seen in a scan during this activity are queued, so saved
		    		// configurations for absent access points are left alone.
		    		if(wc.SSID.contains(rst.SSID))
		    		{
		    			if(!pendingNetworkIds.contains(wc.networkId))
		    				pendingNetworkIds.add(wc.networkId);
		    			break;
		    		}
		    	}
        	}
    	}
    	tryNextNetwork();
    }
    
    /**
     * Stops the rotation and empties the queue before setting the result, so no tick can switch
     * networks while the activity finishes.
     */
    protected void finishWithConnection(DeviceInfo at) {
	    Intent intent = new Intent();
		intent.putExtra("conn_ssid", at.getSsid());
		intent.putExtra("conn_hostip", at.getIp());
		intent.putExtra("conn_hostport", at.getPort());
		intent.putExtra("conn_remoteName", at.getUsername());
		intent.putExtra("conn_remoteAvatar", at.getAvatar());
		intent.putExtra("conn_localName", localUserName);
		handler.removeMessages(3);
		pendingNetworkIds.clear();
		// When this activity is hosted inside a parent, the result is set on the parent.
		if(getParent() == null) {
    		setResult(Activity.RESULT_OK, intent);
    	} else {
    		getParent().setResult(Activity.RESULT_OK, intent);
    	}
	    this.finish();
    }
    
    protected void connectToHost(DeviceInfo at) {
        // localUserName is filled in onCreate; the null check stops a connection without a name
        // and shows a message instead.
        if(localUserName == null) {
        	Toast.makeText(this, R.string.nullUserConnect, Toast.LENGTH_SHORT).show();
        	return;
        }
        
    	Message msg = Message.obtain();
    	msg.what = 5;
    	msg.obj = at;
    	// If no connection to this host ends the activity within 30 s, message 5 removes the host
    	// from the radar; while it is pending, rotation ticks only reschedule.
    	handler.sendMessageDelayed(msg, 30000);
    	final TextView titleTxt = (TextView) findViewById(R.id.direct_send_txt);
    	titleTxt.setText(getResources().getString(R.string.connectingTxt, at.getUsername()));
    	// Emptying the queue stops the automatic rotation from switching away from the chosen
    	// host. While the timeout above is pending, the ticks do not switch networks.
    	pendingNetworkIds.clear();
    	// The current probe is stopped and joined for at most 500 ms before being dropped;
    	// failures here are ignored.
    	if(connectThread != null) {
    		try {
    			connectThread.stopProbe();
    			connectThread.join(500);
    			connectThread = null;
    		} catch(Exception e) {
    			
    		}
    	}
        ConnectivityManager connectivity = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Already on the host's network: no connection broadcast would follow, so the result is
        // returned immediately.
        if(info.isConnected()) {
        	WifiInfo winfo = wifiManager.getConnectionInfo();
        	if(winfo.getNetworkId() == at.getNetworkId()) {
        	    finishWithConnection(at);
	        	return;
        	}
        }
    	// After the switch, the NETWORK_STATE_CHANGED broadcast for this id finds the host in
    	// hosts and finishes the activity.
    	wifiManager.disconnect();
    	wifiManager.enableNetwork(at.getNetworkId(), true);
    	wifiManager.reconnect();
    }
    
    @Override
    public void onHostFound(DeviceInfo at) {
    	// Hosts are deduplicated by SSID. New ones are posted as message 4 so the radar is updated
    	// on the main thread.
    	boolean added = false;
    	Iterator<DeviceInfo> iter = hosts.iterator();
    	while(iter.hasNext()) {
    		DeviceInfo dt = iter.next();
    		if(at.getSsid().equals(dt.getSsid())) {
    			added = true;
    			break;
    		}
    	}
    	if(!added) {
    		hosts.add(at);
    		Message msg = Message.obtain();
    		msg.what = 4;
    		msg.obj = at;
    		handler.sendMessage(msg);
    	}
    }

    private final RadarHostLayout.OnHostClickListener hostClickListener = new RadarHostLayout.OnHostClickListener() {
        @Override
        public void onHostClick(View v, DeviceInfo info) {
        	final TextView nameTxt = (TextView) v.findViewById(R.id.radaruser_name);
        	// Colours the tapped host's name green before connecting.
        	nameTxt.setTextColor(getResources().getColor(R.color.green));
            connectToHost(info);
        }
    };
    
    /**
     * Keeps only "-a2adp" results whose SSID is not already stored and returns whether any were
     * added. From [x-a2adp, y, x-a2adp] and an empty store, the first x-a2adp is added, y is
     * skipped, the repeat matches, and true is returned.
     */
    protected boolean addScanResults(List<ScanResult> list){
    	boolean added = false;
    	for(int i = 0; i < list.size(); i++) {
    		if(!list.get(i).SSID.contains("-a2adp"))
    			continue;
    		boolean res = false;
    		for(int j = 0; j < scanResults.size(); j ++) {
    			if(scanResults.get(j).SSID.equals(list.get(i).SSID))
    			{
    				res = true;
    				break;
    			}
    		}
    		if(!res) {
    			scanResults.add(list.get(i));
    	    	added = true;
    		}
    	}
    	return added;
    }
    
    @Override
    public void onClick(View v) {
        // With Wi-Fi on, a scan starts and the 30 s timeout is re-armed. With it off, enabling it
        // leads to the WIFI_STATE_CHANGED branch of the receiver, which scans and arms the
        // timeout.
        if(v == retryButton) {
        	searchTimedOut = false;
        	final RelativeLayout layout = (RelativeLayout) findViewById(R.id.direct_receive_retryLayout);
    		final ScrollView scrollv = (ScrollView) findViewById(R.id.direct_receive_scrollLayout);
    		final TextView titleTxt = (TextView) findViewById(R.id.direct_send_txt);
    		if(wifiManager.isWifiEnabled())
        	{
        		layout.setVisibility(View.GONE);
        		scrollv.setVisibility(View.VISIBLE);
        		titleTxt.setText(R.string.directSearchSender);
        		wifiManager.startScan();
        		handler.sendEmptyMessageDelayed(6, 30000);
        	}
        	else
        	{
        		try {
        		    wifiManager.setWifiEnabled(true);
            		layout.setVisibility(View.GONE);
            		scrollv.setVisibility(View.VISIBLE);
            		titleTxt.setText(R.string.directSearchSender);
        		} catch(Exception e) {
        			Toast.makeText(this, R.string.enblWifiError, Toast.LENGTH_SHORT).show();
        		}
        	}
    		((RippleBgLayout) findViewById(R.id.direct_receive_tipsLayout)).startRipple();
        } else if(v == findViewById(R.id.direct_send_back)) {
        	// Same parent rule as finishWithConnection, reporting a cancelled result.
        	if(getParent() == null) {
        		setResult(Activity.RESULT_CANCELED);
        	} else {
        		getParent().setResult(Activity.RESULT_CANCELED);
        	}
        	finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.direct_receive_view);
        if(getSupportActionBar() != null) {
        	getSupportActionBar().hide();
        }

        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled()) {
        	wifiManager.startScan();
        	handler.sendEmptyMessageDelayed(6, 30000);
        } else {
        	try{
        		wifiManager.setWifiEnabled(true);
        	}catch(Exception e) {
        		Toast.makeText(this, R.string.enblWifiError, Toast.LENGTH_SHORT).show();
        	}
        }
        
        final SharedPreferences pref = getSharedPreferences(AppConfig.getAppName(), AppConfig.getMode());
        localUserName = pref.getString("directpush_username", null);
        // A generated name is saved on first use, so later sessions reuse the same local name.
        if(localUserName == null) {
        	localUserName = SdcUtils.generateRandomName(8, 2);
        	final SharedPreferences.Editor ed = pref.edit();
        	ed.putString("directpush_username", localUserName);
        	ed.commit();
        }
        forceDhcp = pref.getBoolean("pref_forceDhcp", false);
        
        hostsLayout = (RadarHostLayout) findViewById(R.id.direct_receive_hostsLayout);
        hostsLayout.setOnRadarHostViewClickListener(hostClickListener);
        
        retryButton = (RippleView) findViewById(R.id.direct_receive_retryBtn);
        retryButton.setOnClickListener(this);
        
        ((RippleView) findViewById(R.id.direct_send_back)).setOnClickListener(this);
    }    

    @Override
    public void onDestroy() {
    	try {
	    	// Removes rotation ticks and host timeouts so neither runs against the destroyed
	    	// activity.
	    	handler.removeMessages(5);
	    	handler.removeMessages(3);
    	} catch(Exception e) {
    		
    	}
        super.onDestroy();
        if(connectThread != null) {
        	try {
        		connectThread.stopProbe();
        		connectThread.join(500);
        	} catch (InterruptedException e) {
        		e.printStackTrace();
        	}
        	connectThread = null;
        }
    }

    /**
     * Handles scan results, Wi-Fi state and network state; every exception is caught and printed,
     * so a failure in one branch does not crash the app.
     */
    public BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
		        if(action == null)
		        	return;
		        if(action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
		        	List<ScanResult> results = wifiManager.getScanResults();
		        	// A null result list triggers another scan.
		        	if(results == null) {
		        		wifiManager.startScan();
		        	} else {
		        		addScanResults(results);
		        		// With matching results, networks are configured and rotated through. With
		        		// none, scanning repeats until message 6 sets searchTimedOut.
		        		if(scanResults.size() > 0)
		        			configureScannedNetworks();
		        		else if(!searchTimedOut)
		        			wifiManager.startScan();
		        	}
		        } else if(action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
		        	// A missing extra counts as disabled, so only an explicit enabled state starts
		        	// a scan.
		        	int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
		        	if(state == WifiManager.WIFI_STATE_ENABLED) {
		        		wifiManager.startScan();
				        handler.sendEmptyMessageDelayed(6, 30000);
		        	}
		        }
		        else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
		        	NetworkInfo ni = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
		        	// ssid names the joined network. A known host on that network
		        	// finishes the activity. Otherwise a ProbeThread is started for it.
		        	if(ni.isConnected()) {
		        		WifiInfo info = wifiManager.getConnectionInfo();
		        		String ssid = info.getSSID();
		        		// Joins to other networks are ignored, so only matching SSIDs are probed
		        		// or can finish the activity.
		        		if(ssid == null || !ssid.contains("-a2adp"))
		        			return;
	        			boolean connected = false;
	        			for(int i = 0; i < hosts.size(); i ++) {
	        				// Matching by network id ends the activity for a chosen host or any
	        				// other host already found on the joined network.
	        				if(info.getNetworkId() == hosts.get(i).getNetworkId())
		        			{
	        					finishWithConnection(hosts.get(i));
	        					connected = true;
	        					break;
	        				}
        				}
	        			if(!connected) {
        					// A reconnect to the SSID already being probed keeps the running probe
        					// instead of starting another.
        					if(connectThread == null) {
    	        				connectThread = new ProbeThread(wifiManager, DirectReceiveActivity.this, ssid, info.getNetworkId());
    	        				connectThread.start();
	        				} else if(!ssid.equals(connectThread.getSsid())){
	        					connectThread.stopProbe();
	        					// A possible InterruptedException from join is caught by the outer
	        					// handler.
	        					connectThread.join(500);
	        					connectThread = null;
	        					connectThread = new ProbeThread(wifiManager, DirectReceiveActivity.this, ssid, info.getNetworkId());
	        					connectThread.start();
	        				}
	        			}
		        	}
		        }
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
    };
    
    @Override
    public void onPause() {
        super.onPause();
        // The receiver is live only between onResume and onPause, so Wi-Fi broadcasts while paused
        // are missed; handler messages still run.
        unregisterReceiver(wifiReceiver);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        registerReceiver(wifiReceiver, filter);
    }
}
