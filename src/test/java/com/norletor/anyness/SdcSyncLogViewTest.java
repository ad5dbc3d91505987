package com.norletor.anyness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.norletor.filemanager.filedialog.util.FileUtils;
import com.norletor.softsync.SyncDatabase;
import com.valsadex.sdc.ui.SdcMainUi;
import com.valsadex.softdatacable.R;
import com.valsadex.testing.AppHost;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import vendorserver.VendorServer;

/** The sync log from the profile tab: transfers the PC tab recorded, totals, delete one, open a file, clear all. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class SdcSyncLogViewTest {
	private VendorServer server;

	@Before
	public void setUp() throws Exception {
		AppHost.phone("127.0.0.1", ProfileFragmentTest.IMEI);
		server = AppHost.server();
		AppHost.freshSingletons();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void profileTabOpensTheLogOfTransfersWithTotalsAndItsMenus() throws Exception {
		File got = new File(RuntimeEnvironment.getApplication().getCacheDir(), "got.txt");
		Files.write(got.toPath(), "hello".getBytes());
		SyncDatabase db = new SyncDatabase(RuntimeEnvironment.getApplication());
		db.open();
		// as the PC tab records finished transfers: peer <imei>_desktop, size, time, error, sent
		String pc = ProfileFragmentTest.IMEI + "_desktop";
		db.insertSyncLog(new TransferRecord(pc, got.getPath(), 5000L, 1000L, "", false));
		db.insertSyncLog(new TransferRecord(pc, "/gone/sent.jpg", 2048L, 2000L, "", true));
		db.close();

		SdcMainUi ui = ProfileFragmentTest.launch(server);
		ProfileFragmentTest.profileTab(ui).getView().findViewById(R.id.profile_sync_logs).performClick();
		Intent open = shadowOf(ui).getNextStartedActivity();
		assertEquals(SdcSyncLogView.class.getName(), open.getComponent().getClassName());
		SdcSyncLogView log = Robolectric.buildActivity(SdcSyncLogView.class, open).setup().get();
		assertEquals(FileUtils.formatSize(5000L), ((TextView) log.findViewById(R.id.synclog_received_sum)).getText().toString());
		assertEquals(FileUtils.formatSize(2048L), ((TextView) log.findViewById(R.id.synclog_sent_sum)).getText().toString());
		assertEquals(ProfileFragmentTest.ownRow().getName(), ((TextView) log.findViewById(R.id.synclog_view_username)).getText().toString());
		ListView list = (ListView) log.findViewById(R.id.synclog_view_list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("/gone/sent.jpg", ((TransferRecord) list.getAdapter().getItem(0)).getName()); // newest first

		// the file that is gone can't be opened; delete its entry
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		AppHost.clickPopupItem(R.id.popupDeleteLog);
		assertEquals(1, list.getAdapter().getCount());
		// the received file opens with the program picked
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		AppHost.clickPopupItem(R.id.popupOpenLogFile);
		AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(chooser.isShowing());
		chooser.getListView().performItemClick(null, 0, 0);
		Intent view = shadowOf(log).getNextStartedActivityForResult().intent;
		assertEquals(Uri.parse("file://" + got.getPath()), view.getData());
		assertEquals("text/*", view.getType());

		log.findViewById(R.id.synclog_view_more).performClick();
		AppHost.clickPopupItem(R.id.clearAllLogs);
		assertEquals(0, list.getAdapter().getCount());
		db.open();
		assertTrue(db.getSyncLogs(-1L).isEmpty());
		db.close();
		log.findViewById(R.id.synclog_view_back).performClick();
		assertTrue(log.isFinishing());
		assertFalse(ui.isFinishing());
	}
}
