package com.norletor.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.norletor.apdatacable.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The radar of nearby hosts: at most 10, each inside the radar, a tap reporting its host. */
@RunWith(RobolectricTestRunner.class)
public class RadarHostLayoutTest {

	@Test
	public void hostsArePlacedInsideTheRadarAndReportTheirTap() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RadarHostLayout radar = new RadarHostLayout(activity);
		activity.setContentView(radar, new ViewGroup.LayoutParams(1080, 1600));
		DeviceInfo[] hosts = new DeviceInfo[11];
		for (int i = 0; i < hosts.length; i++) {
			hosts[i] = new DeviceInfo("n" + i, "peer" + i, "127.0.0." + (i + 2), "Model", 18988, 0, null);
			radar.addHost(hosts[i]);
		}
		radar.addHost(hosts[0]);
		assertEquals(10, radar.getHosts().size());

		// Before the radar has a size nothing is placed.
		radar.refreshLayout();
		assertEquals(0, radar.getChildCount());
		radar.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		radar.layout(0, 0, 1080, 1600);
		radar.getViewTreeObserver().dispatchOnGlobalLayout();
		radar.refreshLayout();
		assertEquals(10, radar.getChildCount());
		final DeviceInfo[] tapped = new DeviceInfo[1];
		radar.setOnRadarHostViewClickListener(new RadarHostLayout.OnHostClickListener() {
			@Override
			public void onHostClick(View view, DeviceInfo host) {
				tapped[0] = host;
			}
		});
		for (int i = 0; i < radar.getChildCount(); i++) {
			RadarView host = (RadarView) radar.getChildAt(i);
			FrameLayout.LayoutParams at = (FrameLayout.LayoutParams) host.getLayoutParams();
			int width = ((int[]) host.getTag())[2];
			assertTrue("left " + at.leftMargin, at.leftMargin >= 0 && at.leftMargin + width <= 1080);
			assertTrue("top " + at.topMargin, at.topMargin >= 0 && at.topMargin < 1600);
			host.performClick();
			assertTrue(radar.getHosts().contains(tapped[0]));
		}

		radar.removeHost(hosts[3]);
		radar.refreshLayout();
		assertEquals(9, radar.getChildCount());
		ShadowLooper.idleMainLooper();
	}
}
