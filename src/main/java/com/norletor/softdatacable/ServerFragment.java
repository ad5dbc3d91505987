/*
 * Fragment that starts and stops the FTP server service, turns on a Wi-Fi hotspot when no Wi-Fi
 * connection is available, and shows the server address, transfer progress and storage totals.
 * updateUi is the central refresh: it reads the Wi-Fi state and the service's static addresses,
 * then picks the layout, address text and tips to show. ServerHandler is registered with UiUpdater
 * in onStart and onResume and unregistered in onPause and onDestroy, so service updates and the
 * fragment's own delayed messages reach updateUi and updateProgress. The connected flag, the
 * hotspot credentials and the cached Wi-Fi state are fields shared with the listener and handler
 * classes.
 */
package com.norletor.softdatacable;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.AuthAlgorithm;
import android.net.wifi.WifiConfiguration.GroupCipher;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiConfiguration.PairwiseCipher;
import android.net.wifi.WifiConfiguration.Protocol;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.andexert.library.RippleView;
import com.valsadex.softdatacable.R;
import com.valsadex.util.DeviceUtils;
import com.valsadex.util.SdcUtils;
import com.norletor.apdatacable.A2AServerService;
import com.norletor.apdatacable.ApDataCableGuide;
import com.norletor.apdatacable.NetworkUtils;
import com.norletor.filemanager.filedialog.util.FileUtils;
import com.norletor.ftpservice.FTPServerService;
import com.norletor.ftpservice.MyLog;
import com.norletor.ftpservice.UiUpdater;
import com.norletor.widgets.MessageDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;

@SuppressLint({ "HandlerLeak", "NewApi" })
public class ServerFragment extends Fragment implements View.OnClickListener{
	protected MyLog log=new MyLog(this.getClass().getName());

	// Private codes for wifiState. updateUi maps the platform Wi-Fi states onto them, and every
	// state other than enabled or disabled becomes WIFI_UNKNOWN.
	private static int WIFI_ENABLED = 0;
	private static int WIFI_DISABLED = 1;
	private static int WIFI_UNKNOWN = 2;
	// Last Wi-Fi state seen by updateUi. startServer reads this cached value instead of querying
	// WifiManager again, so it counts as disabled until the first refresh.
	private int wifiState=WIFI_DISABLED;

	// Matches the layout chosen by setConnectedUi: true while the stop layout is shown.
	// toggleService and PopupItemClickListener branch on it.
	boolean connected=false;
	// Hotspot credentials loaded or generated by buildHotspotConfig. They stay null until that
	// method runs, and are passed to the guide screen from onClick and ServerHandler.
	String ssid=null,ssidPassword=null;
	// When true, enableHotspot leaves mobile data alone. Loaded in onActivityCreated and refreshed
	// by buildHotspotConfig.
	boolean keepMobileData=false;
	// Set before the hotspot is requested and cleared if the request fails. updateUi uses it to
	// tell a hotspot that is still coming up from a failed start.
	boolean hotspotEnabled=false;
	// Set by enableHotspot when mobile data was connected or connecting as the hotspot was
	// requested.
	boolean mobileDataOn=false;

	TextView ftpAddrText,tipsText;
	private RelativeLayout startServiceLayout,stopServiceLayout,scanLayout;
	private RippleView moreRipple;

	boolean hotspotWaiting=false;

	@SuppressLint("HandlerLeak") 
	public Handler handler = new ServerHandler(this);

	// Registered in onResume and unregistered in onPause. The two calls must stay paired, because
	// unregistering a receiver that is not registered throws.
	BroadcastReceiver wifiStateReceiver=new TetherStateReceiver(this);;

	// Must run after the fragment view exists; onActivityCreated calls it last, after the text
	// views are found.
	private void bindViews(View v) {
		startServiceLayout=(RelativeLayout)v.findViewById(R.id.syncpc_startService_layout);
		stopServiceLayout=(RelativeLayout)v.findViewById(R.id.syncpc_stopServiceBtn);
		startServiceLayout.setOnClickListener(new ActionClickListener(this));
		stopServiceLayout.setOnClickListener(new RetryClickListener(this));
		
		scanLayout=(RelativeLayout)v.findViewById(R.id.syncpc_scan_btnLayout);
		scanLayout.setOnClickListener(new ScanQrClickListener(this));
	}
	


	/**
	 * Show a dialog asking the user to confirm the shutdown of the server.
	 */
	private void confirmStopService(final boolean finish) {

		// Below API level 14 the MessageDialog builder is used instead of the platform builder.
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			stopServiceLegacy(finish);
			return;
		}

		// Any exception while building or showing the dialog is swallowed, so no dialog appears
		// and the server keeps running.
		try{
			AlertDialog.Builder builder=DeviceUtils.createDialogBuilder(getActivity());
			builder.setTitle(R.string.stopServiceTitle);
			builder.setMessage(R.string.stopServiceContent);
			// finish is forwarded unchanged to SyncStopListener; toggleService passes false.
			builder.setPositiveButton(R.string.yesTxt, new SyncStopListener(this,finish));
			builder.setNegativeButton(R.string.cancelTxt, new DismissListener(this));
			builder.show();
		}catch (Exception e) {
		}
	}

	/**
	 * Confirmation dialog used on devices below API level 14.
	 */
	private void stopServiceLegacy(final boolean finish) {
		try{
			MessageDialog.MessageDialogBuilder builder=new MessageDialog.MessageDialogBuilder(getActivity());
			builder.setTitle(getResources().getString(R.string.stopServiceTitle));
			builder.setMessage(getResources().getString(R.string.stopServiceContent));
			// The legacy dialog uses SyncStopFinishListener for yes and DismissClickListener for
			// cancel; the cancel listener only closes the dialog.
			builder.setPositiveButton(R.string.yesTxt,new SyncStopFinishListener(this,finish));
			builder.setNegativeButton(R.string.cancelTxt,new DismissClickListener(this));
			builder.create().show();
		}catch (Exception e) {
		}
	}



	/**
	 * Called to start the server, or to ask to stop it when it is
	 * already connected.
	 */
	final void toggleService(){
		// Branches on the connected flag, not on FTPServerService.isRunning, so it follows what
		// the screen currently shows.
		if (!connected){
			startServer();
		} else {
			confirmStopService(false);
		}
	}



	/**
	 * Switches between the start and the stop layouts.
	 * 
	 * @param showStart
	 *            true to show the start button (server not connected)
	 */
	final void setConnectedUi(final boolean showStart) {

		// Views are looked up through getView() on every call, so this must only run while the
		// fragment's view exists.
		final ImageView wifiIcon=(ImageView)getView().findViewById(R.id.wifi_icon_img);
		final RippleView ripple=(RippleView)getView().findViewById(R.id.syncpc_ftpaddr_ripple);

		final LinearLayout stopLayout=(LinearLayout)getView().findViewById(R.id.syncpc_stopService_layout);
		if (showStart) {
			wifiIcon.setImageResource(R.drawable.wifi_android);

			// The flag changes together with the layout, which keeps toggleService in step with
			// the buttons on screen.
			connected = false;	


			stopLayout.setVisibility(View.GONE);			
			startServiceLayout.setVisibility(View.VISIBLE);

			//disable the address ripple
			ripple.setEnabled(false);

		} else {
			wifiIcon.setImageResource(R.drawable.wifi_android_connected);
			
			connected = true;		

			stopLayout.setVisibility(View.VISIBLE);
			startServiceLayout.setVisibility(View.GONE);



			//enable the address ripple and open the address on click
			if(!ripple.isEnabled()){
				ripple.setEnabled(true);
				ripple.setOnClickListener(new BrowseAddressListener(this));
			}


		}
	}


	
	
	
	private void updateSdInfo(){
		final TextView sdInfo=(TextView)getView().findViewById(R.id.sdInfo);
		
		
		long sdSize=0;
		long sdAvailable=0;
		// Totals are summed across every directory the utility returns, so several volumes appear
		// as one combined figure.
		ArrayList<String> sdDirs=SdcUtils.getExternalStorageDirs(getActivity());
		if(sdDirs.size()>0){
			for (int i = 0; i < sdDirs.size(); i++) {
				try{
					File sd=new File(sdDirs.get(i));
					StatFs stat=new StatFs(sd.getAbsolutePath());

					// Both factors are widened to long before multiplying. For example, 4,000,000
					// blocks of 4096 bytes is 16,384,000,000 bytes, far beyond int range. A
					// directory whose StatFs throws is skipped and adds nothing.
					sdSize+=(long)stat.getBlockCount()*(long)stat.getBlockSize();
					sdAvailable+=(long)stat.getAvailableBlocks()*(long)stat.getBlockSize();
				}catch (Exception e) {
				}
			}
		}



		// If no directory could be read, the total stays 0 and the line is cleared instead of
		// showing zero sizes.
		if(sdSize>0){

			String sdTotalTxt=getResources().getString(R.string.sdTotal)+" "+
			 FileUtils.formatSizeUnit(sdSize,true);			

			sdTotalTxt+="    "+getResources().getString(R.string.sdAvlb)+" "+
					FileUtils.formatSizeUnit(sdAvailable,true);
			sdInfo.setSelected(true);
			sdInfo.setText(sdTotalTxt);
		}else{
			sdInfo.setText("");
		}		
		
	}

	/**
	 * Prompt the user to enable a hotspot before starting the server
	 *
	 * @param wifiOn
	 *            if Wi-Fi is connected
	 */
	private void promptHotspot(final boolean wifiOn) {
		try{
			android.app.AlertDialog.Builder builder=DeviceUtils.createDialogBuilder(getActivity());
			builder.setTitle(getResources().getString(R.string.enableHotspotTitle));
			builder.setMessage(getResources().getString(R.string.enableHotspotContent));
			builder.setPositiveButton(getResources().getString(
					R.string.enableHotspotPos),new WaitConfirmListener(this,wifiOn));
			builder.setNegativeButton(R.string.enableHotspotNeg,new WifiSettingsListener(this));
			builder.show();

		}catch (Exception e) {
			e.printStackTrace();
		}


	}



	/**
	 * Start the {@link FTPServerService}. When Wi-Fi is not connected, a
	 * dialog is displayed to prompt the user to enable the access point.
	 */
	@SuppressWarnings("deprecation")
	private void startServer() {

		// While the A2A service runs, only the toast is shown and neither the prompt nor the FTP
		// service is started.
		if(A2AServerService.isRunning()){
			Toast.makeText(getActivity(), R.string.dpServiceRunning, Toast.LENGTH_SHORT).show();
			return;
		}



		final ConnectivityManager connectionManager = (ConnectivityManager)
				getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Short-circuits when the cached state is disabled, so the connectivity query runs only
		// when Wi-Fi is enabled or unknown.
		boolean wifiConnected = wifiState != WIFI_DISABLED && connectionManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();

		// wifiConnected already includes the state test, so this branch is taken exactly when
		// Wi-Fi is connected; otherwise the hotspot prompt is shown.
		if(wifiState != WIFI_DISABLED && wifiConnected){
			ftpAddrText.setText(R.string.waitTxt);
		}else{
			promptHotspot(wifiConnected);
		}

		// The FTP service starts at once on both branches, without waiting for the dialog's
		// answer. The address is filled in by later updateUi calls.
		startFtpService();

	}
	
	/**
	 * Turns on the Wi-Fi hotspot; Wi-Fi is switched off first when it is not connected.
	 */
	final void enableHotspot(final boolean wifiConnected) {

		ftpAddrText.setText(R.string.tryWifiHotspot);
		// keepMobileData here still holds the value from onActivityCreated or an earlier
		// buildHotspotConfig, because this method refreshes the preferences only further down,
		// when it builds the config.
		if (!keepMobileData) {
			final TelephonyManager telephonyManager = (TelephonyManager) 
					getActivity().getSystemService(Context.TELEPHONY_SERVICE);
			final int dataState = telephonyManager.getDataState();
			if (dataState == TelephonyManager.DATA_CONNECTED || 
					dataState == TelephonyManager.DATA_CONNECTING) {
				mobileDataOn = true;
				if (!NetworkUtils.setMobileData(getActivity(),
						2,Build.VERSION.SDK_INT)){
					// When the mobile-data call returns false, message 3 is posted with a 3000 ms
					// delay, and ServerHandler then shows the mobile-data dialog.
					handler.sendEmptyMessageDelayed(3, 3000);
				}

			}
		}
		final WifiManager wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi is switched off only when it is not connected; a connected Wi-Fi is left on.
		if (!wifiConnected) {
			wifiManager.setWifiEnabled(false);
		}
		// Set before the request so that updateUi treats a missing address as a hotspot still
		// coming up. On failure the flag is cleared and message 40 is sent with no delay. That
		// message shows the no-address state unless a hotspot IP already exists.
		hotspotEnabled = true;
		if (!NetworkUtils.setWifiApWithConfig(wifiManager, buildHotspotConfig(), true, false)) {
			hotspotEnabled = false;
			handler.sendEmptyMessage(40);
		}
	}
	
	
	/**
	 * Builds the WPA hotspot profile; a random SSID and password are created
	 * and stored on first use.
	 */
	final WifiConfiguration buildHotspotConfig() {
		final WifiConfiguration config = new WifiConfiguration();
		
		final SharedPreferences settings=getActivity().getSharedPreferences(
				GlobalConfig.getAppName(), GlobalConfig.getMode());
		final Editor editor=settings.edit();
		
		
		// This method also refreshes keepMobileData and the credential fields, which the guide
		// screen reads later.
		keepMobileData=settings.getBoolean("pref_keepMobileDataConnection", false);
		ssid=settings.getString("ssid", null);
		ssidPassword=settings.getString("ssid_pwd", null);
		// TextUtils.isEmpty treats null and "" alike. Credentials are generated once and committed
		// immediately, so later calls and later runs reuse the same network name and password.
		if(TextUtils.isEmpty(ssid)){
			ssid=DeviceUtils.generateRandomId(5, 0);
			editor.putString("ssid",ssid);
			editor.commit();
		}

		if(TextUtils.isEmpty(ssidPassword)){
			ssidPassword=DeviceUtils.generateRandomId(8, 1);
			editor.putString("ssid_pwd",ssidPassword);
			editor.commit();
		}



		config.SSID = ssid;		
		config.preSharedKey = ssidPassword;		
		// Open authentication with WPA-PSK, the RSN and WPA protocols, and the CCMP and TKIP
		// ciphers allows both WPA and WPA2 clients.
		config.allowedAuthAlgorithms.set(AuthAlgorithm.OPEN);
		config.allowedProtocols.set(Protocol.RSN);
		config.allowedProtocols.set(Protocol.WPA);
		config.allowedKeyManagement.set(KeyMgmt.WPA_PSK);
		config.allowedPairwiseCiphers.set(PairwiseCipher.CCMP);
		config.allowedPairwiseCiphers.set(PairwiseCipher.TKIP);
		config.allowedGroupCiphers.set(GroupCipher.CCMP);
		config.allowedGroupCiphers.set(GroupCipher.TKIP);
		
		final boolean forceDhcp=settings.getBoolean("pref_forceDhcp", false);
		// DeviceUtils.configureHotspotProfile finishes the profile with the forceDhcp preference
		// before it is returned.
		DeviceUtils.configureHotspotProfile(config,forceDhcp);
		
		return config;
	}
	
	final void stopFtpService(){
		final Context c = getActivity().getApplicationContext();
		final Intent intent = new Intent(c, FTPServerService.class);
		c.stopService(intent);

	}
	
	private void startFtpService() {

		final Activity activity = getActivity();
		final Context c = activity.getApplicationContext();
		final Intent intent = new Intent(c, FTPServerService.class);
		
		// Nothing happens when the service is already running, so a second start neither repeats
		// the storage warning nor restarts the service.
		if (! FTPServerService.isRunning()) {
			checkStorage();
			c.startService(intent);
		}
	}

	/**
	 * Check the storage state of the file system. Display a warning if not available.
	 */
	private void checkStorage() {
		String storageState = Environment.getExternalStorageState();
		// Any state other than mounted, including mounted read-only, shows the warning. The
		// service is still started afterwards.
		if (! storageState.equals(Environment.MEDIA_MOUNTED)) {
			log.i("Warning due to storage state " + storageState);
			Toast warning = Toast.makeText(getActivity(), R.string.storage_warning, Toast.LENGTH_SHORT);
			warning.setGravity(Gravity.CENTER, 0, 0);
			warning.show();
		}
	}
	
	protected void stopA2aService(){
		final Context c = getActivity().getApplicationContext();
		final Intent intent = new Intent(c, A2AServerService.class);
		c.stopService(intent);
		// After the A2A service is stopped, the access point is switched off too.
		NetworkUtils.setWifiApEnabled((WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE), false);
	}	
	
	/**
	 * Shows the transfer progress held in the bundle; isPush is true while sending.
	 */
	protected void updateProgress(boolean isPush,Bundle data) {
		// Any exception, such as one from a null bundle or a missing view after the fragment is
		// detached, is printed and ignored.
		try{

			final String fileName=data.getString("push_filename");
			final long current=data.getLong("push_progress");
			final long max=data.getLong("push_maxLength");

			final boolean complete=data.getBoolean("push_complete");
			final String errMsg=data.getString("push_error");
			final String speed=data.getString("push_speed");

			final LinearLayout progressLayout=(LinearLayout)getView().findViewById(R.id.syncpc_progress_layout);
			final ProgressBar progress=(ProgressBar)getView().findViewById(R.id.syncpc_progress_bar);

			// A transfer counts as finished when the bundle says complete or progress has reached
			// max. An error message keeps the layout visible even then.
			final boolean isEnd=(complete || current==max)?true:false;

			if(!isEnd || errMsg!=null){
				if(progressLayout.getVisibility()==View.INVISIBLE){
					progressLayout.setVisibility(View.VISIBLE);
				}
				// Sending shows a determinate bar scaled 0 to 100. Receiving switches to an
				// indeterminate bar and shows the total size instead of a percentage.
				if(isPush){
					if(progress.isIndeterminate()){
						progress.setIndeterminate(false);
						progress.setMax(100);
					}
				}else{
					if(!progress.isIndeterminate()){
						progress.setIndeterminate(true);
					}
				}

				final TextView fileNameTxt=(TextView)getView().findViewById(R.id.syncpc_progress_filename);
				final TextView percentTxt=(TextView)getView().findViewById(R.id.syncpc_progress_percentTxt);
				final TextView speedTxt=(TextView)getView().findViewById(R.id.syncpc_progress_speedTxt);

				final String operation=isPush?getResources().getString(R.string.sendingTxt):
					getResources().getString(R.string.receivingTxt);


				final String lenStr=isPush?"("+FileUtils.formatSizeUnit(max, true)+")":"";


				if(isPush){
					fileNameTxt.setText(operation+": "+lenStr+" "+fileName);    

				}else{

					fileNameTxt.setText(operation+": "+fileName);    

				}


				int percent=100;
				if(max>0){
					// Long division happens before the cast, so the result is truncated: 50 of 200
					// gives 5000/200 = 25, and 1 of 3 gives 33. With max 0 the percent stays 100.
					percent=(int) ((double) (current*100/max)*1.0);
				}

				if(isPush){
					progress.setProgress(percent);
					percentTxt.setText(percent+"%");
				}else{
					percentTxt.setText(FileUtils.formatSizeUnit(max, true));
				}

				speedTxt.setText(speed);

				// An error replaces the speed text and stops the indeterminate animation.
				if(errMsg!=null){
					speedTxt.setText(errMsg);
					progress.setIndeterminate(false);
				}



			}else{
				progressLayout.setVisibility(View.INVISIBLE);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}

	}
	


	public void updateUi() {

		WifiManager wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);

		// Enabling, disabling and any other platform state all fall into the default branch.
		switch (wifiManager.getWifiState()) {
		case WifiManager.WIFI_STATE_DISABLED:
			wifiState=WIFI_DISABLED;
			break;
		case WifiManager.WIFI_STATE_ENABLED:
			wifiState=WIFI_ENABLED;
			break;
		default:
			wifiState=WIFI_UNKNOWN;
		}
		log.l(Log.DEBUG, "Updating UI", true);

		
		if(FTPServerService.isRunning()){
			log.l(Log.DEBUG, "updateUi: server is running", true);
			// Clear the hotspot address while Wi-Fi is enabled and connected.
			if (wifiState == WIFI_ENABLED) {
				final ConnectivityManager connectionManager = (ConnectivityManager)
						getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
				if (connectionManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).
						isConnected()) {
					// Clearing the hotspot IP lets the Wi-Fi address take precedence in the
					// branches below.
					FTPServerService.setHotspotIp(null);
				}
			}
			final InetAddress address=FTPServerService.getWifiIp();	            
			// Neither address is known yet. With a hotspot pending, message 40 is scheduled after
			// 45000 ms as a timeout; it falls back to the no-address state if the hotspot IP is
			// still missing.
			if (address == null && FTPServerService.getHotspotIp()==null) {
				log.l(Log.VERBOSE, "Null address from getServerAddress()", true);				
				if(hotspotEnabled){
					ftpAddrText.setText(R.string.waitHotspot);
					tipsText.setText(R.string.waitHotspotTips);
					handler.sendEmptyMessageDelayed(40, 45000);
				}else{
					ftpAddrText.setText(R.string.noUrl);	
					tipsText.setText(R.string.tips_error);
					setConnectedUi(true);
				}
				tipsText.setEnabled(false);
				tipsText.setOnClickListener(null);
				

			} else {
				tipsText.setText("");
				String serverAddressStr="";
				if(address!=null){
					serverAddressStr="ftp://" + address.getHostAddress() + ":"
							+ FTPServerService.getPort()+"/";
					SpannableString spanstr=new SpannableString(serverAddressStr);
					spanstr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.main_txt)), 
							0,serverAddressStr.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					
					spanstr.setSpan(new UnderlineSpan(),0,serverAddressStr.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					ftpAddrText.setText(spanstr);
					
					// With at least one session, the tip shows the session count; otherwise it
					// shows the ready tip.
					if(FTPServerService.isRunning() && FTPServerService.getSessionCounts()>0){
						tipsText.setText(getResources().getString(R.string.connectedDevsTxt,
								FTPServerService.getSessionCounts()));
					}else{
						tipsText.setText(getResources().getString(R.string.tips_ready, 
								DeviceUtils.getWifiInfo(getActivity(), 1)));
					}
					
					setConnectedUi(false);
				}else{
					// Only the hotspot IP is known here. The tip was cleared above, so the
					// appended pieces build it from empty: the status text, a space, then an
					// underlined details link.
					if(hotspotEnabled){
						serverAddressStr="ftp://"+FTPServerService.getHotspotIp() + ":"
								+ FTPServerService.getPort()+"/";
						
						
						
						if(FTPServerService.isRunning() && FTPServerService.getSessionCounts()>0){
							tipsText.setText(getResources().getString(R.string.connectedDevsTxt,
									FTPServerService.getSessionCounts()));
						}else{							
							tipsText.append(getResources().getString(R.string.tips_Hotspot_ready,ssid));
						}
						tipsText.append(" ");
						String detailsText=getResources().getString(R.string.detailsTxt);
						SpannableString detailsSpanStr=new SpannableString(detailsText);
						detailsSpanStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.btnSelected)), 
								0,detailsText.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						detailsSpanStr.setSpan(new UnderlineSpan(),0,detailsText.length(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						tipsText.append(detailsSpanStr);
						
						
						SpannableString spanstr=new SpannableString(serverAddressStr);
						spanstr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.main_txt)), 
								0,serverAddressStr.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						
						spanstr.setSpan(new UnderlineSpan(),0,serverAddressStr.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);				
						ftpAddrText.setText(spanstr);
						
						
						// The tip becomes clickable only in this hotspot branch. A click goes to
						// onClick, which opens the guide with the hotspot credentials.
						tipsText.setEnabled(true);						
						tipsText.setOnClickListener(this);

						setConnectedUi(false);
					}else{
						// A hotspot IP without hotspotEnabled leaves serverAddressStr empty, which
						// makes the block below show the start layout.
						ftpAddrText.setText(R.string.noUrl);
						tipsText.setText(R.string.tips_error);
					}
				}
				// For a non-empty address the layouts are switched here again;
				// setConnectedUi(false) has already set the flag.
				if(!TextUtils.isEmpty(serverAddressStr)){
					
					LinearLayout stopLayout=(LinearLayout)getView().findViewById(R.id.syncpc_stopService_layout);					
					stopLayout.setVisibility(View.VISIBLE);
					startServiceLayout.setVisibility(View.GONE);
				}else{
					setConnectedUi(true);
				}
			}

		}else{

			// Server not running: welcome tip, no address, not clickable, start layout.
			tipsText.setText(R.string.tips_welcome);
			tipsText.setEnabled(false);
			tipsText.setOnClickListener(null);
			log.l(Log.DEBUG, "updateUi: server is not running", true);

			ftpAddrText.setText("");
			setConnectedUi(true);					
		}
		
		// Storage totals are refreshed on every update, whatever the server state.
		updateSdInfo();

	}	



	
	// Kept in a field because SharedPreferences holds registered listeners only weakly; an inline
	// listener could be collected and stop receiving changes. Registered in onActivityCreated and
	// unregistered in onDestroy.
	private SharedPreferences.OnSharedPreferenceChangeListener prefsListener=new KeepDataPreferenceListener(this);

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);			
		
		View v=getView();
		
		Activity activity=getActivity();
		
		final SharedPreferences settings=activity.getSharedPreferences(
				GlobalConfig.getAppName(), GlobalConfig.getMode());
		
		ftpAddrText=(TextView)v.findViewById(R.id.FTPAddr);
		tipsText=(TextView)v.findViewById(R.id.appTips);
		
		// The more button belongs to the activity's layout, not to this fragment's view, so it is
		// looked up through the activity.
		moreRipple=(RippleView)getActivity().findViewById(R.id.sdc_main_ab_more);		
		
		
		keepMobileData = settings.getBoolean("pref_keepMobileDataConnection", false);
		// On API 8 and above, unless the A2A service is running, the access point is switched off
		// each time the activity is created.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO && ! A2AServerService.isRunning()) {
			NetworkUtils.setWifiApEnabled((WifiManager) activity.getSystemService(Context.WIFI_SERVICE), false);
		}
		
		settings.registerOnSharedPreferenceChangeListener(prefsListener);
		bindViews(v);
		
	}

	@Override
	public void onClick(View view) {
		if(view==tipsText){
			Intent intent = new Intent();
            intent.setClass(getActivity().getApplicationContext(), ApDataCableGuide.class);
            
            intent.putExtra("adc_guide_ssid", ssid);
            intent.putExtra("adc_guide_password", ssidPassword);
            
            startActivity(intent);
		}
		else if(view==moreRipple){
			PopupMenu popupMenu = new PopupMenu(getActivity(),moreRipple);
    		getActivity().getMenuInflater().inflate(R.menu.popupmenu_startpc, popupMenu.getMenu());

    		// Reflection reaches the popup's private mPopup helper and calls
    		// setForceShowIcon(true) so menu icons are drawn. If the field or method is absent,
    		// the exception is printed and the menu shows without icons.
    		try {
				Field[] fields = popupMenu.getClass().getDeclaredFields();
				for (Field field : fields) { 
					if ("mPopup".equals(field.getName())) { 
						field.setAccessible(true); 
						Object menuPopupHelper = field.get(popupMenu); 
						Class<?> classPopupHelper = Class.forName(menuPopupHelper
								.getClass().getName()); 
						Method setForceIcons = classPopupHelper.getMethod(
								"setForceShowIcon", boolean.class);
						setForceIcons.invoke(menuPopupHelper, true); 
						break; 
					} 
				}
			} catch (Exception e) {
				e.printStackTrace();
			}   		
    		
    		popupMenu.setOnMenuItemClickListener(new PopupItemClickListener(this));
    		popupMenu.show();
		}
		// Every click, on any view, ends in a full UI refresh.
		updateUi();
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	
	public ServerFragment() {
		super();
	}



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, 
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.softdatacable, container, false);
	}


	
	@Override
	public void onDestroy() {
		super.onDestroy();
		UiUpdater.unregisterClient(handler);
		final SharedPreferences settings=getActivity().getSharedPreferences(
				GlobalConfig.getAppName(), GlobalConfig.getMode());
		settings.unregisterOnSharedPreferenceChangeListener(prefsListener);
	}



	@Override
	public void onPause() {
		super.onPause();
		UiUpdater.unregisterClient(handler);
		log.l(Log.DEBUG, "Unregistered for wifi updates");
		getActivity().unregisterReceiver(wifiStateReceiver);
	}
	
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		final RippleView searchBtn=(RippleView)getActivity().findViewById(R.id.sdc_main_ab_search);		
		final RippleView moreBtn=(RippleView)getActivity().findViewById(R.id.sdc_main_ab_more);		
		
		// The action bar buttons belong to the activity. Each time the menu is prepared, this
		// fragment hides search and takes over the more button's clicks.
		searchBtn.setOnClickListener(null);
		moreBtn.setOnClickListener(this);
		
		if(searchBtn.getVisibility()!=View.GONE){
			searchBtn.setVisibility(View.GONE);
		}	
		
		if(moreBtn.getVisibility()!=View.VISIBLE){
			moreBtn.setVisibility(View.VISIBLE);
		}
		
		
	}

	@Override
	public void onResume() {
		super.onResume();
		// The handler is registered here as well as in onStart. updateUi runs before the receiver
		// is registered, so the screen is current before the first broadcast arrives.
		UiUpdater.registerClient(handler);
		updateUi();
		log.l(Log.DEBUG, "Registered for wifi updates");
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		// The tether action is matched by its literal string, alongside the public Wi-Fi state
		// action.
		intentFilter.addAction("android.net.conn.TETHER_STATE_CHANGED");
		getActivity().registerReceiver(wifiStateReceiver, intentFilter);
	}

	@Override
	public void onStart() {
		super.onStart();
		UiUpdater.registerClient(handler);
		updateUi();
		log.l(Log.DEBUG, "Registered for wifi updates");
	}

	@Override
	public void onStop() {
		super.onStop();		
	}


}
