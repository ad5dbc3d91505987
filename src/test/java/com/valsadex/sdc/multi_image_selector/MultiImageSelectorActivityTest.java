package com.valsadex.sdc.multi_image_selector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;

import com.valsadex.sdc.ui.SdcMainUiTestAccess;
import com.valsadex.softdatacable.R;
import com.valsadex.testing.AppHost;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import vendorserver.VendorServer;

/** The image picker as ProfileFragment opens it (single mode): the grid of MediaStore images, the camera tile and the result. */
@RunWith(RobolectricTestRunner.class)
public class MultiImageSelectorActivityTest {
	private VendorServer server;
	private final Context app = RuntimeEnvironment.getApplication();
	private String newest, middle, oldest;

	@Before
	public void setUp() throws Exception {
		AppHost.phone("127.0.0.1", "350000000000001");
		server = AppHost.server();
		File root = android.os.Environment.getExternalStorageDirectory();
		newest = image(new File(root, "DCIM/c.jpg"));
		middle = image(new File(root, "Pictures/b.jpg"));
		oldest = image(new File(root, "DCIM/a.jpg"));
		// the rows as MediaStore returns them for the picker's "date_added DESC"
		AppHost.mediaStore(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { "_data", "_display_name", "date_added" },
				new Object[] { newest, "c.jpg", 300L }, new Object[] { middle, "b.jpg", 200L }, new Object[] { oldest, "a.jpg", 100L },
				new Object[] { null, "broken.jpg", 50L });
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static String image(File file) throws Exception {
		file.getParentFile().mkdirs();
		new FileOutputStream(file).close();
		return file.getPath();
	}

	private static GridView grid(Activity picker, int count) throws Exception {
		GridView grid = (GridView) picker.findViewById(R.id.multiimage_grid);
		assertTrue(AppHost.idleUntil(5000, () -> grid.getAdapter().getCount() == count));
		return grid;
	}

	private static List<String> result(Activity picker) {
		ShadowActivity shadow = shadowOf(picker);
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		return shadow.getResultIntent().getStringArrayListExtra("com.valsadex.softdatacable.fileaddr");
	}

	@Test
	public void profileAvatarPickerReturnsTheOneTappedImage() throws Exception {
		Intent pick = SdcMainUiTestAccess.avatarPickIntent();
		assertEquals(MultiImageSelectorActivity.class.getName(), pick.getComponent().getClassName());
		MultiImageSelectorActivity picker = Robolectric.buildActivity(MultiImageSelectorActivity.class, pick).setup().get();
		GridView grid = grid(picker, 4); // camera tile + 3 images
		assertEquals(View.GONE, picker.findViewById(R.id.multiimage_preview).getVisibility());
		grid.performItemClick(null, 2, 2);
		assertEquals(Arrays.asList(middle), result(picker));
	}

	@Test
	public void cameraTileTakesAPhotoIntoPicturesAndReturnsIt() throws Exception {
		Intent start = new Intent(app, MultiImageSelectorActivity.class).putExtra("select_count_mode", 0);
		MultiImageSelectorActivity picker = Robolectric.buildActivity(MultiImageSelectorActivity.class, start).setup().get();
		GridView grid = grid(picker, 4);
		grid.performItemClick(null, 0, 0);
		assertEquals(picker.getString(R.string.multiimage_no_camera), ShadowToast.getTextOfLatestToast());

		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "com.example.camera.Capture";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		for (int resultCode : new int[] { Activity.RESULT_CANCELED, Activity.RESULT_OK }) {
			grid.performItemClick(null, 0, 0);
			ShadowActivity.IntentForResult capture = shadowOf(picker).getNextStartedActivityForResult();
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
			// the camera writes where the output uri (the framework's content uri for the app's file) leads
			android.database.Cursor row = app.getContentResolver().query((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT),
					new String[] { "_data" }, null, null, null);
			assertTrue(row.moveToFirst());
			File photo = new File(row.getString(0));
			assertEquals(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES), photo.getParentFile());
			assertTrue(photo.getName().matches("sdc_image_\\d{8}_\\d{6}\\.jpg"));
			image(photo);
			shadowOf(picker).receiveResult(capture.intent, resultCode, null);
			ShadowLooper.idleMainLooper();
			assertEquals(resultCode == Activity.RESULT_OK, photo.exists());
			assertEquals(resultCode == Activity.RESULT_OK, picker.isFinishing());
			if (resultCode == Activity.RESULT_OK) {
				assertEquals(Arrays.asList(photo.getPath()), result(picker));
			}
		}
	}
}
