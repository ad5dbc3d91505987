package com.norletor.softdatacable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.IWifiManager;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norletor.anyness.SdcSyncLogView;
import com.norletor.anyness.TransferRecord;
import com.norletor.filemanager.filedialog.util.FileUtils;
import com.norletor.apdatacable.ApDataCableGuide;
import com.norletor.ftpservice.FTPServerService;
import com.norletor.ftpservice.UiUpdater;
import com.norletor.widgets.MessageDialog;
import com.valsadex.sdc.ui.SdcMainUi;
import com.valsadex.softdatacable.R;
import com.valsadex.testing.AppHost;
import com.valsadex.zxing.activity.CaptureActivity;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import vendorserver.VendorServer;

/** The Computer tab (tab 1 of the main screen) running the phone's FTP server for a PC on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SyncPcFragmentTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private VendorServer server;
	private Application app;
	private int port;
	private ServiceController<FTPServerService> ftp;

	/** A system whose WifiManager still has the hidden access-point switch the app calls (before API 26). */
	public static class ApWifiManager extends WifiManager {
		public WifiConfiguration ap;
		public boolean apOn;

		public ApWifiManager(Context context) {
			super(context, (IWifiManager) Proxy.newProxyInstance(IWifiManager.class.getClassLoader(),
					new Class<?>[] { IWifiManager.class }, new InvocationHandler() {
						@Override
						public Object invoke(Object proxy, Method m, Object[] args) {
							Class<?> r = m.getReturnType();
							return r == boolean.class ? (Object) Boolean.FALSE : r == int.class ? (Object) 0
									: r == long.class ? (Object) 0L : null;
						}
					}), Looper.getMainLooper());
		}

		public boolean setWifiApEnabled(WifiConfiguration config, boolean enabled) {
			ap = config;
			apOn = enabled;
			return true;
		}
	}

	@Before
	public void setUp() throws Exception {
		// Main screens that earlier test classes left open still sit in UiUpdater's static list.
		Field clients = UiUpdater.class.getDeclaredField("clients");
		clients.setAccessible(true);
		((List<?>) clients.get(null)).clear();
		AppHost.phone("127.0.0.1", "350000000000001");
		server = AppHost.server();
		app = RuntimeEnvironment.getApplication();
		File root = tmp.newFolder("sdcard");
		ShadowEnvironment.setExternalStorageDirectory(root.toPath());
		FileOutputStream out = new FileOutputStream(new File(root, "hello.txt"));
		out.write(new byte[3000]);
		out.close();
		ShadowStatFs.registerStats(root, 1000000, 500000, 400000);
		ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		port = probe.getLocalPort();
		probe.close();
		app.getSharedPreferences("SoftDataCable", Context.MODE_PRIVATE).edit().putInt("pref_defaultPort", port).commit();
	}

	@After
	public void tearDown() {
		// The tab leaves the static UiUpdater list, so it hears nothing of the next test.
		mainController.pause().stop().destroy();
		if (ftp != null && FTPServerService.isRunning()) {
			ftp.destroy();
		}
		FTPServerService.setHotspotIp(null);
		server.stop();
	}

	private void wifiConnected(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(connected ? wifi : null);
	}

	/** Launcher -> main screen (as SdcMainUiTest.launch), then the Computer tab. */
	private SdcMainUi main;
	private ActivityController<SdcMainUi> mainController;

	private SyncPcFragment openPcTab() {
		mainController = AppHost.mainScreen();
		main = mainController.get();
		ShadowLooper.idleMainLooper();
		main.findViewById(R.id.id_indicator_two).performClick();
		ShadowLooper.idleMainLooper();
		ViewPager pager = (ViewPager) main.findViewById(R.id.id_viewpager);
		SyncPcFragment tab = (SyncPcFragment) pager.getAdapter().instantiateItem(pager, 1);
		assertEquals(main.getString(R.string.tips_welcome), text(tab, R.id.appTips));
		return tab;
	}

	private static String text(SyncPcFragment tab, int id) {
		return ((TextView) tab.getView().findViewById(id)).getText().toString();
	}

	/** Toolbar "more", then the popup's connect item, as tapped. */
	private void connectFromMenu() {
		main.findViewById(R.id.sdc_main_ab_more).performClick();
		ShadowLooper.idleMainLooper();
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		View items = popup.getContentView();
		while (!(items instanceof ListView)) {
			items = ((ViewGroup) items).getChildAt(0);
		}
		shadowOf((ListView) items).performItemClick(0);
		ShadowLooper.idleMainLooper();
	}

	/** The system runs the service the tab started, until it listens. */
	private void runStartedService(SyncPcFragment tab) throws Exception {
		ShadowLooper.idleMainLooper();
		String before = text(tab, R.id.FTPAddr);
		Intent started;
		do {
			started = shadowOf(app).getNextStartedService();
		} while (!FTPServerService.class.getName().equals(started.getComponent().getClassName()));
		ftp = Robolectric.buildService(FTPServerService.class, started).create().startCommand(0, 1);
		// Until the service's thread reports to the tab.
		long deadline = System.currentTimeMillis() + 5000;
		while (text(tab, R.id.FTPAddr).equals(before) && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
	}

	/** Confirms the stop dialog; the system then stops the service the tab asked to stop. */
	private void confirmStop(SyncPcFragment tab) {
		tab.getView().findViewById(R.id.syncpc_service_action).performClick();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(main.getString(R.string.stopServiceContent), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(FTPServerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		ftp.destroy();
		ShadowLooper.idleMainLooper();
		assertEquals(main.getString(R.string.tips_welcome), text(tab, R.id.appTips));
		assertEquals("", text(tab, R.id.FTPAddr));
	}

	@Test
	public void startShowsAddressTransferIsLoggedAndStopClears() throws Exception {
		wifiConnected(true);
		SyncPcFragment tab = openPcTab();
		// Connecting a PC from the toolbar menu needs the server first.
		connectFromMenu();
		assertEquals(main.getString(R.string.startPcServiceFirst), ShadowToast.getTextOfLatestToast());
		tab.getView().findViewById(R.id.syncpc_service_action).performClick();
		runStartedService(tab);
		String addr = "ftp://127.0.0.1:" + port + "/";
		assertEquals(addr, text(tab, R.id.FTPAddr));
		assertTrue(text(tab, R.id.appTips).contains("loopback"));
		assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.syncpc_camera_scan).getVisibility());

		String ready = text(tab, R.id.appTips);
		// 1,000,000 blocks of 4 KB: past the int range.
		assertEquals("Total: 3.8 GB    Free: 1.5 GB", text(tab, R.id.sdInfo));

		// Tapping the address opens it in the browser.
		tab.getView().findViewById(R.id.syncpc_ftpaddr_ripple).performClick();
		assertEquals("googlechrome://navigate?url=" + addr, shadowOf(main).getNextStartedActivity().getDataString());

		// A PC connects (the tips count it) and downloads a file: the tab logs the finished transfer once.
		FTPClient pc = new FTPClient();
		pc.connect("127.0.0.1", port);
		assertTrue(pc.login("anonymous", "pc@"));
		String one = main.getString(R.string.connectedDevsTxt, 1);
		long until = System.currentTimeMillis() + 5000;
		while (!text(tab, R.id.appTips).equals(one) && System.currentTimeMillis() < until) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(one, text(tab, R.id.appTips));
		pc.enterLocalPassiveMode();
		pc.setFileType(FTP.BINARY_FILE_TYPE);
		assertTrue(pc.retrieveFile("hello.txt", new ByteArrayOutputStream()));
		// An upload from the PC shows while it runs, with the size so far (its length is known only at its end).
		View row = tab.getView().findViewById(R.id.syncpc_progress_layout);
		String upPath = new File(Environment.getExternalStorageDirectory(), "up.bin").getAbsolutePath();
		OutputStream up = pc.storeFileStream("up.bin");
		up.write(new byte[1000]);
		up.flush();
		assertTrue(AppHost.idleUntil(5000, () -> row.getVisibility() == View.VISIBLE));
		assertEquals(main.getString(R.string.receivingTxt) + ": " + upPath, text(tab, R.id.syncpc_progress_filename));
		assertEquals(FileUtils.formatSizeUnit(1000, true), text(tab, R.id.syncpc_progress_percentTxt));
		up.write(new byte[500]);
		up.close();
		assertTrue(pc.completePendingCommand());
		pc.logout();
		pc.disconnect();
		List<TransferRecord> logs = new ArrayList<TransferRecord>();
		long deadline = System.currentTimeMillis() + 5000;
		while (logs.size() < 2 && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
			logs = tab.syncManager.getSyncLogs(-1);
		}
		assertEquals(2, logs.size());
		int s = logs.get(0).getStatus() == 1 ? 0 : 1; // 1: sent
		TransferRecord sent = logs.get(s);
		assertEquals(new File(Environment.getExternalStorageDirectory(), "hello.txt").getAbsolutePath(), sent.getName());
		assertEquals(3000, sent.getStartTime()); // the size column
		assertEquals(1, sent.getStatus());
		assertNull(sent.getPath());
		assertEquals("350000000000001_desktop", sent.getSessionId()); // the Phone tab's desktop contact
		assertEquals(upPath, logs.get(1 - s).getName());
		assertEquals(1500, logs.get(1 - s).getStartTime());
		assertEquals(3000, app.getSharedPreferences("SoftDataCable", 0).getLong("sync_sent", 0));
		assertEquals(1500, app.getSharedPreferences("SoftDataCable", 0).getLong("sync_received", 0));
		assertEquals(View.INVISIBLE, row.getVisibility());
		// The PC has left: the service drops its session and the tips say ready again.
		until = System.currentTimeMillis() + 5000;
		while (!text(tab, R.id.appTips).equals(ready) && System.currentTimeMillis() < until) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(ready, text(tab, R.id.appTips));

		// The toolbar's log button opens the sync log, where each logged file opens in a viewer.
		main.findViewById(R.id.sdc_main_ab_log).performClick();
		Intent openLog = shadowOf(main).getNextStartedActivity();
		assertEquals(SdcSyncLogView.class.getName(), openLog.getComponent().getClassName());
		SdcSyncLogView log = Robolectric.buildActivity(SdcSyncLogView.class, openLog).setup().get();
		ListView list = (ListView) log.findViewById(R.id.synclog_view_list);
		assertEquals(2, list.getAdapter().getCount());
		for (int i = 0; i < 2; i++) {
			list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			AppHost.clickPopupItem(R.id.popupOpenLogFile);
			((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
			String file = ((TransferRecord) list.getAdapter().getItem(i)).getName();
			assertEquals(Uri.fromFile(new File(file)), shadowOf(log).getNextStartedActivityForResult().intent.getData());
		}

		// Connect a PC by QR code: the camera button and the menu open the scanner with the shown address.
		tab.getView().findViewById(R.id.syncpc_camera_scan).performClick();
		Intent scan = shadowOf(main).getNextStartedActivity();
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
		assertEquals(addr, scan.getStringExtra("capture_ftpaddr"));
		connectFromMenu();
		assertEquals(addr, shadowOf(main).getNextStartedActivity().getStringExtra("capture_ftpaddr"));

		confirmStop(tab);
		assertEquals(View.GONE, tab.getView().findViewById(R.id.syncpc_camera_scan).getVisibility());
	}

	@Test
	public void progressViewsFollowSendingReceivingAndErrors() throws Exception {
		wifiConnected(true);
		SyncPcFragment tab = openPcTab();
		View row = tab.getView().findViewById(R.id.syncpc_progress_layout);
		ProgressBar bar = (ProgressBar) tab.getView().findViewById(R.id.syncpc_progress_bar);

		UiUpdater.updateProgress(true, "a.bin", 1536, 4096, false, null, "1 KB/s");
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, row.getVisibility());
		assertFalse(bar.isIndeterminate());
		assertEquals(37, bar.getProgress());
		assertEquals("37%", text(tab, R.id.syncpc_progress_percentTxt));
		assertTrue(text(tab, R.id.syncpc_progress_filename).startsWith(main.getString(R.string.sendingTxt)));
		assertEquals("1 KB/s", text(tab, R.id.syncpc_progress_speedTxt));

		UiUpdater.updateProgress(false, "b.bin", 10, 2048, false, null, "2 KB/s");
		ShadowLooper.idleMainLooper();
		assertTrue(bar.isIndeterminate());
		assertEquals(main.getString(R.string.receivingTxt) + ": b.bin", text(tab, R.id.syncpc_progress_filename));

		// A failed transfer stays shown with its error, and is logged once like any finished one.
		UiUpdater.updateProgress(false, "b.bin", 10, 2048, true, "broken pipe", null);
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, row.getVisibility());
		assertEquals("broken pipe", text(tab, R.id.syncpc_progress_speedTxt));
		UiUpdater.updateProgress(true, "a.bin", 4096, 4096, true, null, null);
		ShadowLooper.idleMainLooper();
		assertEquals(View.INVISIBLE, row.getVisibility());
		List<TransferRecord> logs = tab.syncManager.getSyncLogs(-1);
		assertEquals(2, logs.size());
		int failed = logs.get(0).getName().equals("b.bin") ? 0 : 1;
		assertEquals("broken pipe", logs.get(failed).getPath());
		assertEquals(0, logs.get(failed).getStatus());
		assertEquals(2048, app.getSharedPreferences("SoftDataCable", 0).getLong("sync_received", 0));
	}

	@Test
	public void withoutWifiTheHotspotIsOfferedAndItsGuideShown() throws Exception {
		ApWifiManager wifi = new ApWifiManager(app);
		shadowOf(app).setSystemService(Context.WIFI_SERVICE, wifi);
		wifi.setWifiEnabled(false);
		wifiConnected(false);
		SyncPcFragment tab = openPcTab();

		// Settings is the other answer.
		tab.getView().findViewById(R.id.syncpc_service_action).performClick();
		AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(main.getString(R.string.enableHotspotContent), shadowOf(offer).getMessage().toString());
		offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
		runStartedService(tab);
		assertEquals(main.getString(R.string.tips_error), text(tab, R.id.appTips));

		tab.getView().findViewById(R.id.syncpc_service_action).performClick();
		// Mobile data is on: the app cannot switch it off on this API level and asks the user after 3 s.
		shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE)).setDataState(TelephonyManager.DATA_CONNECTED);
		offer = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(ask instanceof MessageDialog && ask.isShowing());
		assertTrue(((TextView) ask.findViewById(R.id.message)).getText().toString().startsWith(main.getString(R.string.mobileOnContents)));
		ask.dismiss();
		SharedPreferences prefs = app.getSharedPreferences("SoftDataCable", Context.MODE_PRIVATE);
		String ssid = prefs.getString("ssid", null);
		String pwd = prefs.getString("ssid_pwd", null);
		assertTrue(wifi.apOn);
		assertEquals(ssid, wifi.ap.SSID);
		assertEquals(pwd, wifi.ap.preSharedKey);
		assertTrue(ssid, ssid.matches("sdc-[a-z]{5}"));
		assertTrue(pwd, pwd.matches("[a-z]{8}"));
		assertTrue(wifi.ap.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
		// The restarted service reports; the hotspot has no address yet.
		ftp.destroy();
		runStartedService(tab);
		assertEquals(main.getString(R.string.waitHotspot), text(tab, R.id.FTPAddr));

		// The system reports tethering on a loopback-only interface: not a hotspot address.
		Intent tether = new Intent("android.net.conn.TETHER_STATE_CHANGED");
		ArrayList<String> active = new ArrayList<String>();
		active.add("lo");
		tether.putStringArrayListExtra("activeArray", active);
		app.sendBroadcast(tether);
		ShadowLooper.idleMainLooper();
		assertNull(FTPServerService.getHotspotIp());

		// The host has no AP interface to read, so its address is given as the receiver would store it.
		FTPServerService.setHotspotIp("127.0.0.1");
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		ShadowLooper.idleMainLooper();
		assertEquals("ftp://127.0.0.1:" + port + "/", text(tab, R.id.FTPAddr));
		assertTrue(text(tab, R.id.appTips).contains(ssid));
		tab.getView().findViewById(R.id.appTips).performClick();
		Intent guide = shadowOf(main).getNextStartedActivity();
		assertEquals(ApDataCableGuide.class.getName(), guide.getComponent().getClassName());
		ApDataCableGuide shown = Robolectric.buildActivity(ApDataCableGuide.class, guide).setup().get();
		assertTrue(((TextView) shown.findViewById(R.id.guide_ssid)).getText().toString().endsWith(" " + ssid));
		assertTrue(((TextView) shown.findViewById(R.id.guide_password)).getText().toString().endsWith(" " + pwd));
		// Stop switches the access point off and forgets its address; the end of the 45 s wait
		// for an address does not then report an error.
		confirmStop(tab);
		assertFalse(wifi.apOn);
		assertNull(FTPServerService.getHotspotIp());
		shadowOf(Looper.getMainLooper()).idleFor(46, TimeUnit.SECONDS);
		assertEquals(main.getString(R.string.tips_welcome), text(tab, R.id.appTips));
		assertEquals("", text(tab, R.id.FTPAddr));
	}
}
