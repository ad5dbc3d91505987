package com.norletor.softsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.norletor.ftpservice.FTPServerService;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** The hourly scheduled run: the receiver's alarm starts AutoSyncTaskService, which runs the due tasks. */
@RunWith(RobolectricTestRunner.class)
public class AutoSyncTaskServiceTest {
	private File sdcard;
	private int port;
	private ServiceController<FTPServerService> ftp;
	private Application app;

	@Before
	public void setUp() throws Exception {
		sdcard = SyncRig.phone();
		app = RuntimeEnvironment.getApplication();
		port = SyncRig.freePort();
		ftp = SyncRig.ftpServer(port);
	}

	@After
	public void tearDown() {
		SyncRig.stop(ftp);
	}

	/** The connectivity broadcast sets the alarm; firing it starts the service it names. */
	private AutoSyncTaskService fireAlarm() throws Exception {
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		Intent start = shadowOf(SdcBcReceiverTest.hourlyAlarm().operation).getSavedIntent();
		final AutoSyncTaskService service = Robolectric.buildService(AutoSyncTaskService.class, start).create().get();
		SyncRig.waitFor("service stops itself", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(service).isStoppedBySelf();
			}
		});
		return service;
	}

	private void last(int id, int result, long time) {
		SyncDatabase db = new SyncDatabase(app).open();
		db.updateTaskResult(id, result, time, "1");
		db.close();
	}

	private long lastTime(int id) {
		SyncDatabase db = new SyncDatabase(app).open();
		for (SyncTask t : db.getTasks()) {
			if (t.getId() == id) {
				db.close();
				return t.getLastSyncTime();
			}
		}
		throw new AssertionError();
	}

	@Test
	public void hourlyRunSyncsTheDueTasksOnly() throws Exception {
		File dcim = new File(sdcard, "DCIM");
		SyncRig.file(dcim, "a.jpg", 2000);
		long hour = 3600 * 1000L, now = System.currentTimeMillis();
		int fresh = SyncRig.task("never synced", 0, port, dcim + "@!@", 0, 1, 0);
		int okToday = SyncRig.task("synced an hour ago", 0, port, dcim + "@!@", 0, 1, 0);
		last(okToday, 1, now - hour);
		int failedToday = SyncRig.task("failed an hour ago", 0, port, dcim + "@!@", 0, 1, 0);
		last(failedToday, 2, now - hour);
		int weekly = SyncRig.task("weekly, 8 days ago", 0, port, dcim + "@!@", 2, 1, 0);
		last(weekly, 1, now - 8 * 24 * hour);
		int weeklyRecent = SyncRig.task("weekly, 6 days ago", 0, port, dcim + "@!@", 2, 1, 0);
		last(weeklyRecent, 1, now - 6 * 24 * hour);
		int manual = SyncRig.task("manual", 0, port, dcim + "@!@", 5, 1, 0);

		fireAlarm();
		assertEquals(2000, new File(sdcard, SyncRig.DEVICE_FOLDER + "/DCIM/a.jpg").length());
		for (int due : new int[] { fresh, failedToday, weekly }) {
			assertEquals(1, SyncRig.stored(due).getResult());
			assertTrue(lastTime(due) >= now);
		}
		assertEquals(now - hour, lastTime(okToday));
		assertEquals(now - 6 * 24 * hour, lastTime(weeklyRecent));
		assertEquals(0, SyncRig.stored(manual).getResult());

		// Without a network the service stops at once and runs nothing.
		SyncRig.network(ConnectivityManager.TYPE_WIFI, false);
		AutoSyncTaskService offline = Robolectric.buildService(AutoSyncTaskService.class).create().get();
		assertTrue(shadowOf(offline).isStoppedBySelf());
		assertEquals(0, SyncRig.stored(manual).getResult());
	}
}
