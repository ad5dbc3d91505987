package com.norletor.softsync;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.norletor.ftpservice.FTPServerService;
import com.valsadex.testing.AppHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Test rig of the softsync tests: the phone on Wi-Fi at 127.0.0.1, its storage in a folder, its own FTP server as the sync peer. */
final class SyncRig {
	static final String IMEI = "350000000000008";
	/** The folder SyncTask2 makes on the server: Build.MODEL + "_" + device id. */
	static final String DEVICE_FOLDER = "robolectric_" + IMEI;

	private SyncRig() {
	}

	/**
	 * Wi-Fi up (and the active network); the external storage root is the volume of the app's external
	 * files dir, as on a device. Returns that root.
	 */
	static File phone() throws Exception {
		AppHost.phone("127.0.0.1", IMEI);
		Application app = RuntimeEnvironment.getApplication();
		network(ConnectivityManager.TYPE_WIFI, true);
		String files = app.getExternalFilesDir(null).getAbsolutePath();
		File root = new File(files.substring(0, files.indexOf("/Android/data/")));
		ShadowEnvironment.setExternalStorageDirectory(root.toPath());
		return root;
	}

	/** The active network as the system reports it. */
	static void network(int type, boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0,
				true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	static int freePort() throws IOException {
		ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int port = probe.getLocalPort();
		probe.close();
		return port;
	}

	/** The phone's own FTP server (root: external storage) on 127.0.0.1:port, user pc / secret. */
	static ServiceController<FTPServerService> ftpServer(int port) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("SoftDataCable", Context.MODE_PRIVATE).edit().putInt("pref_defaultPort", port)
				.putBoolean("SecurityOnPref", true).putString("UserNamePref", "pc")
				.putString("PasswordPref", "secret").commit();
		ServiceController<FTPServerService> c = Robolectric
				.buildService(FTPServerService.class, new Intent(app, FTPServerService.class)).create()
				.startCommand(0, 1);
		final int p = port;
		waitFor("FTP server listens", new Callable<Boolean>() {
			public Boolean call() {
				Socket s = new Socket();
				try {
					s.connect(new InetSocketAddress("127.0.0.1", p), 500);
					s.close();
					return true;
				} catch (IOException e) {
					return false;
				}
			}
		});
		return c;
	}

	/** Forwards the next connection made to gate to 127.0.0.1:port (an FTP control connection; data goes direct). */
	static void relay(ServerSocket gate, int port) throws IOException {
		Socket a = gate.accept();
		Socket b = new Socket("127.0.0.1", port);
		pump(a, b);
		pump(b, a);
	}

	private static void pump(final Socket from, final Socket to) {
		Thread t = new Thread("relay") {
			@Override
			public void run() {
				try {
					InputStream in = from.getInputStream();
					OutputStream out = to.getOutputStream();
					byte[] buf = new byte[4096];
					int n;
					while ((n = in.read(buf)) > 0) {
						out.write(buf, 0, n);
						out.flush();
					}
				} catch (IOException e) {
				}
				try {
					from.close();
					to.close();
				} catch (IOException e) {
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	static void stop(ServiceController<FTPServerService> c) {
		if (c != null && FTPServerService.isRunning()) {
			c.destroy();
		}
	}

	/** Runs the main looper until the condition holds (real threads run meanwhile), at most 20 s. */
	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out: " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	static File file(File dir, String name, int size) throws IOException {
		dir.mkdirs();
		File f = new File(dir, name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[size]);
		out.close();
		return f;
	}

	/** The activity this one started last, of the given class. */
	static Intent started(Activity from, Class<?> cls) {
		Intent next;
		while ((next = shadowOf(from).getNextStartedActivity()) != null) {
			if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) {
				return next;
			}
		}
		throw new AssertionError("no " + cls.getSimpleName() + " started");
	}

	/** Stores a task as the form saves it (schedule, wifi, mobile, delete as given). */
	static int task(String name, int mode, int port, String folders, int schedule, int wifi, int mobile) {
		SyncDatabase db = new SyncDatabase(RuntimeEnvironment.getApplication()).open();
		db.insertTask(new SyncTask(name, mode, "127.0.0.1", port, "pc", "secret", folders, schedule, wifi, mobile, 1,
				0, 0, "", 0, 0));
		int id = db.getTasks().get(0).getId();
		db.close();
		return id;
	}

	/** The stored error code (_PROGRESS) of a task. */
	static int errorCode(int id) {
		android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
				RuntimeEnvironment.getApplication().getDatabasePath("sdc.db").getPath(), null, 0);
		android.database.Cursor c = db.rawQuery("SELECT _PROGRESS FROM sdc_tasks WHERE _TASKID=?", new String[] { "" + id });
		c.moveToFirst();
		int code = c.getInt(0);
		c.close();
		db.close();
		return code;
	}

	static SyncTask stored(int id) {
		SyncDatabase db = new SyncDatabase(RuntimeEnvironment.getApplication()).open();
		SyncTask t = db.getTask(id);
		db.close();
		return t;
	}
}
