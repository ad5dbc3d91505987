package com.norletor.softsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.norletor.softdatacable.HelpWebView;
import com.valsadex.sdc.ui.SdcMainUi;
import com.valsadex.sdc.ui.SdcSplashActivity;
import com.valsadex.softdatacable.R;
import com.valsadex.testing.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import vendorserver.VendorServer;

/** The auto-sync task list, opened from the main screen's cloud button (Computer tab). */
@RunWith(RobolectricTestRunner.class)
public class AutoSyncViewTest {
	private VendorServer server;

	@Before
	public void setUp() throws Exception {
		SyncRig.phone();
		server = AppHost.server();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Launcher -> main screen -> Computer tab -> toolbar cloud button: the intent the app sends. */
	static Intent openFromMainScreen() {
		SdcSplashActivity splash = Robolectric.buildActivity(SdcSplashActivity.class).setup().get();
		SdcMainUi ui = Robolectric.buildActivity(SdcMainUi.class, SyncRig.started(splash, SdcMainUi.class)).setup()
				.get();
		ShadowLooper.idleMainLooper();
		ui.findViewById(R.id.id_indicator_two).performClick();
		ShadowLooper.idleMainLooper();
		View cloud = ui.findViewById(R.id.sdc_main_ab_cloud);
		assertEquals(View.VISIBLE, cloud.getVisibility());
		cloud.performClick();
		return SyncRig.started(ui, AutoSyncView.class);
	}

	private static TextView row(ListView list, int position, int id) {
		return (TextView) list.getAdapter().getView(position, null, list).findViewById(id);
	}

	@Test
	public void cloudButtonOpensListOfStoredTasksWithTheirStatusAndRowMenu() throws Exception {
		Intent open = openFromMainScreen();
		AutoSyncView view = Robolectric.buildActivity(AutoSyncView.class, open).setup().get();
		// No task yet: the grid of sync services; its first cell opens the new FTP task form.
		GridView ads = (GridView) view.findViewById(R.id.autoSyncMainAdGrid);
		assertEquals(View.VISIBLE, ads.getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.autoSyncMainView).getVisibility());
		ads.performItemClick(null, 0, 0);
		SyncRig.started(view, AutoSyncNew.class);

		// The "new task" modes: Baidu is switched off; Help opens the auto-sync help page.
		view.findViewById(R.id.auto_newtask_layout).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(view.getString(R.string.baiduDisable), ShadowToast.getTextOfLatestToast());
		view.findViewById(R.id.auto_newtask_layout).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		HelpWebView help = Robolectric.buildActivity(HelpWebView.class, SyncRig.started(view, HelpWebView.class))
				.setup().get();
		assertEquals("file:///android_asset/en/help_autosync.html",
				shadowOf((WebView) help.findViewById(R.id.helpWebView)).getLastLoadedUrl());

		int ok = SyncRig.task("photos", 0, 2121, "/sdcard/DCIM@!@", 0, 1, 0);
		int left = SyncRig.task("music", 0, 21, "/sdcard/Music@!@", 5, 1, 1);
		SyncDatabase db = new SyncDatabase(view).open();
		db.updateTaskResult(ok, 1, 1000, "" + android.os.Process.myPid());
		db.updateTaskResult(left, 4, 1000, "999999"); // left running by a process that is gone
		db.close();

		view = Robolectric.buildActivity(AutoSyncView.class, open).setup().get();
		assertEquals(View.GONE, view.findViewById(R.id.autoSyncMainAdGrid).getVisibility());
		ListView list = (ListView) view.findViewById(R.id.autoTaskList);
		assertEquals(2, list.getAdapter().getCount());
		// newest first; the task another process left running is shown and stored as failed
		assertEquals("music", row(list, 0, R.id.synctask_name).getText().toString());
		assertTrue(row(list, 0, R.id.synctask_status).getText().toString()
				.contains(view.getString(R.string.autosyncErrorTxt)));
		assertEquals(2, SyncRig.stored(left).getResult());
		assertTrue(row(list, 0, R.id.synctask_schedule).getText().toString().endsWith("Manually only"));
		assertTrue(row(list, 0, R.id.synctask_network).getText().toString()
				.endsWith(view.getString(R.string.autosyncWifiOnly) + ", " + view.getString(R.string.autosyncMobileOnly)));
		assertTrue(row(list, 1, R.id.synctask_status).getText().toString()
				.contains(view.getString(R.string.autosyncSuccessTxt)));

		// Row menu: browse opens the task's FTP address, edit opens the form on that task,
		// delete (confirmed) removes it from the list and the database.
		list.performItemClick(null, 1, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		Intent browse = shadowOf(view).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("ftp://127.0.0.1:2121", browse.getDataString());
		list.performItemClick(null, 1, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent edit = SyncRig.started(view, AutoSyncNew.class);
		assertEquals(1, edit.getIntExtra("syncModify", 0));
		assertEquals(ok, edit.getIntExtra("syncModifyTaskId", -1));
		list.performItemClick(null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(view.getString(R.string.autoSyncDeleteSuccess), ShadowToast.getTextOfLatestToast());
		assertEquals(1, list.getAdapter().getCount());
		assertNull(SyncRig.stored(left));
		// A task this process is running can't be started again.
		db = new SyncDatabase(view).open();
		db.updateTaskResult(ok, 4, 1000, "" + android.os.Process.myPid());
		db.close();
		list.performItemClick(null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(view.getString(R.string.autoSyncLogIp), ShadowToast.getTextOfLatestToast());
	}
}
