package com.norletor.ftpservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.norletor.softdatacable.AppConfig;
import com.norletor.softdatacable.GlobalState;
import com.norletor.widgets.PrefCustomBox;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

/**
 * The phone's FTP server for a PC client or browser (the "Computer" tab). Started and stopped by
 * explicit Intents; all state the screens show is read through the static getters, and every
 * change is announced through UiUpdater.
 */
public class FTPServerService extends Service implements Runnable {

	private static final int MAX_SESSIONS = 10;
	private static final int ACCEPT_WAIT_MS = 1000;

	protected static Thread serverThread = null;
	protected static MyLog staticLog = new MyLog(FTPServerService.class.getName());
	protected static Context appContext = null;
	private static int port = AppConfig.defaultPort;
	private static String hotspotIp = null;
	private static final List<SessionThread> sessionThreads = new ArrayList<SessionThread>();

	protected MyLog log = new MyLog(getClass().getName());
	protected volatile boolean shouldExit = false;
	protected ServerSocket listenSocket;
	private WifiManager.WifiLock wifiLock = null;
	private PowerManager.WakeLock wakeLock = null;

	private File rootDir;
	private String username;
	private String password;
	private boolean anonymous;
	private boolean mediaScan;
	private boolean keepAwake;

	public static boolean isRunning() {
		return serverThread != null;
	}

	public static int getPort() {
		return port;
	}

	public static InetAddress getWifiIp() {
		return getWifiIp(null);
	}

	/**
	 * The Wi-Fi client address while Wi-Fi is on and connected, else null. A null context means
	 * the application context the service stored.
	 */
	public static InetAddress getWifiIp(Context ctx) {
		if (ctx == null) {
			ctx = appContext != null ? appContext : GlobalState.getAppContext();
		}
		if (ctx == null) {
			return null;
		}
		WifiManager wifiManager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null || !wifiManager.isWifiEnabled()) {
			return null;
		}
		WifiInfo info = wifiManager.getConnectionInfo();
		if (info == null || info.getIpAddress() == 0) {
			return null;
		}
		return Util.intToInet(info.getIpAddress());
	}

	public static String getHotspotIp() {
		return hotspotIp;
	}

	public static void setHotspotIp(String ip) {
		hotspotIp = ip;
	}

	public static int getSessionCounts() {
		int count = 0;
		synchronized (sessionThreads) {
			for (SessionThread st : sessionThreads) {
				if (st.isAlive()) {
					count++;
				}
			}
		}
		return count;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
		GlobalState.setAppContext(appContext);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		shouldExit = false;
		if (serverThread != null) {
			log.l(Log.INFO, "Server already running");
			return START_NOT_STICKY;
		}
		loadSettings();
		serverThread = new Thread(this, "FTPServerService");
		serverThread.start();
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		log.l(Log.INFO, "onDestroy() stopping server");
		shouldExit = true;
		closeListenSocket();
		Thread t = serverThread;
		if (t != null) {
			t.interrupt();
			try {
				t.join(5000);
			} catch (InterruptedException e) {
			}
			if (t.isAlive()) {
				log.l(Log.WARN, "Server thread failed to exit");
			}
		}
		serverThread = null;
		terminateAllSessions();
		releaseLocks();
		UiUpdater.updateClients();
		super.onDestroy();
	}

	/**
	 * Reads the "SoftDataCable" preferences: port (<= 1024, e.g. the 0 an empty port field
	 * saves, means 8888), FTP login (anonymous when security is off), root and media scan.
	 */
	private void loadSettings() {
		SharedPreferences prefs = getSharedPreferences(AppConfig.getAppName(), AppConfig.getMode());
		int p;
		try {
			p = prefs.getInt("pref_defaultPort", AppConfig.defaultPort);
		} catch (ClassCastException e) {
			p = AppConfig.defaultPort;
		}
		port = p > 1024 && p <= 65535 ? p : AppConfig.defaultPort;

		anonymous = !prefs.getBoolean(PrefCustomBox.securityOnPrefKey, false);
		username = prefs.getString(PrefCustomBox.userNamePrefKey, "");
		password = prefs.getString(PrefCustomBox.passwordPrefKey, "");

		boolean rootAccess = prefs.getBoolean("pref_enableRootAccess", false) || AppConfig.isRootAccess();
		rootDir = rootAccess ? new File("/") : Environment.getExternalStorageDirectory();
		mediaScan = prefs.getBoolean("prefs_enableMediaScan", true);
		keepAwake = prefs.getBoolean("pref_keepPhoneAwake", false);
	}

	@Override
	public void run() {
		try {
			// Where Wi-Fi reports a loopback address (a host run) only that address listens.
			InetAddress wifiIp = getWifiIp(this);
			InetSocketAddress bindAddress = wifiIp != null && wifiIp.isLoopbackAddress()
					? new InetSocketAddress(wifiIp, port) : new InetSocketAddress(port);
			listenSocket = new ServerSocket();
			listenSocket.setReuseAddress(true);
			listenSocket.bind(bindAddress);
			listenSocket.setSoTimeout(ACCEPT_WAIT_MS);
		} catch (IOException e) {
			log.l(Log.ERROR, "Cannot listen on port " + port + ": " + e);
			closeListenSocket();
			serverThread = null;
			UiUpdater.updateClients();
			stopSelf();
			return;
		}
		acquireLocks();
		log.l(Log.INFO, "FTP server listening on port " + port + ", root " + rootDir);
		UiUpdater.updateClients();

		while (!shouldExit) {
			try {
				Socket socket = listenSocket.accept();
				cleanupFinishedSessions();
				if (getSessionCounts() >= MAX_SESSIONS) {
					log.l(Log.INFO, "Too many sessions, refusing " + socket.getInetAddress());
					socket.close();
					continue;
				}
				SessionThread session = new SessionThread(socket, new NormalDataSocketFactory(),
						SessionThread.Source.LOCAL);
				session.setFtpConfig(rootDir, username, password, anonymous, getApplicationContext(), mediaScan);
				synchronized (sessionThreads) {
					sessionThreads.add(session);
				}
				session.start();
				UiUpdater.updateClients();
			} catch (SocketTimeoutException e) {
				cleanupFinishedSessions();
			} catch (IOException e) {
				if (!shouldExit) {
					log.l(Log.WARN, "Accept failed: " + e);
					Util.sleepIgnoreInterupt(ACCEPT_WAIT_MS);
				}
			}
		}
		closeListenSocket();
		log.l(Log.INFO, "Server thread exiting");
	}

	/** Drops ended sessions; the screens hear of it when any went. */
	private void cleanupFinishedSessions() {
		boolean changed = false;
		synchronized (sessionThreads) {
			for (int i = sessionThreads.size() - 1; i >= 0; i--) {
				SessionThread st = sessionThreads.get(i);
				if (!st.isAlive()) {
					st.closeDataSocket();
					st.closeSocket();
					sessionThreads.remove(i);
					changed = true;
				}
			}
		}
		if (changed) {
			UiUpdater.updateClients();
		}
	}

	private void terminateAllSessions() {
		List<SessionThread> copy;
		synchronized (sessionThreads) {
			copy = new ArrayList<SessionThread>(sessionThreads);
			sessionThreads.clear();
		}
		for (SessionThread st : copy) {
			st.closeDataSocket();
			st.closeSocket();
		}
		for (SessionThread st : copy) {
			try {
				st.join(2000);
			} catch (InterruptedException e) {
			}
		}
	}

	private void closeListenSocket() {
		ServerSocket s = listenSocket;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	private void acquireLocks() {
		try {
			WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (wifiManager != null && wifiLock == null) {
				wifiLock = wifiManager.createWifiLock("SDC FTP");
				wifiLock.setReferenceCounted(false);
				wifiLock.acquire();
			}
			if (keepAwake && wakeLock == null) {
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SDC:FTP");
				wakeLock.setReferenceCounted(false);
				wakeLock.acquire();
			}
		} catch (Exception e) {
			log.l(Log.WARN, "Locks not taken: " + e);
		}
	}

	private void releaseLocks() {
		if (wifiLock != null) {
			wifiLock.release();
			wifiLock = null;
		}
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}
}
