package com.norletor.apdatacable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.valsadex.sdc.ui.SdcMainUi;
import com.valsadex.sdc.ui.SdcSplashActivity;
import com.valsadex.softdatacable.R;
import com.valsadex.testing.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

import vendorserver.VendorServer;

/**
 * The Nearby tab with the app on 127.0.0.1 and a peer phone on 127.0.0.2 speaking the nearby lines
 * on its own UDP 28002 (the fixed port; the more specific address wins over the app's wildcard bind).
 */
@RunWith(RobolectricTestRunner.class)
public class NearbyFragmentTest {
	static final String PEER_LINE = "bob:127.0.0.2:Peer Phone:hello there:::350000000000002: : ";

	private VendorServer server;
	private DatagramSocket peer;
	SdcMainUi ui;
	NearbyFragment nearby;

	@Before
	public void setUp() throws Exception {
		AppHost.phone("127.0.0.1", "350000000000001");
		AppHost.wifiActive();
		server = AppHost.server();
		peer = new DatagramSocket(null);
		peer.setReuseAddress(true);
		peer.bind(new InetSocketAddress("127.0.0.2", 28002));
	}

	@After
	public void tearDown() throws Exception {
		peer.close();
		if (main != null) {
			main.pause().stop().destroy();
		}
		if (service != null) {
			service.onDestroy();
		}
		server.stop();
	}

	private A2AnearbyService service;
	private org.robolectric.android.controller.ActivityController<SdcMainUi> main;

	/** The launcher opens the main screen; the Nearby tab starts and binds the nearby service. */
	void openNearbyTab() throws Exception {
		SdcSplashActivity splash = Robolectric.buildActivity(SdcSplashActivity.class).setup().get();
		main = Robolectric.buildActivity(SdcMainUi.class, shadowOf(splash).getNextStartedActivity()).setup();
		ui = main.get();
		ShadowLooper.idleMainLooper();
		ui.findViewById(R.id.id_indicator_three).performClick();
		ShadowLooper.idleMainLooper();
		ViewPager pager = (ViewPager) ui.findViewById(R.id.id_viewpager);
		nearby = (NearbyFragment) pager.getAdapter().instantiateItem(pager, 2);
		ShadowLooper.idleMainLooper();
		service = AppHost.startedService(A2AnearbyService.class);
	}

	/** Receives datagrams at the peer until one starts with prefix; null when none came in time. */
	DatagramPacket await(String prefix, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
			peer.setSoTimeout(200);
			try {
				peer.receive(p);
			} catch (SocketTimeoutException e) {
				ShadowLooper.idleMainLooper();
				continue;
			}
			if (new String(p.getData(), 0, p.getLength(), "UTF-8").startsWith(prefix)) {
				return p;
			}
		}
		return null;
	}

	void send(String line, InetAddress to, int port) throws Exception {
		byte[] b = line.getBytes("UTF-8");
		peer.send(new DatagramPacket(b, b.length, to, port));
	}

	static String text(DatagramPacket p) throws Exception {
		return new String(p.getData(), 0, p.getLength(), "UTF-8");
	}

	/** The scan finds the peer, which the list, its header and the main screen's badge then show. */
	int scanFindsPeer() throws Exception {
		DatagramPacket probe = await("a2anearby", 10000);
		assertNotNull("the scan probes 127.0.0.2:28002", probe);
		assertEquals("a2anearby", text(probe));
		send(PEER_LINE, probe.getAddress(), probe.getPort());
		final int[] at = { -1 };
		assertTrue("peer listed", AppHost.idleUntil(10000, () -> {
			for (int i = 0; i < nearby.devices.size(); i++) {
				if ("127.0.0.2".equals(nearby.devices.get(i).getRemotePath())) {
					at[0] = i;
				}
			}
			return at[0] >= 0;
		}));
		DeviceInfo bob = nearby.devices.get(at[0]);
		assertEquals("bob", bob.getPath());
		assertEquals("Peer Phone", bob.getUser());
		assertEquals("350000000000002", bob.getRemark());
		assertEquals("hello there", bob.getToken());
		assertEquals(ui.getString(R.string.devNearbyTxt, nearby.devices.size()),
				((TextView) ui.findViewById(R.id.nearbyHeaderTxt)).getText().toString());
		assertEquals("" + nearby.devices.size(), ((TextView) ui.findViewById(R.id.main_nearby_devsTxt)).getText().toString());
		return at[0];
	}

	@Test
	public void scanListsPeerAndServiceAnswersProbesWithItsOwnLine() throws Exception {
		openNearbyTab();
		scanFindsPeer();

		// The app's own nearby service answers a probe with its 9-field line (colons encoded).
		send("a2anearby", InetAddress.getByName("127.0.0.1"), 28002);
		DatagramPacket reply = await("", 5000);
		assertNotNull(reply);
		String[] f = text(reply).split(":");
		assertEquals(9, f.length);
		String me = ui.getSharedPreferences("SoftDataCable", 0).getString("directpush_username", null);
		assertEquals(me, f[0]);
		assertEquals("127.0.0.1", f[1]);
	}

	@Test
	public void connectRequestAcceptedMakesTheAppHostAndAutoConnectDeniedToasts() throws Exception {
		openNearbyTab();
		int at = scanFindsPeer();
		ListView list = (ListView) nearby.getView().findViewById(R.id.nearby_dev_list);

		// Deny first: the requester shows the rejection.
		list.performItemClick(list.getAdapter().getView(at, null, list), at, at);
		AppHost.clickPopupItem(R.id.popupNearbyContents);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		DatagramPacket request = await("a2anearby-request:", 10000);
		assertNotNull(request);
		String me = ui.getSharedPreferences("SoftDataCable", 0).getString("directpush_username", null);
		String[] f = text(request).split(":");
		assertEquals(4, f.length);
		assertEquals("127.0.0.1", f[1]);
		assertEquals(me, f[2]);
		assertEquals(28004, request.getPort());
		send("deny", request.getAddress(), request.getPort());
		assertTrue(AppHost.idleUntil(5000, () -> (ui.getString(R.string.connectionRejected) + " bob")
				.equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(0, nearby.devices.get(at).getState());

		// Accepted: the app opens the connection on the Phone tab, hosts, and asks the peer to join.
		list.performItemClick(list.getAdapter().getView(at, null, list), at, at);
		AppHost.clickPopupItem(R.id.popupNearbyContents);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		request = await("a2anearby-request:", 10000);
		assertNotNull(request);
		send("iack", request.getAddress(), request.getPort());
		DatagramPacket auto = await("a2anearby-auto-connect:", 10000);
		assertNotNull("the app asks the peer to join it", auto);
		assertEquals(2, text(auto).split(":").length);
		send("ConnAutoReceivedDone", auto.getAddress(), auto.getPort());
		ShadowLooper.idleMainLooper();
		assertEquals(2, nearby.devices.get(at).getState());
		assertEquals(0, ((ViewPager) ui.findViewById(R.id.id_viewpager)).getCurrentItem());
		assertEquals("127.0.0.1", A2AServerService.getHostIp());
		Intent host = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
		assertNotNull(host);
	}
}
