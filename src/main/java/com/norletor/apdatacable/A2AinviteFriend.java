/*
 * Shares a local folder over HTTP on port 8080 and shows the link, the network name and a QR code
 * so that a nearby device can download from it. onCreate registers a tethering receiver and posts
 * message 0, and the handler then calls startSharing. startSharing prepares the folder, starts
 * copying the installed package file into it, and then takes one of two paths. If the device
 * already has a Wi-Fi, A2A or FTP address, it starts WebServer at once; otherwise it turns Wi-Fi
 * off, starts an open hotspot, and arms a 15-second timer. The tether broadcast then supplies the
 * address and starts the server, while the timer's message 1 reports failure. onDestroy undoes the
 * server, timer, hotspot and Wi-Fi change.
 */
package com.norletor.apdatacable;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valsadex.softdatacable.R;
import com.valsadex.util.DesCipher;
import com.valsadex.util.SdcUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.norletor.ftpservice.FTPServerService;
import com.norletor.softdatacable.AppConfig;
import com.norletor.widgets.MessageDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class A2AinviteFriend extends ActionBarActivity implements View.OnClickListener {
	/**
	 * Network name shown to the user, either loaded or generated by startHotspot, or copied from
	 * an existing connection in startSharing.
	 */
	private String ssid;

	private WifiManager wifiManager;

	private TextView ssidText;
	private TextView addressText;

	/**
	 * True only when disableWifi switched client Wi-Fi off, so onDestroy knows to switch it back
	 * on.
	 */
	private boolean wifiDisabledByApp;
	
	/**
	 * Set only after startHotspot succeeds; it gates the tether receiver and the hotspot shutdown
	 * in onDestroy.
	 */
	private boolean hotspotStarted = false;

	/**
	 * Non-null means sharing is live: it stops a second server being started, and it makes back
	 * and up navigation ask for confirmation first.
	 */
	private WebServer httpServer;
	private File shareDir;
	private String hotspotIp;

	/**
	 * Static, so the field is shared by every instance; each path that cancels it also nulls it so
	 * later checks see no pending timeout.
	 */
	private static Timer timeoutTimer;

	@SuppressLint("HandlerLeak")
	public Handler uiHandler = new Handler() {
		@SuppressWarnings("deprecation")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				startSharing();
				break;
			case 1:
				// The timer has already fired here, but cancel and purge end its thread and clear
				// the static reference.
				if (timeoutTimer != null) {
					timeoutTimer.cancel();
					timeoutTimer.purge();
					timeoutTimer = null;
				}

				ssidText.setText(R.string.inviteServiceFail);
				ssidText.setTextColor(getResources().getColor(R.color.red));
				addressText.setText(R.string.inviteFailTips);
				// Drops any further queued timeout messages so the failure text is applied once.
				removeMessages(msg.what);
				break;
			default:
				break;
			}
		};
	};

	class TimeoutTask extends TimerTask {
		@Override
		public void run() {
			// Runs on the timer's thread, so it posts to uiHandler rather than touching views
			// directly.
			uiHandler.sendEmptyMessage(1);
		}
	};

	// Starts the web server once the hotspot interface has an address.
	public BroadcastReceiver tetherReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// The hotspotStarted check ignores tethering changes when this activity did not
				// start a hotspot itself, for example when reusing an existing connection.
				if (intent.getAction().equals(
						"android.net.conn.TETHER_STATE_CHANGED")
						&& hotspotStarted) {
					ArrayList<String> available = intent
							.getStringArrayListExtra("availableArray");
					ArrayList<String> active = intent
							.getStringArrayListExtra("activeArray");
					if (available == null && active == null)
						return;

					// The first active interface is preferred, then the first available one, then
					// "wlan0". For example, available [wlan0] and active [] looks up wlan0's
					// address.
					String hotspotInterface = "wlan0";
					if (available != null && available.size() > 0) {
						hotspotInterface = available.get(0);
					}

					String hotspotAddress = NetworkUtils.getIpAddress(
							(active != null && active.size() > 0) ? active
									.get(0) : hotspotInterface);
					// A null address means the interface is not up yet, so the next broadcast is
					// awaited while the timer runs; the null-server check keeps repeated
					// broadcasts from starting a second server.
					if (hotspotAddress != null && httpServer == null) {
						// Cancelling the timeout here stops a late message 1 from overwriting the
						// success display with the failure text.
						if (timeoutTimer != null) {
							timeoutTimer.cancel();
							timeoutTimer.purge();
							timeoutTimer = null;
						}

						hotspotIp = hotspotAddress;
						try {
							httpServer = new WebServer(hotspotIp, 8080, shareDir);
						} catch (IOException e) {
							e.printStackTrace();
							ssidText.setText(R.string.inviteServiceFail);
							ssidText.setTextColor(getResources().getColor(
									R.color.red));
							addressText.setText(R.string.inviteFailTips);
							return;
						}

						ssidText.setText(ssid);
						ssidText.setTextColor(getResources().getColor(
								R.color.blue));
						final String url = "http://" + hotspotIp + ":8080";
						SpannableString spanString = new SpannableString(url);
						spanString.setSpan(new UnderlineSpan(), 0,
								url.length(), 0);
						addressText.setText(spanString);
						LinearLayout linkLayout = (LinearLayout) findViewById(R.id.invite_url_layout);
						linkLayout.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Any failure to open a browser for the link is silently ignored.
								try {
									Intent i = new Intent(Intent.ACTION_VIEW,
											Uri.parse(url));
									startActivity(i);
								} catch (Exception e) {

								}

							}
						});

						showQrCode(url);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private void showQrCode(String url) {
		// The QR side is clamped to at least 256 px; a dimension of 200 px becomes 256. The size
		// travels as a string because the task takes String parameters.
		int qr_size = getResources()
				.getDimensionPixelOffset(R.dimen.sendme_qrcode_size);
		if (qr_size < 256) {
			qr_size = 256;
		}

		new QrCodeTask().execute(url, "" + qr_size);

		final TextView connectText = (TextView) findViewById(R.id.sendme_connectTxt);
		connectText.setText(getResources().getString(R.string.sendme_connect_txt,
				url));
		final TextView stepOne = (TextView) findViewById(R.id.invite_step_one_txt);
		stepOne.setText(getResources().getString(R.string.sendme_step_1, ssid));
	}

	private boolean startHotspot(WifiManager wifiManager) {
		// Open network: KeyMgmt NONE means joining devices need no password.
		WifiConfiguration netConfig = new WifiConfiguration();
		netConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
		netConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		netConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
		netConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

		SharedPreferences dmfileSettings = this.getSharedPreferences(
				"DMfileManager",
				Context.MODE_PRIVATE);
		// The SSID is stored under "dp_ssid", so it is generated once and the same name is reused
		// on later launches.
		ssid = dmfileSettings.getString("dp_ssid",
				null);
		if (ssid == null) {
			ssid = SdcUtils.generateRandomName(11, 100);

			SharedPreferences.Editor ed = dmfileSettings.edit();
			ed.putString("dp_ssid", ssid);
			ed.commit();
		}
		netConfig.SSID = ssid;

		return NetworkUtils.setWifiApWithConfig(wifiManager, netConfig, true,
				false);
	}

	private void disableWifi(WifiManager wifiManager) {
		// Any running hotspot is turned off first, then client Wi-Fi if it is on or turning on,
		// and that change is recorded.
		NetworkUtils.setWifiApEnabled(wifiManager, false);

		if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED
				|| wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING) {
			wifiDisabledByApp = true;
			wifiManager.setWifiEnabled(false);
		}
	}

	@SuppressWarnings("deprecation")
	private void showLegacyStopDialog(String title_change) {
		try {
			MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(this);
			builder.setTitle(getResources().getString(R.string.stopServiceTitle));
			builder.setMessage(title_change);
			builder.setPositiveButton(R.string.yesTxt,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							A2AinviteFriend.this.finish();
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
			e.printStackTrace();
		}
	}
	
	private void exportApk(){
		String DMDir = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ "/softdatacable/";
		
		// The copy target is the same folder that startSharing serves.
		File file = new File(DMDir, "softdatacable.apk");
		
		try {
			ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(
					getPackageName(), 0);
			
			long filelength = new File(applicationInfo.sourceDir).length();
			
			// Copies only when the file is missing or its size differs from the installed package
			// file; the copy runs on its own thread, so sharing continues while it is written.
			if (!file.exists() || (file.exists() && file.length() != filelength)) {
				FileCopyThread copyThread = new FileCopyThread(this,
						applicationInfo.sourceDir, DMDir);
				copyThread.start();
			}
			
		} catch (final PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	
	@SuppressLint("NewApi")
	private void showStopDialog(String title_change) {
		// Below Ice Cream Sandwich the custom MessageDialog is used; in both versions Yes finishes
		// the activity and Cancel only closes the dialog.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			showLegacyStopDialog(title_change);
		} else {
			try {
				AlertDialog.Builder builder = SdcUtils
						.createDialogBuilder(A2AinviteFriend.this);
				builder.setTitle(R.string.stopServiceTitle);

				builder.setMessage(title_change);

				builder.setPositiveButton(R.string.yesTxt,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								A2AinviteFriend.this.finish();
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
				e.printStackTrace();
			}
		}
	}

	protected void startSharing() {
		// Only one server per activity; an already running server makes this a no-op.
		if (httpServer == null) {
			shareDir = new File(Environment
					.getExternalStorageDirectory()
					.getAbsolutePath()
					+ "/softdatacable/");
			if (!shareDir.exists()) {
				shareDir.mkdirs();
			}

			// An empty .nomedia file keeps Android's media scanner from indexing the shared
			// folder.
			File nomedia = new File(shareDir, ".nomedia");
			if (!nomedia.exists()) {
				try {
					nomedia.createNewFile();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
			
			// Started before the server so the package copy is on its way when clients first
			// connect.
			exportApk();

			String connectInfo = SdcUtils
					.getWifiInfo(
							this,
							0);
			// Existing addresses are tried in order: client Wi-Fi, where index 0 is used as the
			// address and 1 as the name, then a running A2A service, then a running FTP service
			// with a hotspot address.
			if (connectInfo != null || (A2AServerService.isRunning()&&A2AServerService.getSsid()!=null) ||
					(FTPServerService.isRunning()&&FTPServerService.getHotspotIp()!=null)) {
				// Reuse an already running connection instead of starting a hotspot
				if (SdcUtils.getWifiInfo(this, 0) != null) {
					ssid = SdcUtils
							.getWifiInfo(
									this,
									1);
					hotspotIp= SdcUtils
							.getWifiInfo(
									this,
									0);
				}else if(A2AServerService.isRunning()&&A2AServerService.getSsid()!=null){
					ssid = A2AServerService.getSsid();
					hotspotIp = A2AServerService.getHostIp();
				}else if(FTPServerService.isRunning()
						&&FTPServerService.getHotspotIp()!=null){
					// The FTP branch reads the name from the app's preferences under "ssid",
					// falling back to an empty string.
					ssid = getSharedPreferences(AppConfig.getAppName(),AppConfig.getMode()).getString("ssid", "");
					hotspotIp = FTPServerService.getHotspotIp();
				}
				try {
					if (httpServer != null) {
						httpServer.stop();
						httpServer = null;
					}
					httpServer = new WebServer(hotspotIp, 8080, shareDir);
				} catch (IOException e) {
					e.printStackTrace();
					ssidText.setText(R.string.inviteServiceFail);
					ssidText.setTextColor(getResources().getColor(
							R.color.red_5));
					addressText.setText(R.string.inviteFailTips);
					return;
				}

				ssidText.setText(ssid);

				final String url = "http://" + hotspotIp + ":8080";
				SpannableString spanString = new SpannableString(url);
				spanString.setSpan(new UnderlineSpan(), 0, url.length(), 0);
				addressText.setText(spanString);
				LinearLayout linkLayout = (LinearLayout) findViewById(R.id.invite_url_layout);
				linkLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							Intent i = new Intent(Intent.ACTION_VIEW,
									Uri.parse(url));
							startActivity(i);
						} catch (Exception e) {

						}

					}
				});

				showQrCode(url);
			} else {
				// Below Froyo no hotspot is attempted and failure is shown directly.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
					ssidText.setText(R.string.inviteServiceFail);
					ssidText.setTextColor(getResources().getColor(R.color.red_5));
					addressText.setText(R.string.inviteFailTips);
				} else {
					disableWifi(wifiManager);

					// The timer is armed before the hotspot request: 1500 × 10 = 15000 ms for the
					// tether broadcast to deliver an address, otherwise message 1 shows failure.
					timeoutTimer = new Timer();
					timeoutTimer.schedule(new TimeoutTask(), 1500 * 10);

					if (!startHotspot(wifiManager)) {
						ssidText.setText(R.string.inviteServiceFail);
						ssidText.setTextColor(getResources().getColor(R.color.red_5));
						addressText.setText(R.string.inviteFailTips);
					} else {
						// From here the tether receiver accepts broadcasts and finishes setup.
						hotspotStarted = true;
						ssidText.setText(R.string.inviteServiceWait);
						addressText.setText(R.string.inviteServiceTxt);
					}
				}
			}
		}
	}

	private class QrCodeTask extends AsyncTask<String, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... params) {
			return generateQrCode(params);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			showQrImage(result);
		}

		protected Bitmap generateQrCode(String... params) {
			Bitmap bitmap = null;
			QRCodeWriter writer = new QRCodeWriter();
			try {
				String encode = params[0];
				DesCipher desCrypt = new DesCipher();
				// The URL is DES-encrypted to hex before encoding, so the QR holds cipher text
				// rather than the plain link, and a scanner needs the matching decryption to read
				// it.
				encode = desCrypt.encryptToHex(encode);
				int size = Integer.parseInt(params[1]);
				// The size is used for both width and height, so the code is square.
				BitMatrix matrix = writer.encode(encode,
						BarcodeFormat.QR_CODE, size, size);

				bitmap = SdcUtils.matrixToBitmap(matrix);
			} catch (Exception e) {
				e.printStackTrace();
			} 
			return bitmap;
		}

		protected void showQrImage(Bitmap bitmap) {
			if (bitmap != null) {
				ImageView imgView = (ImageView) findViewById(R.id.sendme_qr_img);
				imgView.setImageBitmap(bitmap);
				imgView.setVisibility(View.VISIBLE);

				Animation flipAnim = AnimationUtils.loadAnimation(
						A2AinviteFriend.this, R.anim.help_action);
				imgView.startAnimation(flipAnim);
			}
		}
	}

	@Override
	public void onClick(View v) {

	}

	/** Called when the activity is first created. */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a2ainvite);
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){  
            getWindow().setStatusBarColor(getResources().getColor(R.color.appPrimaryColorDark));
        }
		
		android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar) findViewById(R.id.sendme_toolbar);
		setSupportActionBar(toolbar);
		// make home button in actionbar can click.
		getSupportActionBar().setTitle(getResources().getString(R.string.drawerShareTxt));
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		ssidText = (TextView) findViewById(R.id.invite_ssid);
		addressText = (TextView) findViewById(R.id.invite_address);
		
		wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		IntentFilter tetherFilter = new IntentFilter();
		tetherFilter.addAction("android.net.conn.TETHER_STATE_CHANGED");

		// The receiver is registered before the start message is posted, so no tethering broadcast
		// after startHotspot is missed.
		registerReceiver(tetherReceiver, tetherFilter);

		// The 300 ms delay lets the layout appear before startSharing runs.
		uiHandler.sendEmptyMessageDelayed(0, 300);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Removes a pending start message so startSharing cannot run after destruction.
		uiHandler.removeMessages(0);

		if (httpServer != null) {
			httpServer.stop();
			httpServer = null;
		}
		
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			timeoutTimer.purge();
			timeoutTimer = null;
		}

		unregisterReceiver(tetherReceiver);
		
		// The hotspot is switched off only if this activity started it.
		if (hotspotStarted) {
			NetworkUtils.setWifiApEnabled(wifiManager, false);
		}

		if (wifiDisabledByApp) {
			// Client Wi-Fi is restored only if this activity turned it off and it is not already
			// on or turning on.
			if (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED
					&& wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLING) {
				wifiManager.setWifiEnabled(true);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// While sharing is live, Back asks for confirmation and consumes the key; otherwise it
			// falls through to the default case.
			if (httpServer != null) {
				showStopDialog(getResources().getString(R.string.shareQuit));
				ret = true;
				break;
			} 
			// nothing is being shared: fall through to the default handling
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}

		return ret;
	}

	@Override
	public boolean onSupportNavigateUp() {
		// Always returns true; with a live server, finishing waits for the dialog's Yes.
		if (httpServer != null) {
			showStopDialog(getResources().getString(R.string.shareQuit));
		} else {
			finish();
		}
		return true;
	}
}
