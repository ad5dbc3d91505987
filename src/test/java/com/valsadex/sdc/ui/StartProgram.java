package com.valsadex.sdc.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valsadex.softdatacable.R;
import com.valsadex.testing.AppHost;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import vendorserver.VendorServer;

/**
 * Starts the program as Android does (the README's start command):
 * mvn -B test -Dtest=StartProgram -Dsurefire.failIfNoSpecifiedTests=false
 * Prints what the main screen shows and saves target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {
	@Test
	public void start() throws Exception {
		AppHost.phone("127.0.0.1", "350000000000001");
		VendorServer server = AppHost.server();
		try {
			SdcMainUi ui = SdcMainUiTest.launch().get();
			System.out.println("vendor server: " + server.baseUrl());
			System.out.println("toolbar title: " + ui.getSupportActionBar().getTitle());
			int[] tabs = { R.id.id_indicator_one, R.id.id_indicator_two, R.id.id_indicator_three, R.id.id_indicator_four };
			List<String> labels = new ArrayList<String>();
			java.lang.reflect.Field text = ChangeColorIconWithText.class.getDeclaredField("text");
			text.setAccessible(true);
			for (int id : tabs) {
				labels.add((String) text.get(ui.findViewById(id)));
			}
			System.out.println("tabs: " + labels);
			ViewPager pager = (ViewPager) ui.findViewById(R.id.id_viewpager);
			Fragment tab = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
			System.out.println("current tab " + pager.getCurrentItem() + " (" + tab.getClass().getSimpleName() + ") shows: "
					+ texts(tab.getView()));

			View root = ui.getWindow().getDecorView();
			Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(shot));
			File png = new File("target/main-screen.png");
			FileOutputStream out = new FileOutputStream(png);
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("screenshot: " + png.getAbsolutePath());
		} finally {
			server.stop();
		}
	}

	private static List<String> texts(View view) {
		List<String> found = new ArrayList<String>();
		if (view == null || !view.isShown()) {
			return found;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			found.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				found.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return found;
	}
}
