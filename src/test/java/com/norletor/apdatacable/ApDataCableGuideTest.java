package com.norletor.apdatacable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.norletor.softdatacable.SettingsPreference;
import com.norletor.softdatacable.SyncPcFragment;
import com.norletor.softdatacable.SyncPcFragmentTest;
import com.valsadex.sdc.ui.SdcMainUi;
import com.valsadex.softdatacable.R;
import com.valsadex.testing.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import vendorserver.VendorServer;

/** The hotspot guide, opened from the Computer tab once the phone's hotspot is set up for the PC. */
@RunWith(RobolectricTestRunner.class)
public class ApDataCableGuideTest {
	private VendorServer server;
	private ActivityController<SdcMainUi> main;

	@Before
	public void setUp() throws Exception {
		AppHost.phone("127.0.0.1", "350000000000001");
		server = AppHost.server();
	}

	@After
	public void tearDown() {
		main.pause().stop().destroy();
		server.stop();
	}

	@Test
	public void guideShowsTheHotspotAndLeadsToSettings() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// No Wi-Fi; a system with the (hidden) access-point switch.
		SyncPcFragmentTest.ApWifiManager wifi = new SyncPcFragmentTest.ApWifiManager(app);
		shadowOf(app).setSystemService(Context.WIFI_SERVICE, wifi);
		wifi.setWifiEnabled(false);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		main = AppHost.mainScreen();
		main.get().findViewById(R.id.id_indicator_two).performClick();
		ShadowLooper.idleMainLooper();
		ViewPager pager = (ViewPager) main.get().findViewById(R.id.id_viewpager);
		SyncPcFragment tab = (SyncPcFragment) pager.getAdapter().instantiateItem(pager, 1);
		tab.getView().findViewById(R.id.syncpc_service_action).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(wifi.apOn);
		SharedPreferences prefs = app.getSharedPreferences("SoftDataCable", Context.MODE_PRIVATE);

		// The hotspot is up with an address (the tab's tether receiver then posts 50; a loopback host
		// has no AP interface to read it from): the tab opens the guide for that hotspot.
		tab.uiHandler.sendEmptyMessage(50);
		ShadowLooper.idleMainLooper();
		Intent started;
		do {
			started = shadowOf(main.get()).getNextStartedActivity();
		} while (!ApDataCableGuide.class.getName().equals(started.getComponent().getClassName()));
		ApDataCableGuide guide = Robolectric.buildActivity(ApDataCableGuide.class, started).setup().get();
		assertEquals(guide.getString(R.string.ssid) + " " + prefs.getString("ssid", null),
				((TextView) guide.findViewById(R.id.guide_ssid)).getText().toString());
		assertEquals(guide.getString(R.string.password) + " " + prefs.getString("ssid_pwd", null),
				((TextView) guide.findViewById(R.id.guide_password)).getText().toString());
		guide.findViewById(R.id.wallUserBtn_Dismiss).performClick();
		assertTrue(guide.isFinishing());

		// The other button opens the settings (where the hotspot name is changed) and closes the guide.
		guide = Robolectric.buildActivity(ApDataCableGuide.class, started).setup().get();
		guide.findViewById(R.id.wallUserBtn_Ssid).performClick();
		assertEquals(SettingsPreference.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
		assertTrue(guide.isFinishing());
	}
}
