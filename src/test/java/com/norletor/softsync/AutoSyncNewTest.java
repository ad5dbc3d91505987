package com.norletor.softsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.norletor.ftpservice.FTPServerService;
import com.valsadex.softdatacable.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The new/edit task form, opened from the task list's "new task" mode dialog. */
@RunWith(RobolectricTestRunner.class)
public class AutoSyncNewTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File sdcard;
	private ServiceController<FTPServerService> ftp;
	private int port;

	@Before
	public void setUp() throws Exception {
		sdcard = SyncRig.phone();
	}

	@After
	public void tearDown() {
		SyncRig.stop(ftp);
		System.clearProperty("sdc.live.drive");
	}

	/** The task list's "+" and the mode dialog's entry `mode`: the form the app opens. */
	private Intent chooseMode(int mode) {
		AutoSyncView list = Robolectric.buildActivity(AutoSyncView.class).setup().get();
		list.findViewById(R.id.auto_newtask_layout).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(mode);
		ShadowLooper.idleMainLooper();
		return SyncRig.started(list, AutoSyncNew.class);
	}

	private static void text(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	private static void waitToast(final String text) throws Exception {
		SyncRig.waitFor("toast " + text, new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** Picks folders through the folder picker the form starts for a result. */
	private static void pickFolders(AutoSyncNew form, String... dirs) {
		form.findViewById(R.id.autoSyncNewTapLocalBtn).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
		assertEquals(AutoSyncFile.class.getName(), pick.intent.getComponent().getClassName());
		shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("syncChosedDir", new ArrayList<String>(Arrays.asList(dirs))));
	}

	@Test
	public void newFtpTaskTestsTheConnectionAndSavesThenEditKeepsIt() throws Exception {
		port = SyncRig.freePort();
		ftp = SyncRig.ftpServer(port);
		final AutoSyncNew form = Robolectric.buildActivity(AutoSyncNew.class, chooseMode(0)).setup().get();
		assertEquals(View.VISIBLE, form.findViewById(R.id.autoSyncNewTestButton).getVisibility());
		assertEquals(View.GONE, form.findViewById(R.id.autoSyncQuotaTxt).getVisibility());
		text(form, R.id.taskNameEditTxt, "camera");
		text(form, R.id.remoteAddrEditTxt, "127.0.0.1");
		text(form, R.id.remotePortEditTxt, "" + port);
		text(form, R.id.loginNameEditTxt, "pc");
		text(form, R.id.loginPwdEditTxt, "wrong");
		final Button test = (Button) form.findViewById(R.id.autoSyncNewTestButton);
		test.performClick();
		waitToast(form.getString(R.string.syncInvalidUser));
		text(form, R.id.loginPwdEditTxt, "secret");
		test.performClick();
		SyncRig.waitFor("connection test passes", new Callable<Boolean>() {
			public Boolean call() {
				return form.getString(R.string.syncValidateSuccess).equals(test.getText().toString());
			}
		});

		pickFolders(form, sdcard + "/DCIM", sdcard + "/Music");
		assertTrue(((TextView) form.findViewById(R.id.autoSyncNewTapLocalTxt)).getText().toString()
				.endsWith(sdcard + "/DCIM\n" + sdcard + "/Music"));
		((Spinner) form.findViewById(R.id.syncOptionSpinner)).setSelection(2);
		((CheckBox) form.findViewById(R.id.syncWifiCheckBox)).setChecked(true);
		shadowOf(form).clickMenuItem(1);
		assertEquals(form.getString(R.string.syncSaveTaskSuccess), ShadowToast.getTextOfLatestToast());
		assertTrue(form.isFinishing());

		SyncDatabase db = new SyncDatabase(form).open();
		SyncTask saved = db.getTasks().get(0);
		db.close();
		saved = SyncRig.stored(saved.getId());
		assertEquals("camera", saved.getName());
		assertEquals(0, saved.getSyncMode());
		assertEquals(port, saved.getPort());
		assertEquals("secret", saved.getPassword());
		assertEquals(sdcard + "/DCIM@!@" + sdcard + "/Music@!@", saved.getFolders());
		assertEquals(2, saved.getSchedule());
		assertEquals(1, saved.getWifiAllowed());
		assertEquals(0, saved.getMobileAllowed());

		// Edit: the form comes back filled; a new name is stored on the same task.
		Intent editIntent = new Intent(form, AutoSyncNew.class).putExtra("syncModify", 1).putExtra("syncMode", 0)
				.putExtra("syncModifyTaskId", saved.getId());
		AutoSyncNew edit = Robolectric.buildActivity(AutoSyncNew.class, editIntent).setup().get();
		assertEquals("" + port, ((EditText) edit.findViewById(R.id.remotePortEditTxt)).getText().toString());
		assertEquals(2, ((Spinner) edit.findViewById(R.id.syncOptionSpinner)).getSelectedItemPosition());
		text(edit, R.id.taskNameEditTxt, "camera2");
		shadowOf(edit).clickMenuItem(1);
		assertEquals(edit.getString(R.string.syncEditTaskSuccess), ShadowToast.getTextOfLatestToast());
		assertEquals("camera2", SyncRig.stored(saved.getId()).getName());
		assertEquals(sdcard + "/DCIM@!@" + sdcard + "/Music@!@", SyncRig.stored(saved.getId()).getFolders());
	}

	@Test
	public void formRefusesIncompleteInputAndReportsAnUnreachableServer() throws Exception {
		AutoSyncNew form = Robolectric.buildActivity(AutoSyncNew.class, chooseMode(0)).setup().get();
		String[][] cases = { { "", "127.0.0.1", "", "syncTaskNameEmpty" }, { "t", "", "", "inputRemoteAddr" },
				{ "t", "my_host", "", "syncInvalidHost" }, { "t", "127.0.0.1", "70000", "syncInvalidPort" },
				{ "t", "127.0.0.1", "x", "syncInvalidPort" }, { "t", "127.0.0.1", "", "syncTaskLocalFolderEmpty" } };
		for (String[] c : cases) {
			text(form, R.id.taskNameEditTxt, c[0]);
			text(form, R.id.remoteAddrEditTxt, c[1]);
			text(form, R.id.remotePortEditTxt, c[2]);
			shadowOf(form).clickMenuItem(1);
			assertEquals(c[3], form.getString(form.getResources().getIdentifier(c[3], "string", form.getPackageName())),
					ShadowToast.getTextOfLatestToast());
		}
		pickFolders(form, sdcard + "/DCIM");
		CheckBox wifi = (CheckBox) form.findViewById(R.id.syncWifiCheckBox);
		wifi.setChecked(false);
		shadowOf(form).clickMenuItem(1);
		assertEquals(form.getString(R.string.syncChooseNetwork), ShadowToast.getTextOfLatestToast());
		// Mobile data asks first; Cancel leaves it off.
		CheckBox mobile = (CheckBox) form.findViewById(R.id.syncMobileCheckBox);
		mobile.setChecked(true);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(form.getString(R.string.syncCbConfirmMobile), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(mobile.isChecked());
		assertFalse(form.isFinishing());
		SyncDatabase db = new SyncDatabase(form).open();
		assertEquals(0, db.countTasks());
		db.close();

		// Nothing listens on the port: host unreachable.
		port = SyncRig.freePort();
		text(form, R.id.remotePortEditTxt, "" + port);
		form.findViewById(R.id.autoSyncNewTestButton).performClick();
		waitToast(form.getString(R.string.syncHostUnknown) + " 127.0.0.1");
	}

	@Test
	public void driveTaskSignsInShowsTheDriveQuotaAndSaves() throws Exception {
		System.setProperty("sdc.live.drive", tmp.newFolder("drive").getPath());
		final AutoSyncNew form = Robolectric.buildActivity(AutoSyncNew.class, chooseMode(1)).setup().get();
		assertEquals(View.GONE, form.findViewById(R.id.autoSyncServerLayoutOne).getVisibility());
		final TextView quota = (TextView) form.findViewById(R.id.autoSyncQuotaTxt);
		SyncRig.waitFor("drive quota", new Callable<Boolean>() {
			public Boolean call() {
				return quota.getText().toString().startsWith("Quota: ");
			}
		});
		assertTrue(quota.getText().toString(), quota.getText().toString().matches("Quota: .+,    Available: .+"));
		text(form, R.id.taskNameEditTxt, "to drive");
		pickFolders(form, sdcard + "/DCIM");
		shadowOf(form).clickMenuItem(1);
		assertEquals(form.getString(R.string.syncSaveTaskSuccess), ShadowToast.getTextOfLatestToast());
		SyncDatabase db = new SyncDatabase(form).open();
		SyncTask saved = db.getTasks().get(0);
		db.close();
		assertEquals(10, saved.getSyncMode());
		assertEquals("https://skydrive.live.com/", saved.getHost());
	}
}
