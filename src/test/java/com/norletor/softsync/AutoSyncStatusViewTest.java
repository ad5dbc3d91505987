package com.norletor.softsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norletor.ftpservice.FTPServerService;
import com.valsadex.softdatacable.R;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Run now (SyncTask2 against the phone's own FTP server) with live progress, stop, and the stored log. */
@RunWith(RobolectricTestRunner.class)
public class AutoSyncStatusViewTest {
	private File sdcard;
	private int port;
	private ServiceController<FTPServerService> ftp;

	@Before
	public void setUp() throws Exception {
		sdcard = SyncRig.phone();
		port = SyncRig.freePort();
		ftp = SyncRig.ftpServer(port);
	}

	@After
	public void tearDown() {
		SyncRig.stop(ftp);
	}

	/** The task list's row menu entry `item` on the newest task: the status screen it opens. */
	private static AutoSyncStatusView fromList(int item) {
		AutoSyncView list = Robolectric.buildActivity(AutoSyncView.class).setup().get();
		((ListView) list.findViewById(R.id.autoTaskList)).performItemClick(null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		Intent open = SyncRig.started(list, AutoSyncStatusView.class);
		return Robolectric.buildActivity(AutoSyncStatusView.class, open).setup().get();
	}

	/** Waits for the run's thread to end (it stores the result last). */
	private static void waitDone(AutoSyncStatusView v) throws Exception {
		final SyncTask2 thread = ReflectionHelpers.getField(v, "syncThread");
		SyncRig.waitFor("run ends", new Callable<Boolean>() {
			public Boolean call() {
				return !thread.isAlive();
			}
		});
		ShadowLooper.idleMainLooper();
	}

	private static String text(AutoSyncStatusView v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void runNowUploadsFoldersWithLiveProgressAndTheLogKeepsTheRun() throws Exception {
		File dcim = new File(sdcard, "DCIM");
		SyncRig.file(dcim, "a.jpg", 300000);
		SyncRig.file(new File(dcim, "trip"), "b.jpg", 10);
		int id = SyncRig.task("photos", 0, port, dcim + "@!@", 0, 1, 0);

		AutoSyncStatusView run = fromList(0);
		waitDone(run);
		File remote = new File(sdcard, SyncRig.DEVICE_FOLDER + "/DCIM");
		assertEquals(300000, new File(remote, "a.jpg").length());
		assertEquals(10, new File(remote, "trip/b.jpg").length());
		assertEquals(1, SyncRig.stored(id).getResult());
		assertEquals(0, SyncRig.errorCode(id));

		String log = text(run, R.id.syncStatusLogTxt);
		assertTrue(log, log.contains(run.getString(R.string.autoSyncLogUploadingFile) + " a.jpg"));
		assertTrue(log, log.trim().endsWith(run.getString(R.string.autoSyncLogSyncLocalComplete)));
		assertEquals("100%", text(run, R.id.syncStatus_progress_percentTxt));
		assertEquals(100, ((ProgressBar) run.findViewById(R.id.syncStatus_progress_bar)).getProgress());
		assertTrue(text(run, R.id.syncStatusTitle).startsWith(run.getString(R.string.syncingFileTxt) + " "));
		assertEquals(View.GONE, run.findViewById(R.id.syncStatusProgressLayout).getVisibility());
		ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS); // its 500 ms poll
		assertEquals(View.INVISIBLE, run.findViewById(R.id.help_progressbar).getVisibility());

		// The log screen replays the stored lines of the run.
		AutoSyncStatusView logView = fromList(3);
		assertEquals(log, text(logView, R.id.syncStatusLogTxt));
		assertEquals(View.VISIBLE, logView.findViewById(R.id.syncStatusLogError).getVisibility());
		assertEquals("", text(logView, R.id.syncStatusLogError));
	}

	@Test
	public void stopEndsTheRunBeforeTheNextFileAndIsStoredAsAborted() throws Exception {
		File dcim = new File(sdcard, "DCIM");
		SyncRig.file(dcim, "a.jpg", 1000);
		// The run's control connection goes through a gate, so the test holds the run before it starts uploading.
		ServerSocket gate = new ServerSocket();
		gate.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
		int id = SyncRig.task("photos", 0, gate.getLocalPort(), dcim + "@!@", 0, 1, 0);

		final AutoSyncStatusView run = fromList(0);
		final SyncTask2 thread = ReflectionHelpers.getField(run, "syncThread");
		synchronized (thread) {
			SyncRig.relay(gate, port);
			// The run waits on its abort check before the first file.
			SyncRig.waitFor("run reaches the upload loop", new Callable<Boolean>() {
				public Boolean call() {
					StackTraceElement[] s = thread.getStackTrace();
					return thread.getState() == Thread.State.BLOCKED && s.length > 0
							&& s[0].getMethodName().equals("isAborted");
				}
			});
			shadowOf(run).clickMenuItem(1);
		}
		waitDone(run);
		gate.close();
		assertEquals(2, SyncRig.stored(id).getResult());
		assertEquals(12, SyncRig.errorCode(id));
		assertTrue(text(run, R.id.syncStatusLogTxt).contains(run.getString(R.string.autoSyncUserAbort)));
		assertEquals("Error code: 12", text(run, R.id.syncStatusLogError));
		assertFalse(new File(sdcard, SyncRig.DEVICE_FOLDER + "/DCIM/a.jpg").exists());
		assertTrue(new File(sdcard, SyncRig.DEVICE_FOLDER + "/DCIM").isDirectory());
	}
}
