package com.norletor.softsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.net.ConnectivityManager;

import com.norletor.ftpservice.FTPServerService;
import com.valsadex.softdatacable.R;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The rules one sync run (SyncTask2, as the scheduler starts it) follows: what it uploads, skips, refuses. */
@RunWith(RobolectricTestRunner.class)
public class SyncTask2Test {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File sdcard;
	private File dcim;
	private Application app;
	private ServiceController<FTPServerService> ftp;

	@Before
	public void setUp() throws Exception {
		sdcard = SyncRig.phone();
		app = RuntimeEnvironment.getApplication();
		dcim = new File(sdcard, "DCIM");
	}

	@After
	public void tearDown() {
		SyncRig.stop(ftp);
		System.clearProperty("sdc.live.drive");
	}

	/** Runs the task to its end; returns its log. */
	private String run(int id) throws Exception {
		final SyncTask2 run = new SyncTask2(app, null, id, false);
		run.start();
		SyncRig.waitFor("run ends", new Callable<Boolean>() {
			public Boolean call() {
				return !run.isAlive();
			}
		});
		SyncDatabase db = new SyncDatabase(app).open();
		Cursor c = db.getTaskLogs(id);
		StringBuilder log = new StringBuilder();
		do {
			log.append(c.getString(c.getColumnIndex("_RESULT"))).append('\n');
		} while (c.moveToNext());
		c.close();
		db.close();
		return log.toString();
	}

	private int task(int mode, int port, String user, String password, int wifi, int mobile, int delete) {
		SyncDatabase db = new SyncDatabase(app).open();
		db.insertTask(new SyncTask("t", mode, "127.0.0.1", port, user, password, dcim + "@!@", 0, wifi, mobile, 1,
				delete, 0, "", 0, 0));
		int id = db.getTasks().get(0).getId();
		db.close();
		return id;
	}

	@Test
	public void ftpRunSkipsWhatTheServerHasRefusesWrongNetworksAndLogins() throws Exception {
		int port = SyncRig.freePort();
		ftp = SyncRig.ftpServer(port);
		SyncRig.file(dcim, "a.jpg", 100);
		SyncRig.file(dcim, "b.jpg", 200);
		File remote = new File(sdcard, SyncRig.DEVICE_FOLDER + "/DCIM");
		int id = task(0, port, "pc", "secret", 1, 0, 0);
		run(id);
		assertEquals(200, new File(remote, "b.jpg").length());

		// Same name and size counts as synced; a changed file goes up again.
		SyncRig.file(dcim, "b.jpg", 250);
		String log = run(id);
		assertTrue(log, log.contains(app.getString(R.string.autoSyncLogSkipFile) + " a.jpg"));
		assertTrue(log, log.contains(app.getString(R.string.autoSyncLogUploadingFile) + " b.jpg"));
		assertEquals(250, new File(remote, "b.jpg").length());
		assertEquals(1, SyncRig.stored(id).getResult());

		// Delete after sync: the local files go once on the server.
		int move = task(0, port, "pc", "secret", 1, 0, 1);
		run(move);
		assertFalse(new File(dcim, "a.jpg").exists());
		assertEquals(250, new File(remote, "b.jpg").length());

		int badLogin = task(0, port, "pc", "nope", 1, 0, 0);
		log = run(badLogin);
		assertTrue(log, log.contains(app.getString(R.string.autoSyncLogConnectFailre)));
		assertEquals(2, SyncRig.stored(badLogin).getResult());
		assertEquals(8, SyncRig.errorCode(badLogin));

		// On mobile data only tasks that allow it run; with no network none does.
		SyncRig.network(ConnectivityManager.TYPE_MOBILE, true);
		log = run(id);
		assertTrue(log, log.contains(app.getString(R.string.autoSyncNetworkMismatch)));
		assertEquals(10, SyncRig.errorCode(id));
		int mobile = task(0, port, "pc", "secret", 0, 1, 0);
		run(mobile);
		assertEquals(1, SyncRig.stored(mobile).getResult());
		SyncRig.network(ConnectivityManager.TYPE_WIFI, false);
		run(id);
		assertEquals(11, SyncRig.errorCode(id));
		assertEquals(2, SyncRig.stored(id).getResult());
	}

	@Test
	public void driveRunMirrorsTheFolderPathAndSkipsDotFiles() throws Exception {
		File drive = tmp.newFolder("drive");
		System.setProperty("sdc.live.drive", drive.getPath());
		SyncRig.file(dcim, "a.jpg", 1000);
		SyncRig.file(dcim, ".thumb", 10);
		SyncRig.file(new File(dcim, "trip"), "b.jpg", 20);
		int id = task(10, -1, null, null, 1, 0, 0);
		run(id);
		File mirror = new File(drive, SyncRig.DEVICE_FOLDER + dcim.getPath());
		assertEquals(1000, new File(mirror, "a.jpg").length());
		assertEquals(20, new File(mirror, "trip/b.jpg").length());
		assertFalse(new File(mirror, ".thumb").exists());
		assertEquals(1, SyncRig.stored(id).getResult());
		String log = run(id);
		assertTrue(log, log.contains(app.getString(R.string.autoSyncLogSkipFile) + " a.jpg"));
		assertTrue(log, log.trim().endsWith(app.getString(R.string.autoSyncLogSyncLocalComplete)));
	}

	@Test
	public void driveRunDeletingAfterSyncKeepsTheFilesTheDriveFailedToStore() throws Exception {
		File drive = tmp.newFolder("drive");
		System.setProperty("sdc.live.drive", drive.getPath());
		SyncRig.file(dcim, "a.jpg", 100);
		SyncRig.file(new File(dcim, "trip"), "b.jpg", 20);
		// The drive can't write either upload: a folder stands where its part file goes.
		File mirror = new File(drive, SyncRig.DEVICE_FOLDER + dcim.getPath());
		assertTrue(new File(mirror, "a.jpg.uploading").mkdirs());
		assertTrue(new File(mirror, "trip/b.jpg.uploading").mkdirs());
		String log = run(task(10, -1, null, null, 1, 0, 1));
		assertTrue(log, log.contains(app.getString(R.string.msUploadFailure, "")));
		assertTrue(new File(dcim, "a.jpg").exists());
		assertTrue(new File(dcim, "trip/b.jpg").exists());
	}
}
