/*
 * Scans Wi-Fi for networks whose SSID contains "-a2adp", lists the hosts found, and joins the one
 * the user confirms, returning its connection details to the calling activity. onCreate shows a
 * spinner, makes sure Wi-Fi is on, starts a scan and arms a two-minute scan timer. The
 * wifiReceiver and handler objects are built with a reference to this activity, and the activity
 * posts handler messages 3 and 4 itself. Shared state is hostList (shown rows), scanResults
 * (matching access points) and pendingNetworkIds (saved networks still to try). The confirm
 * dialogs pass the chosen row position to their listener classes, and connectToHost arms a
 * 30-second connect timer before switching networks.
 */
package com.norletor.apdatacable;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valsadex.util.SdcUtils;
import com.valsadex.softdatacable.R;
import com.norletor.softdatacable.AppConfig;
import com.norletor.widgets.MessageDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TreeSet;

public class A2AjoinNetwork extends ListActivity implements AdapterView.OnItemClickListener, DeviceSelectListener{
	WifiManager wifiManager;
	ArrayAdapter hostAdapter;
	/**
	 * Holds DeviceInfo records and backs hostAdapter, so an index here is also the row position in
	 * the list view.
	 */
	List hostList = new ArrayList();
	/**
	 * One ScanResult per distinct "-a2adp" SSID, filled by collectScanResults and read by
	 * prepareSavedNetworks.
	 */
	List scanResults = new ArrayList();
	private String localUserName;
	String localEmail;
	ImageView loadingImage;
	TextView statusText;
	public final int notificationId = 1001;
	/**
	 * Both timers are static, so they outlive a single instance until onDestroy cancels them and
	 * sets them to null.
	 */
	static Timer connectTimer;
	static Timer scanTimer;
	/**
	 * Read from the "pref_forceDhcp" preference in onCreate and passed to
	 * SdcUtils.configureHotspot for each network config added here.
	 */
	private boolean forceDhcp = false;
	/**
	 * A TreeSet of Integer network ids, iterated in ascending order, so connectNextPendingNetwork
	 * always tries the lowest queued id first.
	 */
	private Set pendingNetworkIds = new TreeSet();
	
	void showErrorDialog(String message)
	  {
	    // The status text changes before either dialog branch runs, so it reads "not available"
	    // even if building the dialog fails.
	    this.statusText.setText(R.string.dpNetworkNotAvlb);
	    // Below API 14 the MessageDialog path in showLegacyErrorDialog is used instead.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	      showLegacyErrorDialog(message);	 
	    else{ 
	    AlertDialog.Builder builder;
	    try
	      {    
	    	this.loadingImage.clearAnimation();
	      builder = SdcUtils.createDialogBuilder(this).setMessage("\n" + message + "\n");
	      builder.setPositiveButton(R.string.yesTxt, new SearchingDialogListener(this));
	      builder.setNegativeButton(R.string.cancelTxt, new ExitDialogListener(this)).create().show();
	      return;
	      }
	    catch (Exception localException) {    
	    // On failure only the stack trace is printed, so no dialog appears and the spinner has
	    // already been stopped.
	    localException.printStackTrace();
	    }
	    }
	  }
	
	/**
	 * Used below API 14 in place of the AlertDialog path. If position is not a valid hostList
	 * index, get throws and the catch suppresses the dialog.
	 */
	private void showConnectPrompt(int position){
		try{
		MessageDialog.MessageDialogBuilder dialogBuilder = new MessageDialog.MessageDialogBuilder(this);
		dialogBuilder.setTitle(getResources().getString(R.string.connectTxt));
		dialogBuilder.setMessage(getResources().getString(R.string.connToUserTxt, 
				((DeviceInfo)hostList.get(position)).getUsername()));
		dialogBuilder.setPositiveButton(R.string.yesTxt, new IndexDialogListener(this, position));
		dialogBuilder.setNegativeButton(R.string.cancelTxt, new CancelClickListener(this));
		dialogBuilder.create().show();
		}
		catch (Exception localException) { localException.printStackTrace(); }
	}
	
	private void showLegacyErrorDialog(String message){
		try{
	      this.loadingImage.clearAnimation();
	      MessageDialog.MessageDialogBuilder dialogBuilder = new MessageDialog.MessageDialogBuilder(this);
	      dialogBuilder.setMessage("\n" + message + "\n");
	      dialogBuilder.setPositiveButton(R.string.yesTxt, new ScanAnimationClickListener(this));
	      dialogBuilder.setNegativeButton(R.string.cancelTxt, new FinishOnClickListener2(this));
	      dialogBuilder.create().show();	      
		}
		catch(Exception localException) { localException.printStackTrace(); }
	}
	
	/**
	 * Same confirm dialog as showConnectPrompt, built with SdcUtils.createDialogBuilder on API 14
	 * and above.
	 */
	private void showConnectDialog(int position)
	  {
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	      showConnectPrompt(position);
	    else{
	    AlertDialog.Builder builder;
	    try
	      {
	      builder = SdcUtils.createDialogBuilder(this).setTitle(R.string.connectTxt)
	      .setMessage(getResources().getString(R.string.connToUserTxt, 
	              ((DeviceInfo)this.hostList.get(position)).getUsername()));
	      builder.setPositiveButton(R.string.yesTxt, new PositionDialogListener(this, position));
	      builder.setNegativeButton(R.string.cancelTxt, new DismissClickListener(this));
	      builder.show();
	      return;
	      }
	    catch (Exception localException) {localException.printStackTrace();
	    }
	    }
	  }
	
	/**
	 * Joins one queued network per call and then posts handler message 3 five seconds later. For
	 * example, with ids {4, 7} queued it enables 4, leaves {7}, and posts message 3. With an empty
	 * set it does nothing and posts nothing.
	 */
	final void connectNextPendingNetwork()
	  {
	    if (!this.pendingNetworkIds.isEmpty())
	    {
	      Iterator idIterator = this.pendingNetworkIds.iterator();
	      if (idIterator.hasNext())
	      {
	        int networkId = ((Integer)idIterator.next()).intValue();
	        this.wifiManager.disconnect();
	        this.wifiManager.enableNetwork(networkId, true);
	        this.wifiManager.reconnect();
	        // The int is boxed to Integer, so this removes the set element rather than acting as
	        // an index.
	        this.pendingNetworkIds.remove(networkId);
	      }
	      // Message 3 is still posted after the last id is removed, even though the set is then
	      // empty.
	      this.handler.sendEmptyMessageDelayed(3, 5000L);
	    }
	  }
	
	/**
	 * Runs two passes. First, each scan result without a saved config of the same quoted SSID gets
	 * a new open config (KeyMgmt NONE). Second, each saved "-a2adp" config whose networkId matches
	 * no hostList entry and whose SSID is among scanResults is queued in pendingNetworkIds.
	 */
	protected void prepareSavedNetworks()
	{
		List savedNetworks = this.wifiManager.getConfiguredNetworks();
		for (int countScan = 0; countScan < this.scanResults.size(); countScan++){
			boolean hasConf = false;
			// A null configured-network list counts as having no saved configs, so every scan
			// result gets a new config.
			if (savedNetworks != null){
				Iterator configIterator = savedNetworks.iterator();
				while (configIterator.hasNext()){
					WifiConfiguration config = (WifiConfiguration)configIterator.next();
					// Compares against the quoted form because configured SSIDs are stored inside
					// double quotes while ScanResult.SSID is bare.
					if ((config.SSID == null) || (!config.SSID.equals("\"" + ((ScanResult)this.scanResults.get(countScan)).SSID + "\""))) continue;
					hasConf = true;
					break;
				}	    
			}
			if (!hasConf){
				WifiConfiguration newConfig = new WifiConfiguration();
				newConfig.SSID = ("\"" + ((ScanResult)this.scanResults.get(countScan)).SSID + "\"");
				newConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
				newConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
				newConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
				newConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				SdcUtils.configureHotspot(newConfig, this.forceDhcp);
				this.wifiManager.addNetwork(newConfig);
			}
	    }
		// The configured networks are read again so that networks added in the first pass, with
		// their ids, are included.
		List refreshedNetworks = this.wifiManager.getConfiguredNetworks();
		if (refreshedNetworks != null){

			Iterator configIterator = refreshedNetworks.iterator();
			while ((configIterator.hasNext()))
			{
			WifiConfiguration config = (WifiConfiguration)configIterator.next();
				if ((config.SSID == null) || (!config.SSID.contains("-a2adp"))) continue;
				boolean hasSTA = false;
				Iterator hostIterator = this.hostList.iterator();
				while ((hostIterator.hasNext()))
				{
					DeviceInfo host = (DeviceInfo)hostIterator.next();
				    if (config.networkId != host.getNetworkId()) continue;
				    hasSTA = true;
				}
				if (hasSTA) continue;
				Iterator resultIterator = this.scanResults.iterator();
				while ((resultIterator.hasNext()))
				{
					ScanResult result = (ScanResult)resultIterator.next();
				    if (!config.SSID.equals("\"" + result.SSID + "\"")) continue;
				    	if (this.pendingNetworkIds.contains(config.networkId)) continue;
				    	this.pendingNetworkIds.add(config.networkId);
				}
			}
				// Called whenever the refreshed list is non-null, including when nothing was
				// queued. In that case connectNextPendingNetwork returns without acting.
				connectNextPendingNetwork();
		}
	}
	/**
	 * A position outside hostList is ignored. A null user name stops the attempt with a toast
	 * before any timer or network change.
	 */
	protected void connectToHost(int position)
	{
		if (position < this.hostList.size())
		{
		      if (this.localUserName == null)
		      {
		        Toast.makeText(this, R.string.nullUserConnect, Toast.LENGTH_SHORT).show();
		        return;
		      }
		      if (connectTimer != null)
		        connectTimer.cancel();
		      // Cancelling and replacing the static timer leaves only the latest attempt with a
		      // pending 30000 ms DelayedMessageTask.
		      connectTimer = new Timer();
		      connectTimer.schedule(new DelayedMessageTask(this, DelayedMessageTask.TYPE_CONNECT, position), 30000L);
		      DeviceInfo host = (DeviceInfo)this.hostList.get(position);
		      ((DeviceInfo)this.hostList.get(position)).setState(1);
		      this.hostAdapter.notifyDataSetChanged();
		      this.statusText.setText(R.string.connectingTxt);
		      // If Wi-Fi is already connected to this host's networkId, the result is returned at
		      // once. Otherwise the device is switched to that network and no result is set here.
		      if ((((ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) && (this.wifiManager.getConnectionInfo().getNetworkId() == host.getNetworkId()))
		    	  returnConnectionResult(host);
		      else{
		    	  this.wifiManager.disconnect();
		    	  this.wifiManager.enableNetwork(host.getNetworkId(), true);
		    	  this.wifiManager.reconnect();
		    	  }
		}
	}
	@SuppressLint("HandlerLeak")
	Handler handler = new JoinNetworkHandler(this);
	    
	    public BroadcastReceiver wifiReceiver = new WifiStateReceiver(this);	    
	    
	  @Override
	  public void onDeviceSelected(DeviceInfo hostRecord)
	  {	    	  
	    boolean known = false;
	    Iterator hostIterator = this.hostList.iterator();
	    while (hostIterator.hasNext()) {
	      // Hosts are matched by SSID, so the first record for an SSID is kept and later ones are
	      // dropped.
	      if (!hostRecord.getSsid().equals(((DeviceInfo)hostIterator.next()).getSsid()))
	        continue;
	      known = true;
	      break;
	    }
	    if (!known)
	      this.hostList.add(hostRecord);
	    // Message 4 is posted even when the record was a duplicate and the list did not change.
	    this.handler.sendEmptyMessage(4);
	  }
	  
	// adds host networks (SSID containing "-a2adp") not yet known; returns whether any was added
	protected boolean collectScanResults(List results)
	  {
	    // Only exact SSID matches count as known. For example, results [x-a2adp, home, x-a2adp]
	    // with an empty scanResults add one entry and return true.
	    boolean added = false;
	    for (int i = 0; i < results.size(); i++)
	    {
	      if (!((ScanResult)results.get(i)).SSID.contains("-a2adp"))
	        continue;
	      boolean known = false;
	      for (int j = 0; j < this.scanResults.size(); j++)
	      {
	        if (((ScanResult)this.scanResults.get(j)).SSID.equals(((ScanResult)results.get(i)).SSID))
	        {
	          known = true;
	          break;
	        }
	      }
	      if (!known)
	      {
	        this.scanResults.add((ScanResult)results.get(i));
	        added = true;
	      }
	    }
	    return added;
	  }
	/**
	 * Copies the host's SSID, IP, port, user name and avatar, plus the local user name, into the
	 * result extras, then finishes the activity.
	 */
	protected void returnConnectionResult(DeviceInfo host)
	{
		Intent returnIntent = new Intent();
		returnIntent.putExtra("conn_ssid", host.getSsid());
		returnIntent.putExtra("conn_hostip", host.getIp());
		returnIntent.putExtra("conn_hostport", host.getPort());
		returnIntent.putExtra("conn_remoteName", host.getUsername());
		returnIntent.putExtra("conn_remoteAvatar", host.getAvatar());
		returnIntent.putExtra("conn_localName",localUserName);
		// When this activity runs as a child of another activity, the result has to be set on the
		// parent for the caller to receive it.
		if (getParent() == null)
			setResult(Activity.RESULT_OK,returnIntent);
		else
			getParent().setResult(Activity.RESULT_OK,returnIntent);	
		finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a2ajoinnetwork);
		this.loadingImage = ((ImageView)findViewById(R.id.joinLoadingImg));
		this.statusText = ((TextView)findViewById(R.id.joinLoadingTxt));
		this.loadingImage.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate_infinite));
		this.statusText.setText(R.string.searchingNetwork);
		this.wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		if(!this.wifiManager.isWifiEnabled()){
			try{
				// Enabling Wi-Fi can throw, for example a SecurityException. The toast and stack
				// trace then replace the scan.
				this.wifiManager.setWifiEnabled(true);
				this.wifiManager.startScan();
				}
			catch(Exception localException){
				Toast.makeText(this, R.string.enblWifiError, Toast.LENGTH_SHORT).show();
				localException.printStackTrace();
			    }
        	}
		else {
			this.wifiManager.startScan();
		}
		this.hostAdapter = new ArrayAdapter(this, R.layout.a2ahostrecord, R.id.searchuserrec_name, this.hostList);
		setListAdapter(this.hostAdapter);
		getListView().setOnItemClickListener(this);
		SharedPreferences localSharedPreferences = getSharedPreferences(AppConfig.getAppName(), AppConfig.getMode());
		this.localUserName = localSharedPreferences.getString("directpush_username", null);
		this.localEmail = localSharedPreferences.getString("directpush_useremail", null);
		if (this.localUserName == null){
			// The generated name is stored under "directpush_username", so later launches read it
			// back instead of generating a new one.
			this.localUserName = SdcUtils.generateRandomName(8, 2);
			SharedPreferences.Editor localEditor = localSharedPreferences.edit();
			localEditor.putString("directpush_username", this.localUserName);
			localEditor.commit();
			}
	    this.forceDhcp = localSharedPreferences.getBoolean("pref_forceDhcp", false);
		
		scanTimer = new Timer();
		// A DelayedMessageTask of TYPE_SCAN fires after 120000 ms, which is two minutes.
		scanTimer.schedule(new DelayedMessageTask(this, DelayedMessageTask.TYPE_SCAN, 0), 120000L);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if(position<this.hostList.size()){
			showConnectDialog(position);
		}
		
	}

	@Override
	public void onPause()
	  {
	    super.onPause();
	    // Unregistering here pairs with the registration in onResume, so the receiver only gets
	    // broadcasts while the activity is in the foreground.
	    unregisterReceiver(this.wifiReceiver);
	  }
	
	@Override
	public void onResume()
	  {
	    super.onResume();
	    IntentFilter localIntentFilter = new IntentFilter();
	    // These three strings are the values of WifiManager.NETWORK_STATE_CHANGED_ACTION,
	    // WIFI_STATE_CHANGED_ACTION and SCAN_RESULTS_AVAILABLE_ACTION.
	    localIntentFilter.addAction("android.net.wifi.STATE_CHANGE");
	    localIntentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
	    localIntentFilter.addAction("android.net.wifi.SCAN_RESULTS");
	    registerReceiver(this.wifiReceiver, localIntentFilter);
	  }
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Each timer is cancelled, purged and set to null so a later instance starts without stale
		// scheduled tasks.
		if(connectTimer!=null){
			connectTimer.cancel();
			connectTimer.purge();
			connectTimer=null;
		}
		if(scanTimer!=null){
			scanTimer.cancel();
			scanTimer.purge();
			scanTimer=null;
		}
	}
}
