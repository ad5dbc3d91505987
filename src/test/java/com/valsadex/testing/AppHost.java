package com.valsadex.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.Callable;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.valsadex.sdc.ui.SdcMainUi;
import com.valsadex.sdc.ui.SdcSplashActivity;
import com.valsadex.upload.FeedAgent;
import com.valsadex.util.DeviceUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import vendorserver.VendorServer;

/** What the system and the network give the app under Robolectric: Wi-Fi on 127.0.0.1, the vendor server on loopback. */
public final class AppHost {
	private AppHost() {
	}

	/** A phone with its ids, and Wi-Fi connected with the given loopback address, so every address the app derives stays in 127.0.0.0/8. */
	public static void phone(String ip, String imei) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a" + imei);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		ShadowWifiInfo shadow = shadowOf(info);
		shadow.setInetAddress(InetAddress.getByName(ip));
		shadow.setSSID("\"loopback\"");
		shadow.setBSSID("02:00:00:00:00:01");
		shadowOf(wifi).setConnectionInfo(info);
	}

	/** Starts the program as Android does: the launcher activity, and the main screen it opens. */
	public static ActivityController<SdcMainUi> mainScreen() {
		SdcSplashActivity splash = Robolectric.buildActivity(SdcSplashActivity.class).setup().get();
		return Robolectric.buildActivity(SdcMainUi.class, shadowOf(splash).getNextStartedActivity()).setup();
	}

	/** Starts the vendor server replacement on 127.0.0.1 and points the app at it. */
	public static VendorServer server() throws Exception {
		VendorServer server = VendorServer.start(0);
		System.setProperty("sdc.server.url", server.baseUrl());
		return server;
	}

	/**
	 * The upload agent and the image loader are process singletons that Robolectric keeps from test to
	 * test: start them afresh on this test's application, as SdcBaseApplication does when the process starts.
	 */
	public static void freshSingletons() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Field agent = FeedAgent.class.getDeclaredField("_instance");
		agent.setAccessible(true);
		agent.set(null, null);
		android.content.SharedPreferences pref = app.getSharedPreferences(com.norletor.softdatacable.GlobalConfig.getAppName(),
				com.norletor.softdatacable.GlobalConfig.getMode());
		FeedAgent.getInstance().init(app, pref.getString("pref_sdc_token", "InitialUser"));
		FeedAgent.getInstance().setDebugMode(pref.getInt("pref_sdc_https", -1));
		ImageLoader.getInstance().destroy();
		DeviceUtils.initImageLoader(app);
	}

	/** Runs the main looper (where Volley and the image loader deliver) until done, for at most ms; false if it never was. */
	public static boolean idleUntil(long ms, Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (done.call()) return true;
			if (System.currentTimeMillis() > end) return false;
			Thread.sleep(20);
		}
	}

	/** Wi-Fi as the connected active network (what ConnectivityManager reports on a phone on Wi-Fi). */
	public static void wifiActive() {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
						true, NetworkInfo.State.CONNECTED));
	}

	/**
	 * What the system does for the app's last startService of this class: onStartCommand on the instance
	 * already bound (one instance per service, as on a device), else on a new one.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Service> T startedService(Class<T> type) throws Exception {
		Intent intent = null;
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
			if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) {
				intent = i;
			}
		}
		if (intent == null) {
			throw new AssertionError("the app started no " + type.getSimpleName());
		}
		T service = null;
		Object instr = shadowOf(androidx.test.platform.app.InstrumentationRegistry.getInstrumentation());
		Field f = org.robolectric.shadows.ShadowInstrumentation.class.getDeclaredField("realBoundServices");
		f.setAccessible(true);
		Object bound = f.get(instr);
		Field r = bound.getClass().getDeclaredField("records");
		r.setAccessible(true);
		for (Object record : ((Map<?, ?>) r.get(bound)).values()) {
			Field s = record.getClass().getDeclaredField("service");
			s.setAccessible(true);
			if (type.isInstance(s.get(record))) {
				service = (T) s.get(record);
			}
		}
		if (service == null) {
			return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
		}
		service.onStartCommand(intent, 0, 1);
		return service;
	}

	/** Taps the item with this id in the popup menu now showing (a support or framework PopupMenu's list in its window). */
	public static void clickPopupItem(int id) {
		android.view.WindowManager wm = (android.view.WindowManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.WINDOW_SERVICE);
		java.util.List<android.view.View> views = ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow
				.extract(wm)).getViews();
		for (int v = views.size() - 1; v >= 0; v--) {
			java.util.ArrayDeque<android.view.View> todo = new java.util.ArrayDeque<android.view.View>();
			todo.add(views.get(v));
			while (!todo.isEmpty()) {
				android.view.View view = todo.poll();
				if (view instanceof android.widget.ListView) {
					android.widget.ListView list = (android.widget.ListView) view;
					for (int i = 0; i < list.getAdapter().getCount(); i++) {
						Object item = list.getAdapter().getItem(i);
						if (item instanceof android.view.MenuItem && ((android.view.MenuItem) item).getItemId() == id) {
							list.performItemClick(null, i, list.getAdapter().getItemId(i));
							ShadowLooper.idleMainLooper();
							return;
						}
					}
				} else if (view instanceof android.view.ViewGroup) {
					for (int c = 0; c < ((android.view.ViewGroup) view).getChildCount(); c++) {
						todo.add(((android.view.ViewGroup) view).getChildAt(c));
					}
				}
			}
		}
		throw new AssertionError("no popup menu shows item " + id);
	}

	/** MediaStore's tables as the media provider serves them: rows by table uri, each a map of column to value. */
	public static class MediaProvider extends android.content.ContentProvider {
		static Object app;
		static final Map<String, java.util.List<Map<String, Object>>> TABLES = new java.util.HashMap<String, java.util.List<Map<String, Object>>>();

		@Override
		public boolean onCreate() {
			TABLES.clear();
			return true;
		}

		@Override
		public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
				android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection);
			java.util.List<Map<String, Object>> rows = TABLES.get(uri.toString());
			for (int r = 0; rows != null && r < rows.size(); r++) {
				Object[] values = new Object[projection.length];
				for (int c = 0; c < projection.length; c++) {
					values[c] = rows.get(r).get(projection[c]);
				}
				cursor.addRow(values);
			}
			return cursor;
		}

		/** The scan the framework asks for when an app hands a file: uri to a camera (targetSdk below 30): a row for the file. */
		@Override
		public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			android.os.Bundle out = new android.os.Bundle();
			if ("scan_file".equals(method)) {
				android.net.Uri row = android.net.Uri.parse("content://media/external/file/" + (1000 + TABLES.size()));
				Map<String, Object> values = new java.util.HashMap<String, Object>();
				values.put("_data", extras != null ? ((android.net.Uri) extras.getParcelable(Intent.EXTRA_STREAM)).getPath() : arg);
				TABLES.put(row.toString(), new java.util.ArrayList<Map<String, Object>>(java.util.Arrays.asList(values)));
				out.putParcelable(Intent.EXTRA_STREAM, row);
			}
			return out;
		}

		@Override
		public String getType(android.net.Uri uri) {
			return null;
		}

		@Override
		public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
			return null;
		}

		@Override
		public int delete(android.net.Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Puts rows in a MediaStore table (e.g. Images.Media.EXTERNAL_CONTENT_URI); columns name the values of each row. */
	public static void mediaStore(android.net.Uri table, String[] columns, Object[]... rows) {
		if (MediaProvider.app != RuntimeEnvironment.getApplication()) {
			Robolectric.setupContentProvider(MediaProvider.class, "media");
			MediaProvider.app = RuntimeEnvironment.getApplication();
		}
		java.util.List<Map<String, Object>> list = new java.util.ArrayList<Map<String, Object>>();
		for (Object[] row : rows) {
			Map<String, Object> map = new java.util.HashMap<String, Object>();
			for (int c = 0; c < columns.length; c++) {
				map.put(columns[c], row[c]);
			}
			list.add(map);
		}
		MediaProvider.TABLES.put(table.toString(), list);
	}

	/** Ends the LAN scans the app started (each otherwise runs its 61 rounds past the test). */
	public static void stopNearbyScans() throws InterruptedException {
		java.util.List<com.norletor.apdatacable.NearbyHostScanner> scans = new java.util.ArrayList<com.norletor.apdatacable.NearbyHostScanner>();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof com.norletor.apdatacable.NearbyHostScanner) {
				((com.norletor.apdatacable.NearbyHostScanner) t).setStopRequested(true);
				scans.add((com.norletor.apdatacable.NearbyHostScanner) t);
			}
		}
		for (Thread t : scans) {
			t.join(5000);
		}
	}
}
