package com.valsadex.sdc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.norletor.filemanager.filedialog.FileItem;
import com.norletor.filemanager.filedialog.util.FileUtils;
import com.valsadex.softdatacable.R;
import com.norletor.widgets.GridViewWithHeaderAndFooter;
import com.valsadex.testing.AppHost;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import vendorserver.VendorServer;

/** The Phone tab (tab 0): its pages, sorting and search, driven through its own views. */
@RunWith(RobolectricTestRunner.class)
public class FileManagerFragmentTest {
	private VendorServer server;
	private File home;

	@Before
	public void setUp() throws Exception {
		AppHost.phone("127.0.0.1", "350000000000001");
		server = AppHost.server();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		home = new File(FileUtils.getReceivedFilesDir(RuntimeEnvironment.getApplication()));
		home.mkdirs();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	static File write(File file, int size) throws Exception {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[size]);
		out.close();
		return file;
	}

	static FileManagerFragment phoneTab() {
		return (FileManagerFragment) SdcMainUiTest.launch().get().fragments.get(0);
	}

	/** Runs the main looper until the condition holds; real threads (click timer, search) run meanwhile. */
	static void settle(Callable<Boolean> done) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (done.call()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(10);
		}
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("SoftDataCable", Context.MODE_PRIVATE);
	}

	static List<String> names(FileManagerFragment f) {
		List<String> names = new ArrayList<String>();
		for (FileItem item : f.getCurrentList()) {
			names.add(item.getFileType() == 10 ? "[" + item.getPath() + "]" : item.getFileName());
		}
		return names;
	}

	static void card(FileManagerFragment f, int id) throws Exception {
		f.getView().findViewById(id).performClick();
		settle(() -> f.loadingDialog == null);
	}

	/** Taps a row as the user does: the click runs on a timer thread, then message 16 opens it. */
	static void open(FileManagerFragment f, String name, String expectedPath) throws Exception {
		int index = names(f).indexOf(name);
		ListView list = f.fileListView;
		list.performItemClick(null, index + list.getHeaderViewsCount(), 0);
		settle(() -> expectedPath.equals(f.getCurrentPath()) && f.loadingDialog == null);
	}

	@Test
	public void receivedPageListsTheReceivedFolderAndItsEmptyHint() throws Exception {
		write(new File(home, "small.txt"), 1);
		write(new File(home, "big.jpg"), 1000000);
		new File(home, "docs").mkdir();
		ActivityController<SdcMainUi> main = SdcMainUiTest.launch();
		FileManagerFragment f = (FileManagerFragment) main.get().fragments.get(0);
		assertEquals(0, f.getViewMode());
		assertEquals(home.getAbsolutePath(), f.getCurrentPath());
		// prefs_sort_mode 0: by size, the largest first; the home folder has no parent row
		assertEquals(Arrays.asList("big.jpg", "docs", "small.txt"), names(f));
		assertEquals(6, f.getCurrentList().get(0).getFileType());
		assertEquals(1, f.getCurrentList().get(1).getFileType());
		assertEquals(View.GONE, f.receivedNoneText.getVisibility());

		for (File file : home.listFiles()) {
			file.delete();
		}
		card(f, R.id.storage_card_view);
		card(f, R.id.received_card_view);
		assertEquals(0, f.getCurrentList().size());
		assertEquals(View.VISIBLE, f.receivedNoneText.getVisibility());

		// the settings screen picks another storage: the page moves there and says so when the screen is back
		File other = new File(home.getParentFile(), "Other");
		other.mkdirs();
		main.pause();
		prefs().edit().putString("prefs_choose_storage", other.getPath()).commit();
		main.resume();
		settle(() -> f.loadingDialog == null);
		assertEquals(new File(other, "ReceivedFiles").getPath(), f.getCurrentPath());
		assertTrue(new File(other, "ReceivedFiles").isDirectory());
		assertEquals(f.getString(R.string.newReceivedDir, f.getCurrentPath()),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void storagePageListsTheRootsAndEachFolderOpensWithAParentRow() throws Exception {
		FileManagerFragment f = phoneTab();
		String root = (String) f.storageRoots.get(0);
		write(new File(root, "Music/song.mp3"), 3);
		new File(root, "Empty").mkdirs();

		card(f, R.id.storage_card_view);
		assertEquals(1, f.getViewMode());
		assertEquals("/", f.getCurrentPath());
		assertEquals(f.storageRoots.size(), f.getCurrentList().size());
		assertEquals(root, f.getCurrentList().get(0).getPath());

		open(f, f.getCurrentList().get(0).getFileName(), root);
		assertTrue(names(f).contains("[/]"));
		assertTrue(names(f).contains("Music"));

		open(f, "Music", root + "/Music");
		assertEquals(Arrays.asList("[" + root + "]", "song.mp3"), names(f));
		assertEquals(5, f.getCurrentList().get(1).getFileType());

		open(f, "[" + root + "]", root);
		open(f, "Empty", root + "/Empty");
		assertEquals(Arrays.asList("[" + root + "]"), names(f));
	}

	@Test
	public void sortDialogAndTheSortPreferenceOrderTheList() throws Exception {
		write(new File(home, "a.txt"), 300);
		write(new File(home, "c.mp3"), 1);
		write(new File(home, "b.jpg"), 20);
		String[] order = { "a.txt", "c.mp3", "b.jpg" };
		for (int i = 0; i < order.length; i++) {
			new File(home, order[i]).setLastModified(1000000L * (i + 1));
		}
		prefs().edit().putString("prefs_sort_mode", "1").commit();
		FileManagerFragment f = phoneTab();
		// prefs_sort_mode 1: by size, the smallest first, as its label in the settings says
		assertEquals(Arrays.asList("c.mp3", "b.jpg", "a.txt"), names(f));
		assertEquals("Size, smallest first", f.getResources().getStringArray(R.array.pref_sortMode_name)[1]);
		// changed in the settings: the list reloads in the new order; hidden files show when asked for
		write(new File(home, ".hidden.zip"), 2);
		prefs().edit().putString("prefs_sort_mode", "5").commit();
		settle(() -> f.loadingDialog == null);
		assertEquals(Arrays.asList("a.txt", "b.jpg", "c.mp3"), names(f));
		prefs().edit().putBoolean("pref_dpShowHiddenFiles", true).commit();
		settle(() -> f.loadingDialog == null);
		assertEquals(Arrays.asList(".hidden.zip", "a.txt", "b.jpg", "c.mp3"), names(f));
		new File(home, ".hidden.zip").delete();
		prefs().edit().putString("prefs_sort_mode", "1").commit();
		settle(() -> f.loadingDialog == null);

		// each key as labelled: size, type (the text after the last dot), name, date
		String[] keys = { "Size", "Type", "Name", "Date" };
		List<List<String>> descend = new ArrayList<List<String>>();
		for (int choice = 0; choice < keys.length; choice++) {
			f.menuItemListener.onMenuItemClick(f.moreMenu.getMenu().findItem(R.id.popupAbSort));
			ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
			assertEquals(keys[choice], dialog.getItems()[choice].toString());
			dialog.clickOnItem(choice);
			android.widget.Button button = ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE);
			assertEquals("Descending", button.getText().toString());
			button.performClick();
			ShadowLooper.idleMainLooper();
			descend.add(names(f));
		}
		assertEquals(Arrays.asList("a.txt", "b.jpg", "c.mp3"), descend.get(0));
		assertEquals(Arrays.asList("a.txt", "c.mp3", "b.jpg"), descend.get(1));
		assertEquals(Arrays.asList("c.mp3", "b.jpg", "a.txt"), descend.get(2));
		assertEquals(Arrays.asList("b.jpg", "c.mp3", "a.txt"), descend.get(3));

		f.menuItemListener.onMenuItemClick(f.moreMenu.getMenu().findItem(R.id.popupAbSort));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("Ascending", ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("c.mp3", "b.jpg", "a.txt"), names(f));
	}

	@Test
	public void searchByWholeNameTakesAWildcardAndRefusesASlash() throws Exception {
		write(new File(home, "Notes.TXT"), 1);
		write(new File(home, "photo (1).txt.jpg"), 1);
		write(new File(home, "docs/deep/plan.txt"), 1);
		FileManagerFragment f = phoneTab();

		search(f, "a/b", false);
		assertEquals(f.getString(R.string.key_word_can_not_contain), ShadowToast.getTextOfLatestToast());

		// whole names, any case, in the folder and below; "*" stands for any text
		search(f, "*.txt", true);
		assertEquals(Arrays.asList("[" + home.getAbsolutePath() + "]", "Notes.TXT", "plan.txt"), names(f));
		assertEquals(new File(home, "docs/deep/plan.txt").getAbsolutePath(), f.getCurrentList().get(2).getPath());
		search(f, "photo (1)*", true);
		assertEquals(Arrays.asList("[" + home.getAbsolutePath() + "]", "photo (1).txt.jpg"), names(f));

		// Stop ends a long search with what it found so far
		for (int i = 0; i < 500; i++) {
			write(new File(home, "many/m" + i + ".txt"), 0);
		}
		f.searchButton.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.searchedit)).setText("m*");
		dialog.findViewById(R.id.searchok).performClick();
		settle(() -> f.getCurrentList().size() > 3);
		f.searchDialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		settle(() -> !f.searching && !f.searchDialog.isShowing());
		assertEquals(f.getString(R.string.searchStopped), ShadowToast.getTextOfLatestToast());
		assertTrue(f.getCurrentList().size() < 400);
	}

	@Test
	public void audioPicturesAndVideosPagesListTheMediaStoreRowsWhoseFilesExist() throws Exception {
		File root = home.getParentFile();
		File song = write(new File(root, "Music/a.mp3"), 50);
		File small = write(new File(root, "DCIM/small.jpg"), 10);
		File big = write(new File(root, "DCIM/big.jpg"), 30);
		File clip = write(new File(root, "DCIM/clip.mp4"), 20);
		String[] cols = { "_id", "_data", "date_added", "_display_name", "bucket_display_name" };
		AppHost.mediaStore(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cols,
				new Object[] { 1L, song.getPath(), 300L, "a.mp3", "Music" }, new Object[] { 2L, root + "/gone.mp3", 200L, "gone.mp3", "Music" });
		AppHost.mediaStore(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cols, new Object[] { 3L, small.getPath(), 100L, "small.jpg", "DCIM" },
				new Object[] { 4L, big.getPath(), 50L, "big.jpg", "DCIM" }, new Object[] { 5L, root + "/gone.jpg", 40L, "gone.jpg", "DCIM" });
		AppHost.mediaStore(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cols, new Object[] { 6L, clip.getPath(), 10L, "clip.mp4", "DCIM" });
		FileManagerFragment f = phoneTab();

		card(f, R.id.audio_card_view);
		assertEquals(Arrays.asList(3, 1), Arrays.asList(f.getViewMode(), f.currentViewStyle));
		assertEquals(Arrays.asList("a.mp3"), names(f));
		assertEquals(f.getString(R.string.menuAudio) + " " + f.getString(R.string.displayItems, 1), f.headerCardsTips.getText().toString());

		card(f, R.id.picture_card_view);
		assertEquals(Arrays.asList(4, 2), Arrays.asList(f.getViewMode(), f.currentViewStyle));
		assertEquals(Arrays.asList("big.jpg", "small.jpg"), names(f));
		assertEquals(f.getString(R.string.main_picturesTxt) + " " + f.getString(R.string.displayItems, 2), f.gridCardsTips.getText().toString());
		// a tap on the first picture (the grid's header fills its first row) opens it
		GridViewWithHeaderAndFooter grid = f.fileGridView;
		grid.performItemClick(null, grid.getHeaderViewCount() * grid.getNumColumns(), 0);
		ShadowActivity screen = shadowOf(f.getActivity());
		settle(() -> screen.peekNextStartedActivity() != null);
		assertEquals(Uri.fromFile(big), screen.getNextStartedActivity().getData());
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, grid.getHeaderViewCount() * grid.getNumColumns() + 1, 0);
		assertEquals("small.jpg", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		card(f, R.id.video_card_view);
		assertEquals(Arrays.asList("clip.mp4"), names(f));

		// no videos: the page falls back to the storage page with a row that leaves it
		AppHost.mediaStore(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cols);
		card(f, R.id.audio_card_view);
		card(f, R.id.video_card_view);
		assertEquals(1, f.getViewMode());
		assertEquals(Arrays.asList("[/]"), names(f));
	}

	static void install(String name, String label, int flags, int apkSize) throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = name;
		info.applicationInfo.flags = flags;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.sourceDir = write(new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".apk"), apkSize).getPath();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	@Test
	public void appsPageListsTheUserAppsAndItsMenuTheSystemApps() throws Exception {
		install("com.example.notes", "Notes", 0, 5000);
		install("com.example.maps", "Maps", 0, 100);
		install("com.android.settings", "Settings", ApplicationInfo.FLAG_SYSTEM, 10);
		FileManagerFragment f = phoneTab();

		f.getView().findViewById(R.id.myapps_card_view).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(2, f.getViewMode());
		// the host has no /data/app: run the load navigateTo starts there on a phone
		new AppListTask(f).execute(f.currentPath);
		ShadowLooper.idleMainLooper();
		List<String> apps = names(f);
		assertTrue(apps.toString(), apps.indexOf("Notes") >= 0 && apps.indexOf("Notes") < apps.indexOf("Maps"));
		assertTrue(!apps.contains("Settings"));
		assertEquals("com.example.notes", f.getCurrentList().get(apps.indexOf("Notes")).getInfo());
		assertEquals(f.getString(R.string.AppsTxt) + " " + f.getString(R.string.displayItems, apps.size()), f.headerCardsTips.getText().toString());

		AppHost.clickPopupItem(R.id.popupSysApps);
		new AppListTask(f).execute(f.currentPath);
		ShadowLooper.idleMainLooper();
		assertTrue(names(f).contains("Settings"));
		assertTrue(!names(f).contains("Notes"));
		assertTrue(f.headerCardsTips.getText().toString().startsWith(f.getString(R.string.systemAppsTxt)));
	}

	private static void search(FileManagerFragment f, String keyword, boolean wholeName) throws Exception {
		f.searchButton.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((CheckBox) dialog.findViewById(R.id.searchall)).setChecked(wholeName);
		((EditText) dialog.findViewById(R.id.searchedit)).setText(keyword);
		dialog.findViewById(R.id.searchok).performClick();
		if (f.searchDialog != null) { // a search ran: wait for its end
			String done = f.getString(R.string.done_search, keyword);
			settle(() -> done.equals(String.valueOf(f.searchPath)) && !f.searchDialog.isShowing());
		}
	}
}
