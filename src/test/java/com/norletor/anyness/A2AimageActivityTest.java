package com.norletor.anyness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.valsadex.sdc.ui.SdcMainUi;
import com.valsadex.softdatacable.R;
import com.valsadex.testing.AppHost;

import java.io.File;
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

import vendorserver.VendorServer;

/** The full-screen image viewer: the avatar from the profile tab, and a list of pictures paged through. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class A2AimageActivityTest {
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

	/** The picture on the pager's page showing (a bitmap decoded from what was loaded, not the failure image). */
	static boolean pageShowsLoadedImage(A2AimageActivity viewer) {
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			ImageView image = (ImageView) page.findViewById(R.id.image);
			if (page.findViewById(R.id.loading).getVisibility() == View.GONE && image.getDrawable() instanceof BitmapDrawable
					&& shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromResId() != R.drawable.uil_loading)
				return true;
		}
		return false;
	}

	@Test
	public void avatarImageOnTheProfileTabOpensTheViewerLoadingItFromTheServer() throws Exception {
		SdcMainUi ui = ProfileFragmentTest.launch(server);
		ProfileFragment tab = ProfileFragmentTest.uploadAvatar(ui, server);
		tab.getView().findViewById(R.id.profile_avatarImg).performClick();
		Intent open = shadowOf(ui).getNextStartedActivity();
		assertEquals(A2AimageActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(Arrays.asList(server.device(ProfileFragmentTest.IMEI).avatar), open.getStringArrayListExtra("all_images_url"));
		A2AimageActivity viewer = Robolectric.buildActivity(A2AimageActivity.class, open).setup().get();
		assertEquals(viewer.getString(R.string.pictureTxt), viewer.getSupportActionBar().getTitle().toString());
		assertTrue(AppHost.idleUntil(10000, () -> pageShowsLoadedImage(viewer)));
	}

	@Test
	public void localPicturesArePagedWithCountAndNameAndIdsResolveToUploadedImages() throws Exception {
		File a = ProfileFragmentTest.image("a.jpg", 40, 30), b = ProfileFragmentTest.image("b.jpg", 30, 40);
		Intent open = new Intent(RuntimeEnvironment.getApplication(), A2AimageActivity.class).putExtra("current_position", 1)
				.putStringArrayListExtra("all_images_url", new ArrayList<String>(Arrays.asList(a.getPath(), b.getPath(), "/gone/c.jpg")));
		A2AimageActivity viewer = Robolectric.buildActivity(A2AimageActivity.class, open).setup().get();
		assertEquals("(2/3) b.jpg", viewer.getSupportActionBar().getTitle().toString());
		assertTrue(AppHost.idleUntil(10000, () -> pageShowsLoadedImage(viewer)));
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
		pager.setCurrentItem(2);
		assertEquals("(3/3) c.jpg", viewer.getSupportActionBar().getTitle().toString());
		ImagePagerFragment pages = (ImagePagerFragment) viewer.getSupportFragmentManager().findFragmentByTag("ImagePagerFragment");
		assertEquals("file:///gone/c.jpg", pages.resolveImageUrl("/gone/c.jpg"));
		assertEquals(ServerUrls.buildUploadedImageUrl("u7", null), pages.resolveImageUrl("u7"));
		assertNotEquals(pages.resolveImageUrl("u7"), ServerUrls.buildAvatarUrl("u7", null));
	}
}
