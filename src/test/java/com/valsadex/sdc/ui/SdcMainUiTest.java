package com.valsadex.sdc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.norletor.anyness.ProfileFragment;
import com.norletor.apdatacable.NearbyFragment;
import com.norletor.softsync.SyncDatabase;
import com.norletor.softdatacable.SyncPcFragment;
import com.valsadex.softdatacable.R;
import com.valsadex.testing.AppHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import vendorserver.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class SdcMainUiTest {
	private VendorServer server;
	private ActivityController<SdcMainUi> main;

	@Before
	public void setUp() throws Exception {
		AppHost.phone("127.0.0.1", "350000000000001");
		server = AppHost.server();
		AppHost.freshSingletons();
	}

	@After
	public void tearDown() {
		main.pause().stop().destroy();
		server.stop();
	}

	/** Starts the program as Android does: the launcher activity, which opens the main screen. */
	static ActivityController<SdcMainUi> launch() {
		SdcSplashActivity splash = Robolectric.buildActivity(SdcSplashActivity.class).setup().get();
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(SdcMainUi.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		ActivityController<SdcMainUi> main = Robolectric.buildActivity(SdcMainUi.class, next).setup();
		ShadowLooper.idleMainLooper();
		return main;
	}

	/** At a start the Phone tab shows its Connect card; its connection info, QR panel and update banner wait until the code shows them. */
	static void assertNothingCoversTheTabs(SdcMainUi ui) {
		FileManagerFragment phone = (FileManagerFragment) ui.fragments.get(0);
		assertTrue(phone.connectContainer.isShown());
		assertFalse(phone.infoContainer.isShown());
		assertEquals(View.GONE, phone.qrCodeLayout.getVisibility());
		assertTrue(phone.updateBannerLayout == null || phone.updateBannerLayout.getVisibility() == View.GONE);
	}

	@Test
	public void launcherOpensMainScreenWhoseTabsShowTheirScreensAndBackTwiceLeaves() throws Exception {
		main = launch();
		SdcMainUi ui = main.get();
		assertNothingCoversTheTabs(ui);
		ViewPager pager = (ViewPager) ui.findViewById(R.id.id_viewpager);
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(ui.getString(R.string.ab_phone), ui.getSupportActionBar().getTitle().toString());

		int[] tabs = { R.id.id_indicator_one, R.id.id_indicator_two, R.id.id_indicator_three, R.id.id_indicator_four };
		Class<?>[] screens = { FileManagerFragment.class, SyncPcFragment.class, NearbyFragment.class, ProfileFragment.class };
		int[] titles = { R.string.ab_phone, R.string.ab_computer, R.string.ab_nearby, R.string.profileTxt };
		for (int i = 3; i >= 0; i--) {
			ui.findViewById(tabs[i]).performClick();
			ShadowLooper.idleMainLooper();
			assertEquals(i, pager.getCurrentItem());
			Fragment shown = (Fragment) pager.getAdapter().instantiateItem(pager, i);
			assertEquals(screens[i], shown.getClass());
			assertTrue(shown.isAdded() && shown.getView() != null);
			assertEquals(ui.getString(titles[i]), ui.getSupportActionBar().getTitle().toString());
		}

		ui.onBackPressed();
		assertFalse(ui.isFinishing());
		assertEquals(ui.getString(R.string.doubleTapExit), ShadowToast.getTextOfLatestToast());
		ui.onBackPressed();
		assertTrue(ui.isFinishing());

		// A second start, with the server's answer (no update) stored: the banner is added, hidden.
		SharedPreferences prefs = ui.getSharedPreferences("SoftDataCable", 0);
		assertTrue(AppHost.idleUntil(10000, () -> prefs.getInt("pref_sdc_update_avlb", -1) == 0));
		main.pause().stop().destroy();
		main = launch();
		assertNotNull(((FileManagerFragment) main.get().fragments.get(0)).updateBannerLayout);
		assertNothingCoversTheTabs(main.get());
	}

	@Test
	public void nearbyUsersTheServerListsAfterOneMissingAFieldAreStillStored() throws Exception {
		main = launch();
		JSONArray users = new JSONArray().put(new JSONObject().put("imei", "350000000000002").put("nick", "Ann"))
				.put(new JSONObject().put("imei", "350000000000003").put("nick", "Bob").put("email", "#3").put("model", "Pixel")
						.put("brand", "Google").put("avatar", "").put("whatsup", ""));
		SyncDatabase db = new SyncDatabase(main.get());
		db.open();
		main.get().saveNearbyUsers(db, users);
		assertEquals("Bob", db.getContact("350000000000003").getName());
		db.close();
	}
}
