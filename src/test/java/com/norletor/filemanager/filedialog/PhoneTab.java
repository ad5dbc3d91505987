package com.norletor.filemanager.filedialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;

import com.valsadex.sdc.ui.FileManagerFragment;
import com.valsadex.sdc.ui.SdcMainUi;
import com.valsadex.sdc.ui.SdcSplashActivity;
import com.valsadex.softdatacable.R;
import com.valsadex.testing.AppHost;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import vendorserver.VendorServer;

/**
 * The Phone tab as the launcher opens it (SdcSplashActivity -> SdcMainUi -> FileManagerFragment on
 * its received-files page), external storage in a temporary folder, and the user's gestures on it.
 */
public abstract class PhoneTab {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	VendorServer server;
	SdcMainUi ui;
	FileManagerFragment fm;
	/** The folder the tab shows first. */
	File home;

	@Before
	public void startPhoneTab() throws Exception {
		ShadowEnvironment.setExternalStorageState("mounted");
		ShadowEnvironment.setExternalStorageDirectory(tmp.newFolder("sdcard").toPath());
		AppHost.phone("127.0.0.1", "350000000000001");
		server = AppHost.server();
		launch();
	}

	/** Starts the program from its launcher and waits until the Phone tab shows its first folder. */
	void launch() throws Exception {
		SdcSplashActivity splash = Robolectric.buildActivity(SdcSplashActivity.class).setup().get();
		Intent next = shadowOf(splash).getNextStartedActivity();
		ui = Robolectric.buildActivity(SdcMainUi.class, next).setup().get();
		ShadowLooper.idleMainLooper();
		ViewPager pager = (ViewPager) ui.findViewById(R.id.id_viewpager);
		fm = (FileManagerFragment) pager.getAdapter().instantiateItem(pager, 0);
		home = new File(fm.getCurrentPath());
		await("service bound", () -> fm.fileManagerHelper.service != null);
		await("first list", () -> loading() == null);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until the condition holds; worker threads run meanwhile (10 s at most). */
	static void await(String what, Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(5);
		}
	}

	/** The fragment's loading dialog, set while a folder loads. */
	Object loading() throws Exception {
		return field("loadingDialog");
	}

	/** A package-private field of the fragment. */
	Object field(String name) throws Exception {
		java.lang.reflect.Field field = FileManagerFragment.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(fm);
	}

	static File write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return file;
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/** Opens a folder as the fragment does after a load (AppListTask) and waits for the list. */
	void open(File dir) throws Exception {
		// A reload the app has started (after an operation) ends first; navigateTo ignores calls meanwhile.
		await("idle list", () -> loading() == null);
		fm.navigateTo(dir.getAbsolutePath());
		await("list of " + dir, () -> dir.getAbsolutePath().equals(fm.getCurrentPath()) && loading() == null);
	}

	/** Taps a row; a folder opens (FileItemClickListener -> uiHandler 16 -> navigateTo). */
	void tap(String name) throws Exception {
		int position = row(name);
		fm.fileListView.performItemClick(null, position + 1, position + 1);
		String path = fm.getCurrentList().get(position).getPath();
		await("opened " + name, () -> path.equals(fm.getCurrentPath()) && loading() == null);
	}

	int row(String name) {
		for (int i = 0; i < fm.getCurrentList().size(); i++) {
			if (name.equals(fm.getCurrentList().get(i).getFileName())) {
				return i;
			}
		}
		throw new AssertionError(name + " not listed in " + fm.getCurrentPath());
	}

	/** Taps the row's checkbox in the list. */
	void check(String name) {
		int position = row(name);
		View view = fm.listAdapter.getView(position, null, fm.fileListView);
		CheckBox box = (CheckBox) view.findViewById(R.id.fileitem_checkBox);
		box.performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Taps a button of the bottom copy (action) or paste popup. */
	void tapMenu(boolean paste, int id) {
		View content = (paste ? fm.pastePopup : fm.actionPopup).getContentView();
		assertTrue((paste ? fm.pastePopup : fm.actionPopup).isShowing());
		content.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Long-presses the row and picks an item of its menu (0 send, 1 open, 2 copy, 3 cut, 4 delete, 5 rename, 6 properties). */
	void longClick(String name, int item) {
		int position = row(name);
		fm.fileListView.getOnItemLongClickListener().onItemLongClick(fm.fileListView, null, position + 1, position + 1);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(menu).clickOnItem(item);
		ShadowLooper.idleMainLooper();
	}

	static AlertDialog latestDialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static void assertListed(FileManagerFragment fm, String... names) {
		for (String name : names) {
			boolean found = false;
			for (int i = 0; i < fm.getCurrentList().size(); i++) {
				found |= name.equals(fm.getCurrentList().get(i).getFileName());
			}
			assertEquals(name + " listed", true, found);
		}
	}
}
