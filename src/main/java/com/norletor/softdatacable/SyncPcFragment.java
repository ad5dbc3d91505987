/*
 * Runs a screen that starts an FTP server (FTPServerService) so a desktop can reach the phone over
 * a connected Wi-Fi network or, when none is connected, over a hotspot built from a WPA config
 * kept in shared preferences. The service button goes to toggleService, which either starts
 * serving (hotspot prompt, then service start) or asks before stopping. Service updates arrive
 * through uiHandler, and Wi-Fi and tether broadcasts arrive through wifiStateReceiver; both paths
 * end in updateUi, which redraws the address, tips, buttons and storage figures. The shared state
 * is serviceRunning, hotspotStarted, mobileDataWasOn, the ssid fields and the hotspot address
 * stored statically in FTPServerService. Transfer progress is shown in a progress panel, and
 * finished transfers are logged to a SyncDatabase that is opened in onActivityCreated and closed
 * in onDestroy.
 */
package com.norletor.softdatacable;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.andexert.library.RippleView;
import com.valsadex.softdatacable.R;
import com.valsadex.util.SdcUtils;
import com.valsadex.zxing.activity.CaptureActivity;
import com.norletor.anyness.SdcSyncLogView;
import com.norletor.anyness.TransferRecord;
import com.norletor.apdatacable.A2AServerService;
import com.norletor.apdatacable.ApDataCableGuide;
import com.norletor.apdatacable.NetworkUtils;
import com.norletor.filemanager.filedialog.util.FileUtils;
import com.norletor.ftpservice.FTPServerService;
import com.norletor.ftpservice.MyLog;
import com.norletor.ftpservice.UiUpdater;
import com.norletor.softsync.AutoSyncView;
import com.norletor.softsync.SyncDatabase;
import com.norletor.widgets.MessageDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

@SuppressLint({ "HandlerLeak", "NewApi" })
public class SyncPcFragment extends Fragment implements OnClickListener {
	// Logger.
	protected MyLog logger = new MyLog(getClass().getName());

	// Transfer log store, opened in onActivityCreated and closed in onDestroy; it is null before
	// that, which recordTransfer checks before writing.
	public SyncDatabase syncManager;
	private RippleView serviceButton;
	private RippleView cameraScanButton;
	// Looked up in the activity's layout rather than this fragment's view; onClick compares the
	// clicked view against it to detect the overflow button.
	private RippleView moreButton;

	// Holds the FTP address, a wait or error string, or nothing; its current text is also handed
	// to the scanner activity and opened by the address click handler.
	private TextView ftpAddrText;
	private TextView tipsText;

	// Local Wi-Fi states that updateUi derives from WifiManager; startServing treats only
	// STATE_DISABLED as off, so STATE_UNKNOWN still leads to a connectivity check.
	private static int STATE_ENABLED = 0;
	private static int STATE_DISABLED = 1;
	private static int STATE_UNKNOWN = 2;
	// Starts as STATE_DISABLED; onStart and onResume refresh it through updateUi before the user
	// can press anything.
	private int wifiState = STATE_DISABLED;

	// Changed only by updateServiceButtons; it decides whether the service button starts or asks
	// to stop, and whether the connect menu entry opens the scanner.
	private boolean serviceRunning = false;

	// Initial values for the SSID and Password to use for the hotspot.
	private String ssid = null;
	// Filled by buildHotspotConfig; message 50 and the tips click pass both values to the guide
	// activity.
	private String ssidPassword = null;
	// Read from preferences in onActivityCreated, in buildHotspotConfig and by prefChangeListener;
	// when true, enableHotspot leaves mobile data alone.
	private boolean keepMobileData = false;

	// True from the moment enableHotspot asks for the hotspot until that call fails or a stop
	// dialog tears it down; updateUi uses it to wait for a hotspot address instead of reporting an
	// error.
	private boolean hotspotStarted = false;
	// Records that mobile data was connected or connecting when the hotspot started, so that the
	// stop dialogs call setMobileData again.
	private boolean mobileDataWasOn = false;
	// Limits the guide activity to one launch per fragment instance, the first time a tether
	// broadcast yields a hotspot address.
	private boolean guideLaunched = false;

	// Receives UiUpdater messages and this class's own delayed codes on the thread that created
	// it; all screen changes driven by the service go through here.
	@SuppressLint("HandlerLeak")
	// Our handler object
	public Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages can arrive after the fragment is detached, when getActivity and
			// getResources would fail, so they are dropped.
			if (getActivity() == null || !SyncPcFragment.this.isAdded()) {
				return;
			}
			// Codes 3, 40 and 50 are posted by this class itself; MSG_UPDATE, MSG_SENDING and
			// MSG_RECEIVING are UiUpdater constants.
			switch (msg.what) {
			// If the message is to update the ui...
			case UiUpdater.MSG_UPDATE: {
				// Don't let any more UI updates come in.
				removeMessages(UiUpdater.MSG_UPDATE);
				// Do the update.
				updateUi();
				break;
			}
			// Code 1 only clears any queued copies of itself.
			case 1: {
				removeMessages(1);
				break;
			}
			// Posted three seconds after enableHotspot fails to switch mobile data; shows the
			// SdcUtils data toggle dialog with the mobile-on texts.
			case 3: {
				removeMessages(msg.what);
				SdcUtils.showDataToggleDialog(getActivity(), getResources()
						.getString(R.string.mobileOnContents), false,
						getResources().getString(R.string.mobileOnNotes));
				break;
			}
			// Posted at once by enableHotspot when the hotspot call fails, and by updateUi 45
			// seconds after it starts waiting; it reports an error only if the hotspot address is
			// still null when it runs.
			case 40: {
				// Hotspot address still missing after waiting.
				removeMessages(40);
				if (FTPServerService.getHotspotIp() == null) {
					ftpAddrText.setText(R.string.noUrl);
					tipsText.setText(R.string.tips_error);
					updateServiceButtons(true);
				}
				break;
			}
			// Sent by the tether receiver at most once per instance; the guide opens only if
			// buildHotspotConfig has already set both the SSID and the password.
			case 50:
				if (ssid != null && ssidPassword != null) {
					Intent intent = new Intent();
					intent.setClass(getActivity(), ApDataCableGuide.class);
					intent.putExtra("adc_guide_ssid", ssid);
					intent.putExtra("adc_guide_password", ssidPassword);
					startActivity(intent);
				}
				break;
			// The Bundle in msg.obj carries the push_ keys read by updateProgress; the boolean
			// argument says whether the file is being sent (true) or received.
			case UiUpdater.MSG_SENDING:
				updateProgress(true, (Bundle) msg.obj);
				break;
			case UiUpdater.MSG_RECEIVING:
				updateProgress(false, (Bundle) msg.obj);
				break;
			// Unknown codes just clear their queued duplicates.
			default: {
				removeMessages(msg.what);
				break;
			}
			}
		}
	};

	// Called once from onActivityCreated after the text views are found, because the scan handler
	// reads ftpAddrText at click time.
	private void initButtons(View v) {
		serviceButton = (RippleView) v.findViewById(R.id.syncpc_service_action);
		serviceButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggle the FTP service.
				toggleService();
			}
		});

		// Passes whatever the address view currently shows to the scanner activity under the
		// capture_ftpaddr extra.
		cameraScanButton = (RippleView) v.findViewById(R.id.syncpc_camera_scan);
		cameraScanButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent in = new Intent();
				in.setClass(getActivity(), CaptureActivity.class);
				in.putExtra("capture_ftpaddr", ftpAddrText.getText().toString());
				startActivity(in);
			}
		});
	}

	// Asks before stopping. On confirm it hides the progress panel, clears the address, tears down
	// a hotspot this fragment started, stops the FTP service and any running A2A service, and
	// finishes the activity if needExit is set. Older API levels get showStopDialogLegacy, which
	// performs the same steps.
	private void showStopConfirm(final boolean needExit) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			showStopDialogLegacy(needExit);
		} else {
			// Any failure while building or showing the dialog is swallowed, and the service keeps
			// running.
			try {
				AlertDialog.Builder builder = SdcUtils.createDialogBuilder(getActivity());
				builder.setTitle(R.string.stopServiceTitle);
				builder.setMessage(R.string.stopServiceContent);

				builder.setPositiveButton(R.string.yesTxt,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								LinearLayout progressLayout = (LinearLayout) getView()
										.findViewById(R.id.syncpc_progress_layout);
								progressLayout.setVisibility(View.INVISIBLE);

								ftpAddrText.setText("");
								tipsText.setText(R.string.tips_welcome);
								// Only a hotspot this fragment started is switched off; the config
								// is rebuilt from the saved SSID and password before the call.
								if (hotspotStarted) {
									Context appContext = getActivity()
											.getApplicationContext();
									android.net.wifi.WifiManager wifiManager = (android.net.wifi.WifiManager) appContext
											.getSystemService(Context.WIFI_SERVICE);
									WifiConfiguration wifiConfig = buildHotspotConfig();
									NetworkUtils
											.setWifiApWithConfig(wifiManager,
													wifiConfig, false, false);
									// Clearing the shared hotspot address stops updateUi from
									// showing it after the stop.
									FTPServerService.setHotspotIp(null);
									hotspotStarted = false;
									// Mobile data is touched again only if enableHotspot found it
									// connected or connecting.
									if (mobileDataWasOn) {
										NetworkUtils.setMobileData(
												getActivity(), 1,
												Build.VERSION.SDK_INT);
									}
								}
								// The FTP service stops whether or not a hotspot was used; the A2A
								// service, and its access point, are stopped too when running.
								stopFtpService();
								if (A2AServerService.isRunning()) {
									stopA2AService();
								}
								if (needExit) {
									getActivity().finish();
								}
							}
						});
				builder.setNegativeButton(R.string.cancelTxt,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.show();
			} catch (Exception e) {
			}
		}
	}

	// Writes one log row per finished transfer, using the device id with a _desktop suffix as the
	// peer name and the current time as the timestamp. Updates before completion, and any call
	// made while syncManager is null, write nothing.
	private void recordTransfer(boolean push, String fileName, long transfered,
			long fileLength, boolean done, String error) {
		if (done && syncManager != null) {
			String deviceInfo = SdcUtils.getDeviceId2(getActivity())
					+ "_desktop";
			TransferRecord record = new TransferRecord(deviceInfo, fileName,
					fileLength, System.currentTimeMillis(), error, push);
			syncManager.insertSyncLog(record);
		}
	}

	// Shows a dialog confirming the stop of the ftp service, then stops if
	// confirmed.
	private void showStopDialogLegacy(final boolean needExit) {
		try {
			MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(
					getActivity());
			builder.setTitle(getResources().getString(
					R.string.stopServiceTitle));
			builder.setMessage(getResources().getString(
					R.string.stopServiceContent));
			builder.setPositiveButton(R.string.yesTxt,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Repeats the confirm branch of showStopConfirm step for step, so any
							// change to the stop sequence has to be made in both places.
							LinearLayout progressLayout = (LinearLayout) getView().findViewById(
									R.id.syncpc_progress_layout);
							progressLayout.setVisibility(View.INVISIBLE);

							ftpAddrText.setText("");
							tipsText.setText(R.string.tips_welcome);
							if (hotspotStarted) {
								Context appContext = getActivity()
										.getApplicationContext();
								android.net.wifi.WifiManager wifiManager = (android.net.wifi.WifiManager) appContext
										.getSystemService(Context.WIFI_SERVICE);
								WifiConfiguration wifiConfig = buildHotspotConfig();
								NetworkUtils.setWifiApWithConfig(wifiManager,
										wifiConfig, false, false);
								FTPServerService.setHotspotIp(null);
								hotspotStarted = false;
								if (mobileDataWasOn) {
									NetworkUtils.setMobileData(getActivity(),
											1, Build.VERSION.SDK_INT);
								}
							}
							stopFtpService();
							if (A2AServerService.isRunning()) {
								stopA2AService();
							}
							if (needExit) {
								getActivity().finish();
							}
						}
					});
			builder.setNegativeButton(R.string.cancelTxt,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
		} catch (Exception e) {
		}
	}

	// serviceRunning reflects what the buttons last showed, not a direct query of the service, so
	// a stale value picks the wrong action until the next updateUi.
	private void toggleService() {
		if (!serviceRunning) {
			startServing();
		} else {
			showStopConfirm(false);
		}
	}

	// Switches the icons, scan button and address ripple between the stopped and running looks,
	// and is the only place serviceRunning changes. The address click handler is attached each
	// time the ripple goes from disabled to enabled.
	private void updateServiceButtons(boolean serviceStopped) {
		ImageView image = (ImageView) getView().findViewById(
				R.id.wifi_icon_img);
		RippleView addrView = (RippleView) getView().findViewById(
				R.id.syncpc_ftpaddr_ripple);
		ImageView serviceImage = (ImageView) getView().findViewById(
				R.id.syncpc_service_img);

		if (serviceStopped) {
			image.setImageResource(R.drawable.wifi_android);
			serviceRunning = false;
			cameraScanButton.setVisibility(View.GONE);
			serviceImage.setImageResource(R.drawable.syncpc_start);
			addrView.setEnabled(false);
		} else {
			image.setImageResource(R.drawable.wifi_android_connected);
			serviceRunning = true;
			cameraScanButton.setVisibility(View.VISIBLE);
			serviceImage.setImageResource(R.drawable.syncpc_stop);

			if (!addrView.isEnabled()) {
				addrView.setEnabled(true);
				addrView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String address = ftpAddrText.getText().toString();
						// Only text starting with ftp is opened, so wait and error strings are
						// ignored. The address goes to a browser through a navigate URI; if
						// starting that activity throws, a fixed help page is opened instead.
						if (!TextUtils.isEmpty(address)
								&& address.startsWith("ftp")) {
							try {
								Uri uri = Uri
										.parse("googlechrome://navigate?url="
												+ address);
								Intent intent = new Intent(Intent.ACTION_VIEW,
										uri);
								startActivity(intent);
							} catch (Exception e) {
								Uri uri = Uri
										.parse("http://help.example/syncpc101/");
								Intent intent = new Intent(Intent.ACTION_VIEW,
										uri);
								startActivity(intent);
							}
						}
					}
				});
			}
		}
	}

	// Sums total and free bytes over every directory from getExternalStorageDirs, and a directory
	// StatFs cannot read adds nothing. Block counts are cast to long before multiplying: for
	// example, 4,000,000 blocks of 4096 bytes gives 16,384,000,000 bytes, past the int range.
	private void updateSdInfo() {
		TextView tv = (TextView) getView().findViewById(R.id.sdInfo);
		long total = 0;
		long avaliable = 0;
		ArrayList<String> storages = SdcUtils.getExternalStorageDirs(getActivity());
		if (storages.size() > 0) {
			for (int i = 0; i < storages.size(); i++) {
				try {
					File storage = new File(storages.get(i));
					StatFs stat = new StatFs(storage.getAbsolutePath());
					total += ((long) stat.getBlockCount()) * stat.getBlockSize();
					avaliable += ((long) stat.getAvailableBlocks())
							* stat.getBlockSize();
				} catch (Exception e) {
				}
			}
		}
		// With no readable storage the line is cleared instead of showing zeros.
		if (total > 0) {
			String strTotal = getResources().getString(R.string.sdTotal) + " "
					+ FileUtils.formatSizeUnit(total, true);
			String strAvaliable = getResources().getString(R.string.sdAvlb)
					+ " " + FileUtils.formatSizeUnit(avaliable, true);
			strTotal += "    " + strAvaliable;
			tv.setSelected(true);
			tv.setText(strTotal);
		} else {
			tv.setText("");
		}
	}

	// Offers to start a hotspot. Accepting shows the wait text and calls enableHotspot with the
	// given flag. Declining puts the welcome text in the address view and opens the system Wi-Fi
	// settings.
	private void showHotspotPrompt(final boolean wifiEnabled) {
		try {
			AlertDialog.Builder builder = SdcUtils.createDialogBuilder(getActivity());
			builder.setTitle(getResources()
					.getString(R.string.enableHotspotTitle));
			builder.setMessage(getResources().getString(
					R.string.enableHotspotContent));
			builder.setPositiveButton(
					getResources().getString(R.string.enableHotspotPos),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							ftpAddrText.setText(R.string.waitTxt);
							enableHotspot(wifiEnabled);
						}
					});
			builder.setNegativeButton(R.string.enableHotspotNeg,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							ftpAddrText.setText(R.string.tips_welcome);
							startActivity(new Intent(
									android.provider.Settings.ACTION_WIFI_SETTINGS));
						}
					});
			builder.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Refuses while the A2A service runs. If Wi-Fi is not disabled and is connected, the address
	// view shows the wait text; otherwise the hotspot prompt opens. In both cases the FTP service
	// is started or restarted right away, without waiting for the dialog, and updateUi fills in
	// the address once an IP exists.
	private void startServing() {
		if (A2AServerService.isRunning()) {
			Toast.makeText(getActivity(), R.string.dpServiceRunning,
					Toast.LENGTH_SHORT).show();
			return;
		}
		// determine whether to enable hotspot.
		boolean wifiConnected = false;
		// STATE_UNKNOWN counts as possibly on, so the connection is still checked.
		if (wifiState != STATE_DISABLED) {
			ConnectivityManager connManager = (ConnectivityManager) getActivity()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = connManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			wifiConnected = netInfo.isConnected();
		}
		if (wifiState != STATE_DISABLED && wifiConnected) {
			ftpAddrText.setText(R.string.waitTxt);
		} else {
			// wifiConnected is always false in this branch, so an accepted prompt leads
			// enableHotspot to switch Wi-Fi off before starting the hotspot.
			showHotspotPrompt(wifiConnected);
		}
		toggleFtpService();
	}

	// Enables the hotspot, turning off mobile data and wifi first where
	// needed.
	private void enableHotspot(boolean wifiEnabled) {
		ftpAddrText.setText(R.string.tryWifiHotspot);
		// Reset on every attempt, so a value left over from an earlier hotspot cannot trigger a
		// restore on stop.
		mobileDataWasOn = false;
		// Disable data connection if we're not keeping it switched on.
		if (!keepMobileData) {
			TelephonyManager tManager = (TelephonyManager) getActivity()
					.getSystemService(Context.TELEPHONY_SERVICE);
			// Both connected and connecting count as on, and only in those states is
			// mobileDataWasOn set.
			if (tManager.getDataState() == TelephonyManager.DATA_CONNECTED
					|| tManager.getDataState() == TelephonyManager.DATA_CONNECTING) {
				mobileDataWasOn = true;
				// Turn it off
				if (!NetworkUtils.setMobileData(getActivity(), 2,
						Build.VERSION.SDK_INT)) {
					// If NetworkUtils cannot make the switch, message 3 shows a dialog three
					// seconds later.
					uiHandler.sendEmptyMessageDelayed(3, 3000);
				}
			}
		}
		// Turn wifi off if necessary
		Context appContext = getActivity().getApplicationContext();
		android.net.wifi.WifiManager wifiManager = (android.net.wifi.WifiManager) appContext
				.getSystemService(Context.WIFI_SERVICE);
		if (!wifiEnabled) {
			wifiManager.setWifiEnabled(false);
		}
		// Set before the attempt so that updateUi, run from broadcasts during startup, waits for a
		// hotspot address; if the call returns false it is cleared and message 40 reports the
		// error at once.
		hotspotStarted = true;

		// start hotspot
		WifiConfiguration wifiConfig = buildHotspotConfig();
		if (!NetworkUtils.setWifiApWithConfig(wifiManager, wifiConfig, true,
				false)) {
			hotspotStarted = false;
			uiHandler.sendEmptyMessage(40);
		}
	}

	/**
	 * Builds the WPA hotspot config from the saved SSID and password,
	 * generating and saving random ones when missing.
	 * 
	 * @return the hotspot config.
	 */
	private WifiConfiguration buildHotspotConfig() {
		WifiConfiguration wifiConfig = new WifiConfiguration();
		SharedPreferences prefs = getActivity().getSharedPreferences(
				AppConfig.getAppName(), AppConfig.getMode());
		SharedPreferences.Editor editor = prefs.edit();
		// Also refreshes keepMobileData and the ssid fields as a side effect; message 50 and the
		// tips click depend on these.
		keepMobileData = prefs
				.getBoolean("pref_keepMobileDataConnection", false);
		ssid = prefs.getString("ssid", null);
		ssidPassword = prefs.getString("ssid_pwd", null);
		// Each missing value is generated once and committed, so later calls reuse the same
		// network name and password.
		if (TextUtils.isEmpty(ssid)) {
			ssid = SdcUtils.generateRandomName(5, 0);
			editor.putString("ssid", ssid);
			editor.commit();
		}
		if (TextUtils.isEmpty(ssidPassword)) {
			ssidPassword = SdcUtils.generateRandomName(8, 1);
			editor.putString("ssid_pwd", ssidPassword);
			editor.commit();
		}
		wifiConfig.SSID = ssid;
		wifiConfig.preSharedKey = ssidPassword;
		// Allows both WPA and RSN with a pre-shared key, and both CCMP and TKIP for pairwise and
		// group ciphers.
		wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
		wifiConfig.allowedProtocols
				.set(WifiConfiguration.Protocol.WPA);
		wifiConfig.allowedProtocols
				.set(WifiConfiguration.Protocol.RSN);

		wifiConfig.allowedKeyManagement
				.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		wifiConfig.allowedPairwiseCiphers
				.set(WifiConfiguration.PairwiseCipher.CCMP);
		wifiConfig.allowedPairwiseCiphers
				.set(WifiConfiguration.PairwiseCipher.TKIP);
		wifiConfig.allowedGroupCiphers
				.set(WifiConfiguration.GroupCipher.CCMP);
		wifiConfig.allowedGroupCiphers
				.set(WifiConfiguration.GroupCipher.TKIP);
		// set dhcp
		boolean forceDhcp = prefs.getBoolean("pref_forceDhcp", false);
		// The forceDhcp preference goes to SdcUtils.configureHotspot, which adjusts the config
		// last, before it is returned.
		SdcUtils.configureHotspot(wifiConfig, forceDhcp);
		return wifiConfig;
	}

	private void stopFtpService() {
		Context appContext = getActivity().getApplicationContext();
		Intent intent = new Intent(appContext, FTPServerService.class);
		appContext.stopService(intent);
	}

	// Starts the service if it is not running, warning first about unmounted storage; if it is
	// already running it is stopped and started again, so a second start request restarts it.
	private void toggleFtpService() {
		Context appContext = getActivity().getApplicationContext();
		Intent ftpService = new Intent(appContext, FTPServerService.class);
		// If it's not running...
		if (!FTPServerService.isRunning()) {
			// Check if the storage has been unmounted, and if it has, warn the
			// user.
			checkStorageState();
			// And start the service.
			appContext.startService(ftpService);
		} else {
			// Otherwise restart it.
			appContext.stopService(ftpService);
			appContext.startService(ftpService);
		}
	}

	// Only warns with a centred toast; the caller starts the service whatever the storage state.
	private void checkStorageState() {
		String state = Environment.getExternalStorageState();
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			logger.i("Warning due to storage state " + state);
			Toast warning = Toast.makeText(getActivity(),
					R.string.storage_warning, Toast.LENGTH_SHORT);
			warning.setGravity(Gravity.CENTER, 0, 0);
			warning.show();
		}
	}

	// Also turns the access point off through setWifiApEnabled, whatever the value of
	// hotspotStarted.
	protected void stopA2AService() {
		Context appContext = getActivity().getApplicationContext();
		Intent serviceIntent = new Intent(appContext, A2AServerService.class);
		appContext.stopService(serviceIntent);
		android.net.wifi.WifiManager wifiManager = (android.net.wifi.WifiManager) appContext
				.getSystemService(Context.WIFI_SERVICE);
		NetworkUtils.setWifiApEnabled(wifiManager, false);
	}

	// Reads the push_ keys from the Bundle for both directions, logs finished transfers, then
	// shows or hides the progress panel. Sending uses a determinate bar out of 100. Receiving uses
	// an indeterminate bar and shows the file size instead of a percentage.
	protected void updateProgress(boolean push, Bundle data) {
		try {
			String fileName = data.getString("push_filename");
			long transfered = data.getLong("push_progress");
			long fileLength = data.getLong("push_maxLength");
			boolean done = data.getBoolean("push_complete");
			String error = data.getString("push_error");
			String speedTxt = data.getString("push_speed");
			LinearLayout progressLayout = (LinearLayout) getView()
					.findViewById(R.id.syncpc_progress_layout);
			ProgressBar progressBar = (ProgressBar) getView().findViewById(
					R.id.syncpc_progress_bar);
			// Logging comes before the early return, so completed transfers are recorded even
			// though their panel is hidden.
			recordTransfer(push, fileName, transfered, fileLength, done, error);
			// A transfer that is done, or fully counted, with no error hides the panel; with an
			// error the panel stays visible so the error can be read.
			if (done || transfered == fileLength) {
				if (error == null) {
					progressLayout.setVisibility(View.INVISIBLE);
					return;
				}
			}
			if (progressLayout.getVisibility() != View.VISIBLE) {
				progressLayout.setVisibility(View.VISIBLE);
			}
			if (push) {
				if (progressBar.isIndeterminate()) {
					progressBar.setIndeterminate(false);
					progressBar.setMax(100);
				}
			} else {
				if (!progressBar.isIndeterminate()) {
					progressBar.setIndeterminate(true);
				}
			}
			TextView fileNameTxt = (TextView) getView().findViewById(
					R.id.syncpc_progress_filename);
			TextView percentTxt = (TextView) getView().findViewById(
					R.id.syncpc_progress_percentTxt);
			TextView speedTxtView = (TextView) getView().findViewById(
					R.id.syncpc_progress_speedTxt);
			String fileNameView = push ? getResources().getString(
					R.string.sendingTxt)
					+ ": ("
					+ FileUtils.formatSizeUnit(fileLength, true)
					+ ") "
					+ fileName : getResources().getString(R.string.receivingTxt)
					+ ": " + fileName;
			fileNameTxt.setText(fileNameView);
			int percent = 100;
			if (fileLength > 0) {
				// The integer product and division run before the double multiply: 750 of 1000
				// bytes gives 750*100/1000 = 75. A zero or negative length skips the division and
				// leaves 100.
				double temp = transfered * 100 / fileLength * 1.0;
				percent = (int)temp;
			}
			if (push) {
				progressBar.setProgress(percent);
				percentTxt.setText(Integer.toString(percent) + "%");
			} else {
				percentTxt.setText(FileUtils.formatSizeUnit(fileLength, true));
			}
			speedTxtView.setText(speedTxt);
			// An error replaces the speed text and stops the indeterminate animation.
			if (error != null) {
				speedTxtView.setText(error);
				progressBar.setIndeterminate(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Maps the Wi-Fi state, then picks one display: no address (wait for a started hotspot,
	// otherwise error), the Wi-Fi address, or the hotspot address with a details link to the
	// guide. It also sets serviceRunning through updateServiceButtons and refreshes the storage
	// figures. It is called from the handler, the receiver, onStart, onResume and onClick.
	public void updateUi() {
		android.net.wifi.WifiManager wm = (android.net.wifi.WifiManager) getActivity()
				.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		switch (wm.getWifiState()) {
		case android.net.wifi.WifiManager.WIFI_STATE_DISABLED:
			wifiState = STATE_DISABLED;
			break;
		case android.net.wifi.WifiManager.WIFI_STATE_ENABLED:
			wifiState = STATE_ENABLED;
			break;
		default:
			wifiState = STATE_UNKNOWN;
			break;
		}
		logger.l(Log.DEBUG, "Updating UI", true);
		if (FTPServerService.isRunning()) {
			logger.l(Log.DEBUG, "updateUi: server is running", true);
			ConnectivityManager connManager = (ConnectivityManager) getActivity()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// A live Wi-Fi connection takes precedence over a hotspot, so the stored hotspot
			// address is cleared and only the Wi-Fi address is used.
			if (wifiState == STATE_ENABLED
					&& connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
							.isConnected()) {
				FTPServerService.setHotspotIp(null);
			}
			// When this is null and no hotspot address is known, there is nothing to show yet.
			InetAddress address = FTPServerService.getWifiIp(null);
			if (address == null && FTPServerService.getHotspotIp() == null) {
				logger.l(Log.VERBOSE, "Null address from getServerAddress()",
						true);
				// Couldn't find the IP address, tell the user that something's
				// wrong.
				if (hotspotStarted) {
					ftpAddrText.setText(R.string.waitHotspot);
					tipsText.setText(R.string.waitHotspotTips);
					// Message 40 fires after 45 seconds and reports an error only if no hotspot
					// address has arrived by then; the stopped-server branch below cancels it.
					uiHandler.sendEmptyMessageDelayed(40, 45000);
				} else {
					ftpAddrText.setText(R.string.noUrl);
					tipsText.setText(R.string.tips_error);
					updateServiceButtons(true);
				}

				// The tips view is clickable only in the hotspot display, where onClick opens the
				// guide.
				tipsText.setEnabled(false);
				tipsText.setOnClickListener(null);
			} else {
				// Show the wifi address, or the hotspot address when there is
				// no wifi address.
				tipsText.setText("");
				String addrText = "";
				if (address != null) {
					// Display url
					addrText = "ftp://" + address.getHostAddress() + ":"
							+ FTPServerService.getPort() + "/";
					SpannableString ftpStr = new SpannableString(addrText);
					ftpStr.setSpan(new ForegroundColorSpan(getResources()
							.getColor(R.color.main_txt)), 0, addrText.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					ftpStr.setSpan(new UnderlineSpan(), 0, addrText.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					ftpAddrText.setText(ftpStr);

					// Shows the connected-session count when there is at least one session;
					// otherwise shows the ready text formatted with SdcUtils.getWifiInfo.
					if (FTPServerService.isRunning()
							&& FTPServerService.getSessionCounts() > 0) {
						String connected = getResources().getString(
								R.string.connectedDevsTxt,
								FTPServerService.getSessionCounts());
						tipsText.setText(connected);
					} else {
						tipsText.setText(Html.fromHtml(getResources()
								.getString(
										R.string.tips_ready,
										SdcUtils.getWifiInfo(getActivity(), 1))));
					}
					updateServiceButtons(false);
				} else if (hotspotStarted) {
					addrText = "ftp://" + FTPServerService.getHotspotIp() + ":"
							+ FTPServerService.getPort() + "/";
					if (FTPServerService.isRunning()
							&& FTPServerService.getSessionCounts() > 0) {
						String connected = getResources().getString(
								R.string.connectedDevsTxt,
								FTPServerService.getSessionCounts());
						tipsText.setText(connected);
					} else {
						// Uses append because tipsText was cleared above: the session or ready
						// text, then a space, then a coloured and underlined details link are
						// built up in that order.
						tipsText.append(Html.fromHtml(getResources().getString(
								R.string.tips_Hotspot_ready, ssid)));
					}
					tipsText.append(" ");
					String details = getResources()
							.getString(R.string.detailsTxt);
					SpannableString spannableStr = new SpannableString(details);
					spannableStr.setSpan(new ForegroundColorSpan(
							getResources().getColor(R.color.btnSelected)), 0,
							details.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					spannableStr.setSpan(new UnderlineSpan(), 0,
							details.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					tipsText.append(spannableStr);

					SpannableString ftpStr = new SpannableString(addrText);
					ftpStr.setSpan(new ForegroundColorSpan(getResources()
							.getColor(R.color.main_txt)), 0, addrText.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					ftpStr.setSpan(new UnderlineSpan(), 0, addrText.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					ftpAddrText.setText(ftpStr);

					tipsText.setEnabled(true);
					// Clicks on the tips view go to onClick, which opens the guide with the
					// current SSID and password.
					tipsText.setOnClickListener(this);
					updateServiceButtons(false);
				} else {
					ftpAddrText.setText(R.string.noUrl);
					tipsText.setText(R.string.tips_error);
				}
				// A non-empty address restores the stop icon and the scan button without touching
				// serviceRunning; an empty one marks everything stopped.
				if (!TextUtils.isEmpty(addrText)) {
					cameraScanButton.setVisibility(View.VISIBLE);
					ImageView serviceImage = (ImageView) getView()
							.findViewById(R.id.syncpc_service_img);
					serviceImage.setImageResource(R.drawable.syncpc_stop);
				} else {
					updateServiceButtons(true);
				}
			}
		} else {
			tipsText.setText(R.string.tips_welcome);
			tipsText.setEnabled(false);
			tipsText.setOnClickListener(null);
			// A stopped server waits for no hotspot address (message 40 would report an error).
			uiHandler.removeMessages(40);
			logger.l(Log.DEBUG, "updateUi: server is not running", true);
			// Server is stopped.
			ftpAddrText.setText("");
			updateServiceButtons(true);
		}
		// Update storage info.
		updateSdInfo();
	}

	// Get the current state of the wifi and update the UI.
	BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			String action = intent.getAction();
			// Both Wi-Fi state and tether broadcasts end in updateUi, but only tether broadcasts
			// change the stored hotspot address.
			if (action != null && getActivity() != null) {
				// Tethering state has changed
				if (action
						.equals("android.net.conn.TETHER_STATE_CHANGED")) {
					try {
						List<String> interfaces = intent
							    .getStringArrayListExtra("availableArray");
						List<String> actives = intent
							    .getStringArrayListExtra("activeArray");
						// With neither interface list present the hotspot address is cleared.
						// Otherwise the first active interface is preferred over the first
						// available one, and wlan0 is used when both lists are empty.
						if (interfaces == null && actives == null) {
							FTPServerService.setHotspotIp(null);
						} else {
							String targetIface = "wlan0";
							if (interfaces != null && interfaces.size() > 0) {
								targetIface = interfaces.get(0);
							}
							if (actives != null && actives.size() > 0) {
								targetIface = actives.get(0);
							}
							String addr = NetworkUtils.getIpAddress(targetIface);
							if (addr != null && Pattern.matches("^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$", addr.trim())) {
								FTPServerService.setHotspotIp(NetworkUtils
									.getIpAddress(targetIface));
							} else {
								FTPServerService.setHotspotIp(null);
							}
							// Launch the apDataCable guide if needed.
							// In this case, the hotspot has started.
							if (FTPServerService.getHotspotIp() != null && !guideLaunched) {
								uiHandler.sendEmptyMessage(50);
								guideLaunched = true;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				updateUi();
			}
		}
	};

	// Keeps the mobile data setting in sync with the preferences.
	private SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs,
				String key) {
			// Other keys are ignored. The listener is registered in onActivityCreated and removed
			// in onDestroy.
			if (key.equals("pref_keepMobileDataConnection"))
				keepMobileData = prefs.getBoolean(
						"pref_keepMobileDataConnection", false);
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	// Runs once the view exists: it finds the views, reads the mobile data preference, turns the
	// access point off unless the A2A service is running, registers the preference listener, wires
	// the buttons and opens the transfer log database.
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View v = this.getView();
		Activity activity = getActivity();
		SharedPreferences settings = activity.getSharedPreferences(
				AppConfig.getAppName(), AppConfig.getMode());

		// Set views
		ftpAddrText = (TextView) v.findViewById(R.id.FTPAddr);
		tipsText = (TextView) v.findViewById(R.id.appTips);
		// Comes from the activity's action bar layout, not from this fragment's view.
		moreButton = (RippleView) getActivity().findViewById(
				R.id.sdc_main_ab_more);

		// Whether to keep mobile data on while the hotspot runs
		keepMobileData = settings.getBoolean(
				"pref_keepMobileDataConnection", false);

		// On API 8 and above, turn off the hotspot unless the A2A service is
		// running
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			if (!A2AServerService.isRunning()) {
				android.net.wifi.WifiManager wifiManager = (android.net.wifi.WifiManager) activity
						.getApplicationContext().getSystemService(
								Context.WIFI_SERVICE);
				NetworkUtils.setWifiApEnabled(wifiManager, false);
			}
		}
		settings.registerOnSharedPreferenceChangeListener(prefChangeListener);

		// Do stuff with the buttons
		initButtons(v);
		syncManager = new SyncDatabase(getActivity());
		// Stays open until onDestroy closes it, so recordTransfer can write at any point in
		// between.
		syncManager.open();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Taking part in the options menu makes onPrepareOptionsMenu run, which is where the
		// action bar buttons are rewired.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.softdatacable, container,
				false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters the handler, closes the log database and removes the preference listener
		// added in onActivityCreated.
		UiUpdater.unregisterClient(uiHandler);
		if (syncManager != null) {
			syncManager.close();
		}
		// Stop listening for preference changes
		getActivity().getSharedPreferences(AppConfig.getAppName(), AppConfig.getMode())
				.unregisterOnSharedPreferenceChangeListener(prefChangeListener);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stop listening for UI changes
		UiUpdater.unregisterClient(uiHandler);
		logger.l(Log.DEBUG, "Unregistered for wifi updates");
		// Removes the receiver registered in onResume, so each register is paired with one
		// unregister.
		getActivity().unregisterReceiver(wifiStateReceiver);
	}

	@Override
	public void onPrepareOptionsMenu(android.view.Menu menu) {
		// Reconfigures the shared action bar buttons in the activity: search and invite are
		// hidden, while more, log and cloud are shown and routed to this fragment's onClick.
		super.onPrepareOptionsMenu(menu);
		if (getActivity() != null) {
			RippleView searchBtn = (RippleView) getActivity().findViewById(
					R.id.sdc_main_ab_search);
			RippleView inviteBtn = (RippleView) getActivity().findViewById(
					R.id.sdc_main_ab_invite);
			RippleView moreBtn = (RippleView) getActivity().findViewById(
					R.id.sdc_main_ab_more);
			RippleView logBtn = (RippleView) getActivity().findViewById(
					R.id.sdc_main_ab_log);
			RippleView cloudBtn = (RippleView) getActivity().findViewById(
					R.id.sdc_main_ab_cloud);
			// The search button loses its click listener while it is hidden.
			searchBtn.setOnClickListener(null);
			moreBtn.setOnClickListener(this);
			logBtn.setOnClickListener(this);
			cloudBtn.setOnClickListener(this);
			if (searchBtn.getVisibility() != View.GONE) {
				searchBtn.setVisibility(View.GONE);
			}
			if (inviteBtn.getVisibility() != View.GONE) {
				inviteBtn.setVisibility(View.GONE);
			}
			if (moreBtn.getVisibility() != View.VISIBLE) {
				moreBtn.setVisibility(View.VISIBLE);
			}
			if (logBtn.getVisibility() != View.VISIBLE) {
				logBtn.setVisibility(View.VISIBLE);
			}
			if (cloudBtn.getVisibility() != View.VISIBLE) {
				cloudBtn.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onResume() {
		// Registers for UiUpdater messages, forces one refresh, then listens for Wi-Fi state and
		// tether changes until onPause.
		super.onResume();
		// Start listening for UI updates
		UiUpdater.registerClient(uiHandler);
		// Cause one forced update
		updateUi();
		logger.l(Log.DEBUG, "Registered for wifi updates");
		IntentFilter filter = new IntentFilter();
		filter.addAction(android.net.wifi.WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction("android.net.conn.TETHER_STATE_CHANGED");
		getActivity().registerReceiver(wifiStateReceiver, filter);
	}

	@Override
	public void onStart() {
		// Also registers the handler and refreshes, so the screen is current before onResume runs.
		super.onStart();
		// Start listening for UI updates
		UiUpdater.registerClient(uiHandler);
		// Cause one forced update
		updateUi();
		logger.l(Log.DEBUG, "Registered for wifi updates");
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onClick(View v) {
		if (v == tipsText) {
			Intent intent = new Intent();
			intent.setClass(getActivity().getApplicationContext(),
					ApDataCableGuide.class);
			intent.putExtra("adc_guide_ssid", ssid);
			intent.putExtra("adc_guide_password", ssidPassword);
			startActivity(intent);
		} else if (v == moreButton) {
			PopupMenu popupMenu = new PopupMenu(getActivity(), moreButton);
			Menu menu = popupMenu.getMenu();
			getActivity().getMenuInflater().inflate(
					R.menu.popupmenu_startpc, menu);
			try {
				// Uses reflection to find the popup's private mPopup helper and call
				// setForceShowIcon(true) so that menu items show their icons; if the field or
				// method is missing, the exception is printed and the menu still opens.
				Field[] fields = popupMenu.getClass().getDeclaredFields();
				for (Field field : fields) {
					if ("mPopup".equals(field.getName())) {
						field.setAccessible(true);
						Object menuPopupHelper = field.get(popupMenu);
						Class<?> classPopupHelper = Class
								.forName(menuPopupHelper.getClass().getName());
						Method setForceIcons = classPopupHelper.getMethod(
								"setForceShowIcon", new Class[] { Boolean.TYPE });
						setForceIcons.invoke(menuPopupHelper, true);
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			popupMenu
					.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							int id = item.getItemId();
							if (id == R.id.popupAbSyncPcConnect) {
								// The scanner opens only once the service is marked running;
								// otherwise a long toast asks the user to start it first.
								if (serviceRunning) {
									Intent in = new Intent();
									in.setClass(getActivity(),
											CaptureActivity.class);
									in.putExtra("capture_ftpaddr", ftpAddrText
											.getText().toString());
									startActivity(in);
								} else {
									Toast.makeText(getActivity(),
											R.string.startPcServiceFirst,
											Toast.LENGTH_LONG).show();
								}
							}
							return false;
						}
					});
			popupMenu.show();
		} else if (v == getActivity().findViewById(
				R.id.sdc_main_ab_log)) {
			// The log and cloud buttons are matched by looking them up again in the activity,
			// because only moreButton is kept in a field.
			Intent intent = new Intent();
			intent.setClass(getActivity(), SdcSyncLogView.class);
			startActivity(intent);
		} else if (v == getActivity().findViewById(
				R.id.sdc_main_ab_cloud)) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), AutoSyncView.class);
			startActivity(intent);
		}
		// Runs for every click, including clicks that no branch handled.
		updateUi();
	}
}
