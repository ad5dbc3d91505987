package com.norletor.apdatacable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valsadex.sdc.ui.SdcMainUi;
import com.valsadex.softdatacable.R;
import com.valsadex.testing.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import vendorserver.VendorServer;

/** Inviting a friend from the Nearby tab: the invite page with the app's APK served on 127.0.0.1:8080. */
@RunWith(RobolectricTestRunner.class)
public class A2AinviteFriendTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private VendorServer server;
	private ActivityController<SdcMainUi> main;
	private ActivityController<A2AinviteFriend> invite;

	@Before
	public void setUp() throws Exception {
		AppHost.phone("127.0.0.1", "350000000000001");
		ShadowEnvironment.setExternalStorageDirectory(tmp.newFolder("sdcard").toPath());
		server = AppHost.server();
	}

	@After
	public void tearDown() throws Exception {
		if (invite != null && !invite.get().isDestroyed()) {
			invite.destroy();
		}
		main.pause().stop().destroy();
		server.stop();
		AppHost.stopNearbyScans();
	}

	/** Nearby tab, action bar invite button, "invite a friend": the invite screen as the app starts it. */
	private A2AinviteFriend openInvite() {
		main = AppHost.mainScreen();
		SdcMainUi ui = main.get();
		ui.findViewById(R.id.id_indicator_three).performClick();
		ShadowLooper.idleMainLooper();
		ui.findViewById(R.id.sdc_main_ab_invite).performClick();
		AppHost.clickPopupItem(R.id.popupLocalInvite);
		Intent started = shadowOf(ui).getNextStartedActivity();
		assertEquals(A2AinviteFriend.class.getName(), started.getComponent().getClassName());
		invite = Robolectric.buildActivity(A2AinviteFriend.class, started).setup();
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		return invite.get();
	}

	static HttpURLConnection get(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection();
		c.setConnectTimeout(5000);
		c.setReadTimeout(5000);
		return c;
	}

	static byte[] body(HttpURLConnection c) throws Exception {
		InputStream in = c.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	@Test
	public void onWifiThePageAndTheApkAreServedUntilTheUserStops() throws Exception {
		AppHost.wifiActive();
		// The installed app's package file, which the invite copies for download.
		byte[] apk = Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir).toPath());

		A2AinviteFriend screen = openInvite();
		assertEquals("loopback", ((TextView) screen.findViewById(R.id.invite_ssid)).getText().toString());
		assertEquals("http://127.0.0.1:8080", ((TextView) screen.findViewById(R.id.invite_address)).getText().toString());
		assertEquals(screen.getString(R.string.sendme_step_1, "loopback"),
				((TextView) screen.findViewById(R.id.invite_step_one_txt)).getText().toString());
		assertTrue(AppHost.idleUntil(10000,
				() -> ((ImageView) screen.findViewById(R.id.sendme_qr_img)).getVisibility() == View.VISIBLE));

		// The copy runs on its own thread; the page appears with it.
		long end = System.currentTimeMillis() + 10000;
		while (get("/").getResponseCode() != 200 && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		HttpURLConnection page = get("/");
		assertEquals(200, page.getResponseCode());
		assertTrue(page.getContentType().startsWith("text/html"));
		assertTrue(new String(body(page), "UTF-8").contains("softdatacable.apk"));
		while (get("/softdatacable.apk").getResponseCode() != 200 && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertArrayEquals(apk, body(get("/softdatacable.apk")));
		assertEquals(200, get("/downloadnew.png").getResponseCode());
		assertEquals(404, get("/nothing.txt").getResponseCode());
		assertEquals(404, get("/..%2Fsecret").getResponseCode());
		assertEquals(400, get("/100%").getResponseCode());
		HttpURLConnection post = get("/");
		post.setRequestMethod("POST");
		assertEquals(405, post.getResponseCode());

		// The address opens in the browser.
		screen.findViewById(R.id.invite_url_layout).performClick();
		assertEquals("http://127.0.0.1:8080", shadowOf(screen).getNextStartedActivity().getDataString());

		// Back asks first; cancel keeps serving, yes closes the screen and the server.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.shareQuit), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(screen.isFinishing());
		assertEquals(200, get("/").getResponseCode());
		screen.onSupportNavigateUp();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(screen.isFinishing());
		invite.pause().stop().destroy();
		try {
			new Socket("127.0.0.1", 8080).close();
			throw new AssertionError("the invite server still listens");
		} catch (ConnectException expected) {
		}
	}

	@Test
	public void withoutWifiAndWithoutAHotspotSwitchTheInviteFails() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		A2AinviteFriend screen = openInvite();
		assertEquals(screen.getString(R.string.inviteServiceFail),
				((TextView) screen.findViewById(R.id.invite_ssid)).getText().toString());
		assertEquals(screen.getString(R.string.inviteFailTips),
				((TextView) screen.findViewById(R.id.invite_address)).getText().toString());
		// Nothing served, so back just leaves.
		screen.onSupportNavigateUp();
		assertTrue(screen.isFinishing());
	}
}
