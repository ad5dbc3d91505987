package com.valsadex.sdc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norletor.filemanager.filedialog.FileItem;
import com.valsadex.softdatacable.R;
import com.valsadex.testing.AppHost;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import vendorserver.VendorServer;

/** Intents that reach the main screen from outside (shares, nearby requests, notifications) and the guide overlay. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenRoutesTest {
	private VendorServer server;
	private Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		AppHost.phone("127.0.0.1", "350000000000001");
		server = AppHost.server();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static FileManagerFragment phone(SdcMainUi ui) {
		return (FileManagerFragment) ui.fragments.get(0);
	}

	private static int tab(SdcMainUi ui) {
		return ((ViewPager) ui.findViewById(R.id.id_viewpager)).getCurrentItem();
	}

	private static String shared(FileManagerFragment f) {
		StringBuilder text = new StringBuilder();
		for (FileItem item : f.getCurrentList()) {
			text.append(item.getFileType() == 10 ? "<leave>" : new File(item.getPath()).getName()).append(item.isChecked() ? "+ " : "- ");
		}
		return text.toString().trim();
	}

	@Test
	public void filesSharedByAnotherAppAreListedCheckedOnThePhoneTab() throws Exception {
		File root = android.os.Environment.getExternalStorageDirectory();
		File photo = FileManagerFragmentTest.write(new File(root, "DCIM/photo.jpg"), 10);
		File doc = FileManagerFragmentTest.write(new File(root, "Download/doc.pdf"), 10);
		Uri media = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");
		AppHost.mediaStore(media, new String[] { "_data" }, new Object[] { photo.getPath() });

		// cold start from the share sheet
		Intent send = new Intent(Intent.ACTION_SEND).setClass(app, SdcMainUi.class).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, media);
		SdcMainUi cold = Robolectric.buildActivity(SdcMainUi.class, send).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals("<leave>+ photo.jpg+", shared(phone(cold)));
		assertEquals(1, phone(cold).getViewMode());

		// the running screen (singleTask) gets the next shares through onNewIntent, whatever tab shows
		ActivityController<SdcMainUi> main = SdcMainUiTest.launch();
		SdcMainUi ui = main.get();
		FileManagerFragment f = phone(ui);
		ui.findViewById(R.id.id_indicator_three).performClick();
		ArrayList<Uri> uris = new ArrayList<Uri>(Arrays.asList(Uri.fromFile(doc), Uri.fromFile(new File(root, "gone.txt")), media));
		main.pause().newIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)).resume();
		ShadowLooper.idleMainLooper();
		assertEquals("<leave>+ doc.pdf+ photo.jpg+", shared(f));
		assertEquals(0, tab(ui));
		// half a second later the shared files stand selected for sending
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals(Arrays.asList(1, 2), f.getSelectedList());

		main.pause().newIntent(new Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(root, "gone.txt")))).resume();
		ShadowLooper.idleMainLooper();
		assertEquals(ui.getString(R.string.shareResourceUnav), ShadowToast.getTextOfLatestToast());
		main.pause().stop().destroy(); // ends the network the send started (and its 30 s timer)
	}

	@Test
	public void nearbyConnectRequestOpensThePhoneTabWithARequestDialogThatExpires() throws Exception {
		Intent request = new Intent().putExtra("main_nearby_user", "Ann").putExtra("main_nearby_devInfo", "Pixel")
				.putExtra("main_nearby_fromIp", "127.0.0.2").putExtra("main_nearby_fromPort", 28004);

		// screen resumed: A2AnearbyService broadcasts, the screen opens tab 0 a second later
		SdcMainUi ui = SdcMainUiTest.launch().get();
		ui.findViewById(R.id.id_indicator_three).performClick();
		ui.sendBroadcast(new Intent(request).setAction("com.norletor.filemanager.nearby"));
		ShadowLooper.idleMainLooper();
		assertEquals(2, tab(ui));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(0, tab(ui));
		FileManagerFragment f = phone(ui);
		assertTrue(f.requestDialog.isShowing());
		assertEquals("127.0.0.2", f.requestDialog.getText());
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		assertNull(f.requestDialog);

		// screen not resumed: the service starts the screen with the request
		Intent start = new Intent(request).setAction(Intent.ACTION_MAIN).setClass(app, SdcMainUi.class)
				.putExtra("com.norletor.filemanager.nearby", true);
		SdcMainUi fresh = Robolectric.buildActivity(SdcMainUi.class, start).setup().get();
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		assertEquals(0, tab(fresh));
		assertTrue(phone(fresh).requestDialog.isShowing());
	}

	@Test
	public void nearbyConnectRequestStartingTheScreenWhileItCannotShowIsAskedOnceItShows() throws Exception {
		Intent start = new Intent().putExtra("main_nearby_user", "Ann").putExtra("main_nearby_devInfo", "Pixel")
				.putExtra("main_nearby_fromIp", "127.0.0.2").putExtra("main_nearby_fromPort", 28004)
				.setAction(Intent.ACTION_MAIN).setClass(app, SdcMainUi.class).putExtra("com.norletor.filemanager.nearby", true);
		// the service starts the screen while the phone is locked: created, its tabs not yet laid out
		ActivityController<SdcMainUi> main = Robolectric.buildActivity(SdcMainUi.class, start).create();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		main.start().resume().visible();
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		assertEquals(0, tab(main.get()));
		assertTrue(phone(main.get()).requestDialog.isShowing());
		main.pause().stop().destroy();
	}

	@Test
	public void guideOverlayShowsOnThePhoneTabOnlyAndItsHelpOpensTheVideo() throws Exception {
		ActivityController<SdcMainUi> main = SdcMainUiTest.launch();
		SdcMainUi ui = main.get();
		ui.showGuide(300);
		View guide = ui.findViewById(R.id.direct_phone_guide);
		assertTrue(ui.hasGuide());
		assertEquals(300, ((FrameLayout.LayoutParams) guide.getLayoutParams()).height);
		int[] tabs = { R.id.id_indicator_three, R.id.id_indicator_one, R.id.id_indicator_four };
		int[] shown = { View.GONE, View.VISIBLE, View.GONE };
		for (int i = 0; i < tabs.length; i++) {
			ui.findViewById(tabs[i]).performClick();
			assertEquals(shown[i], guide.getVisibility());
		}
		((ViewPager) ui.findViewById(R.id.id_viewpager)).setCurrentItem(0);
		assertEquals(View.VISIBLE, guide.getVisibility());

		TextView help = (TextView) ui.findViewById(R.id.guide_help_txt);
		help.performClick();
		assertEquals(Uri.parse("http://www.youtube.com/watch?v=R8ZcFs-IBoQ"), shadowOf(ui).getNextStartedActivity().getData());
		app.getSharedPreferences("SoftDataCable", 0).edit().putString("pref_sdc_youtube", "http://127.0.0.1/howto").commit();
		help.performClick();
		assertEquals(Uri.parse("http://127.0.0.1/howto"), shadowOf(ui).getNextStartedActivity().getData());

		ui.hideGuide();
		assertFalse(ui.hasGuide());
		assertNull(ui.findViewById(R.id.direct_phone_guide));

		// opened from a nearby-message notification: the Nearby tab, and no guide
		main.pause().newIntent(new Intent("com.valsadex.softdatacable.nearby.message")).resume();
		assertEquals(2, tab(ui));
		assertEquals(ui.getString(R.string.ab_nearby), ui.getSupportActionBar().getTitle().toString());
		ui.showGuide(300);
		assertFalse(ui.hasGuide());
	}
}
