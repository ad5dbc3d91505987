package com.norletor.anyness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.norletor.softdatacable.AppConfig;
import com.norletor.softsync.SyncDatabase;
import com.valsadex.sdc.multi_image_selector.MultiImageSelectorActivity;
import com.valsadex.sdc.ui.SdcMainUi;
import com.valsadex.sdc.ui.SdcSplashActivity;
import com.valsadex.softdatacable.R;
import com.valsadex.testing.AppHost;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import vendorserver.VendorServer;

/** Device registration at start and the profile tab: each field edited, the avatar picked, cropped, uploaded, shown again. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ProfileFragmentTest {
	static final String IMEI = "350000000000001";
	private VendorServer server;

	@Before
	public void setUp() throws Exception {
		AppHost.phone("127.0.0.1", IMEI);
		server = AppHost.server();
		AppHost.freshSingletons();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The launcher, then the main screen; waits until the server has answered the registration. */
	public static SdcMainUi launch(final VendorServer server) throws Exception {
		SdcSplashActivity splash = Robolectric.buildActivity(SdcSplashActivity.class).setup().get();
		Intent next = shadowOf(splash).getNextStartedActivity();
		final SdcMainUi ui = Robolectric.buildActivity(SdcMainUi.class, next).setup().get();
		assertTrue("registered", AppHost.idleUntil(10000, () -> server.device(IMEI) != null
				&& server.device(IMEI).token.equals(prefs().getString("pref_sdc_token", null))));
		return ui;
	}

	public static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(AppConfig.getAppName(), AppConfig.getMode());
	}

	public static SyncRecord ownRow() {
		SyncDatabase db = new SyncDatabase(RuntimeEnvironment.getApplication());
		db.open();
		try {
			return db.getContact(IMEI);
		} finally {
			db.close();
		}
	}

	public static ProfileFragment profileTab(SdcMainUi ui) {
		ui.findViewById(R.id.id_indicator_four).performClick();
		ShadowLooper.idleMainLooper();
		ViewPager pager = (ViewPager) ui.findViewById(R.id.id_viewpager);
		return (ProfileFragment) pager.getAdapter().instantiateItem(pager, 3);
	}

	@Test
	public void registrationAtStartStoresTokenAndTagAndProfileTabShowsThem() throws Exception {
		SdcMainUi ui = launch(server);
		VendorServer.Device device = server.device(IMEI);
		assertTrue(device.email.startsWith("#"));
		assertEquals(device.email, ownRow().getEmail());
		assertEquals(device.email, prefs().getString("directpush_useremail", null));
		ProfileFragment tab = profileTab(ui);
		assertEquals(device.email, ((TextView) tab.getView().findViewById(R.id.profile_tagTxt)).getText().toString());
		assertEquals(ownRow().getName(), ((TextView) tab.getView().findViewById(R.id.profile_nicknameTxt)).getText().toString());

		// the toolbar's more button on this tab: report a problem, join the beta
		assertEquals(android.view.View.GONE, ui.findViewById(R.id.sdc_main_ab_search).getVisibility());
		ui.findViewById(R.id.sdc_main_ab_more).performClick();
		AppHost.clickPopupItem(R.id.popupProfileReport);
		assertEquals(com.norletor.softdatacable.HelpFeedback.class.getName(), shadowOf(ui).getNextStartedActivity().getComponent().getClassName());
		ui.findViewById(R.id.sdc_main_ab_more).performClick();
		AppHost.clickPopupItem(R.id.popupProfileBeta);
		assertEquals("https://play.google.com/apps/testing/com.valsadex.softdatacable", shadowOf(ui).getNextStartedActivity().getDataString());

		// the next start registers with the token it was given, sending the name as it is now
		SyncRecord row = ownRow();
		row.setName("Renamed");
		SyncDatabase db = new SyncDatabase(ui);
		db.open();
		db.updateContactInfo(row);
		db.close();
		String token = device.token;
		AppHost.freshSingletons();
		launch(server);
		assertTrue(AppHost.idleUntil(5000, () -> "Renamed".equals(server.device(IMEI).nickname)));
		assertEquals(token, server.device(IMEI).token);
		assertEquals(1, server.devices().size());
	}

	@Test
	public void reinstalledDeviceGetsItsOldProfileBackFromTheServer() throws Exception {
		launch(server);
		VendorServer.Device device = server.device(IMEI);
		device.nickname = "Old nick";
		device.whatsup = "Old whatsup";
		// the app's data is wiped (reinstall): no token, a new own row at the next start
		prefs().edit().remove("pref_sdc_token").commit();
		SyncDatabase db = new SyncDatabase(RuntimeEnvironment.getApplication());
		db.open();
		db.deleteContact(IMEI);
		db.close();
		AppHost.freshSingletons();
		launch(server);
		assertTrue(AppHost.idleUntil(5000, () -> "Old nick".equals(ownRow().getName())));
		assertEquals("Old whatsup", ownRow().getTag());
		assertEquals("Old nick", prefs().getString("directpush_username", null));
		assertEquals(device.email, ownRow().getEmail());
	}

	@Test
	public void eachEditedFieldIsSavedLocallyAndOnTheServer() throws Exception {
		SdcMainUi ui = launch(server);
		ProfileFragment tab = profileTab(ui);
		int[] rows = { R.id.profile_nickname, R.id.profile_device, R.id.profile_whatsup };
		int[] texts = { R.id.profile_nicknameTxt, R.id.profile_deviceTxt, R.id.profile_whatsupTxt };
		String[] values = { "Nick", "Pixel Nine", "Out fishing" };
		for (int i = 0; i < rows.length; i++) {
			tab.getView().findViewById(rows[i]).performClick();
			Intent edit = shadowOf(ui).getNextStartedActivityForResult().intent;
			assertEquals(A2AanynessProfileEdit.class.getName(), edit.getComponent().getClassName());
			A2AanynessProfileEdit editor = Robolectric.buildActivity(A2AanynessProfileEdit.class, edit).setup().get();
			((TextView) editor.findViewById(R.id.profile_editTxt)).setText("  " + values[i] + " ");
			shadowOf(editor).clickMenuItem(1);
			assertTrue(editor.isFinishing());
			shadowOf(ui).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
			assertEquals(values[i], ((TextView) tab.getView().findViewById(texts[i])).getText().toString());
		}
		final VendorServer.Device device = server.device(IMEI);
		assertTrue(AppHost.idleUntil(5000, () -> "Out fishing".equals(device.whatsup)));
		assertEquals("Nick", device.nickname);
		assertEquals("Pixel Nine", device.brand);
		SyncRecord row = ownRow();
		assertEquals(Arrays.asList("Nick", "Pixel Nine", "Out fishing"), Arrays.asList(row.getName(), row.getSummary(), row.getTag()));
		assertEquals("Nick", prefs().getString("directpush_username", null));
	}

	@Test
	public void editScreenRules() throws Exception {
		String[][] cases = { // method, input, expected value or null when refused
				{ "1", "   ", null }, { "1", "a:b", null }, { "3", "", null }, { "2", "not-an-email", null },
				{ "4", "  ", "" }, { "2", "me@example.com", "me@example.com" }, { "1", " Nick ", "Nick" } };
		for (String[] c : cases) {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), A2AanynessProfileEdit.class)
					.putExtra("com.valsadex.softdatacable.method", Integer.parseInt(c[0]))
					.putExtra("com.valsadex.softdatacable.value", "old");
			A2AanynessProfileEdit editor = Robolectric.buildActivity(A2AanynessProfileEdit.class, intent).setup().get();
			((TextView) editor.findViewById(R.id.profile_editTxt)).setText(c[1]);
			shadowOf(editor).clickMenuItem(1);
			assertEquals(Arrays.toString(c), c[2] != null, editor.isFinishing());
			if (c[2] != null) {
				assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
				assertEquals(c[2], shadowOf(editor).getResultIntent().getStringExtra("com.valsadex.softdatacable.value"));
			}
		}
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.invalidEmailTxt), ShadowToast.getTextOfLatestToast());
		A2AanynessProfileEdit editor = Robolectric.buildActivity(A2AanynessProfileEdit.class).setup().get();
		shadowOf(editor).clickMenuItem(android.R.id.home);
		assertTrue(editor.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
	}

	/** The avatar row: a photo picked, cropped and uploaded; returns once the server holds it as this phone's avatar. */
	public static ProfileFragment uploadAvatar(SdcMainUi ui, VendorServer server) throws Exception {
		ProfileFragment tab = profileTab(ui);
		tab.getView().findViewById(R.id.profile_avatar).performClick();
		Intent pick = shadowOf(ui).getNextStartedActivityForResult().intent;
		assertEquals(MultiImageSelectorActivity.class.getName(), pick.getComponent().getClassName());
		File photo = image("photo.jpg", 1600, 1200);
		shadowOf(ui).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
				"com.valsadex.softdatacable.fileaddr", new ArrayList<String>(Arrays.asList(photo.getPath()))));

		Intent crop = shadowOf(ui).getNextStartedActivityForResult().intent;
		assertEquals(Uri.fromFile(photo), crop.getData());
		Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		image(new File(out.getPath()).getName(), 512, 512);
		shadowOf(ui).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, out));

		final VendorServer.Device device = server.device(IMEI);
		assertTrue("uploaded: " + ShadowToast.getTextOfLatestToast(), AppHost.idleUntil(10000, () -> !device.avatar.isEmpty()
				&& device.avatar.equals(prefs().getString("directpush_useravatar", null))));
		return tab;
	}

	@Test
	public void avatarPickedCroppedUploadedAndShownAgainFromItsUrl() throws Exception {
		SdcMainUi ui = launch(server);
		ProfileFragment tab = uploadAvatar(ui, server);
		VendorServer.Device device = server.device(IMEI);
		assertEquals(ShadowToast.getTextOfLatestToast(), ui.getString(R.string.profile_updated));
		assertEquals(device.avatar, ownRow().getUuid());
		assertTrue(server.file(device.avatar).length > 0);

		tab.refreshProfile();
		final String url = ServerUrls.buildAvatarUrl(device.avatar, device.email);
		assertTrue("shown from " + url, AppHost.idleUntil(10000,
				() -> DiskCacheUtils.findInCache(url, ImageLoader.getInstance().getDiskCache()) != null));
		assertTrue(Arrays.equals(server.file(device.avatar),
				Files.readAllBytes(DiskCacheUtils.findInCache(url, ImageLoader.getInstance().getDiskCache()).toPath())));
	}

	/** An image file in the app's cache folder, as the gallery or the crop screen leaves it. */
	static File image(String name, int width, int height) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}
}
