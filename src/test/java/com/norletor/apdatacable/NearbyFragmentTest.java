package com.norletor.apdatacable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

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
		try {
			service.onDestroy();
		} catch (IllegalArgumentException destroyedWhenUnbound) {
		}
		server.stop();
		AppHost.stopNearbyScans();
	}

	private A2AnearbyService service;
	private org.robolectric.android.controller.ActivityController<SdcMainUi> main;

	/** The launcher opens the main screen; the Nearby tab starts and binds the nearby service. */
	void openNearbyTab() throws Exception {
		main = AppHost.mainScreen();
		ui = main.get();
		ShadowLooper.idleMainLooper();
		ui.findViewById(R.id.id_indicator_three).performClick();
		ShadowLooper.idleMainLooper();
		ViewPager pager = (ViewPager) ui.findViewById(R.id.id_viewpager);
		nearby = (NearbyFragment) pager.getAdapter().instantiateItem(pager, 2);
		ShadowLooper.idleMainLooper();
		service = AppHost.startedService(A2AnearbyService.class);
		// The service binds its sockets on its own thread: up once it answers a probe.
		long end = System.currentTimeMillis() + 10000;
		String reply = "";
		while (!reply.contains(":127.0.0.1:") && System.currentTimeMillis() < end) {
			send("a2anearby", InetAddress.getByName("127.0.0.1"), 28002);
			DatagramPacket p = await("", 300);
			reply = p == null ? "" : text(p);
		}
		assertTrue("nearby service answers", reply.contains(":127.0.0.1:"));
	}

	/** Receives datagrams at the peer until one starts with prefix; null when none came in time. */
	DatagramPacket await(String prefix, long ms) throws Exception {
		return await(peer, prefix, ms);
	}

	static DatagramPacket await(DatagramSocket s, String prefix, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
			s.setSoTimeout(200);
			try {
				s.receive(p);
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
		send(peer, line, to, port);
	}

	static void send(DatagramSocket s, String line, InetAddress to, int port) throws Exception {
		byte[] b = line.getBytes("UTF-8");
		s.send(new DatagramPacket(b, b.length, to, port));
	}

	static String text(DatagramPacket p) throws Exception {
		return new String(p.getData(), 0, p.getLength(), "UTF-8");
	}

	/** The scan finds the peer, which the list, its header and the main screen's badge then show. */
	int scanFindsPeer() throws Exception {
		return scanFindsPeer(PEER_LINE);
	}

	/** The same, with the peer answering the scan with this line. */
	int scanFindsPeer(String line) throws Exception {
		DatagramPacket probe = await("a2anearby", 20000);
		assertNotNull("the scan probes 127.0.0.2:28002", probe);
		assertEquals("a2anearby", text(probe));
		send(line, probe.getAddress(), probe.getPort());
		final int[] at = { -1 };
		assertTrue("peer listed", AppHost.idleUntil(10000, () -> {
			for (int i = 0; i < nearby.devices.size(); i++) {
				if ("127.0.0.2".equals(nearby.devices.get(i).getIp())) {
					at[0] = i;
				}
			}
			return at[0] >= 0;
		}));
		DeviceInfo bob = nearby.devices.get(at[0]);
		assertEquals("bob", bob.getUsername());
		assertEquals("Peer Phone", bob.getIntro());
		assertEquals("350000000000002", bob.getImei());
		assertEquals("hello there", bob.getWhatsup());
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
		String me = ui.getSharedPreferences("SoftDataCable", 0).getString("directpush_username", null);
		send("a2anearby", InetAddress.getByName("127.0.0.1"), 28002);
		DatagramPacket reply = await(me + ":", 5000);
		assertNotNull(reply);
		String[] f = text(reply).split(":");
		assertEquals(9, f.length);
		assertEquals("127.0.0.1", f[1]);
	}

	@Test
	public void peerWhoseAnswerEndsInTwoEmptyFieldsIsListed() throws Exception {
		openNearbyTab();
		scanFindsPeer("bob:127.0.0.2:Peer Phone:hello there:::350000000000002::");
	}

	@Test
	public void deviceRowDrawnBeforeTheRowsAboveItShowsItsDevice() throws Exception {
		openNearbyTab();
		java.util.List<DeviceInfo> two = java.util.Arrays.asList(new DeviceInfo("", "ann", "127.0.0.3", "Phone A", 28003, -1, null),
				new DeviceInfo("", "bob", "127.0.0.2", "Peer Phone", 28003, -1, null));
		// a list shown scrolled down draws its lower rows first
		ListView list = (ListView) nearby.getView().findViewById(R.id.nearby_dev_list);
		android.view.View row = nearby.new NearbyAdapter(ui, R.layout.a2aanyness_contact_row, two).getView(1, null, list);
		assertEquals("bob", ((TextView) row.findViewById(R.id.anyness_contact_nickname)).getText().toString());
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

	@Test
	public void incomingRequestIsAskedAcceptedAndThePhoneTabJoinsTheRequester() throws Exception {
		openNearbyTab();
		InetAddress app = InetAddress.getByName("127.0.0.1");
		DatagramSocket requester = new DatagramSocket(null);
		requester.setReuseAddress(true);
		requester.bind(new InetSocketAddress("127.0.0.2", 28004));
		java.net.ServerSocket host = new java.net.ServerSocket();
		host.bind(new InetSocketAddress("127.0.0.2", 18988));
		host.setSoTimeout(10000);
		DatagramSocket auto = new DatagramSocket(new InetSocketAddress("127.0.0.2", 0));
		try {
			// Ignored: the address field is not the sender's, or the request does not come from 28004.
			send("a2anearby-request:127.0.0.9:eve:Other", app, 28002);
			send(auto, "a2anearby-request:127.0.0.2:eve:Other", app, 28002);
			send(requester, "a2anearby-request:127.0.0.2:bob:Peer Phone", app, 28002);

			// The main screen asks (after its 1 s delay) on the Phone tab; the user accepts.
			android.app.Dialog ask = null;
			long end = System.currentTimeMillis() + 10000;
			while (ask == null && System.currentTimeMillis() < end) {
				Thread.sleep(50);
				ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
				for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
					if (d instanceof com.norletor.widgets.MessageDialog && d.isShowing()) {
						ask = d;
					}
				}
			}
			assertNotNull("request dialog", ask);
			String text = ((TextView) ask.findViewById(R.id.message)).getText().toString();
			assertEquals(ui.getString(R.string.connRequestFrom, "bob") + " ? (Peer Phone)", text);
			ask.findViewById(R.id.positiveButton).performClick();
			ShadowLooper.idleMainLooper();
			DatagramPacket ack = await(requester, "", 5000);
			assertEquals("iack", text(ack));
			assertEquals(28002, ack.getPort());

			// The requester hosts and asks to be joined; the app confirms and its Phone tab connects.
			send(auto, "a2anearby-auto-connect:bob", app, 28002);
			assertEquals("ConnAutoReceivedDone", text(await(auto, "", 5000)));
			java.net.Socket joined = null;
			host.setSoTimeout(100);
			end = System.currentTimeMillis() + 10000;
			while (joined == null && System.currentTimeMillis() < end) {
				ShadowLooper.idleMainLooper();
				try {
					joined = host.accept();
				} catch (SocketTimeoutException e) {
				}
			}
			assertNotNull("the Phone tab connects to the requester's 18988", joined);
			joined.setSoTimeout(10000);
			String hello = new java.io.BufferedReader(new java.io.InputStreamReader(joined.getInputStream(), "UTF-8")).readLine();
			String me = ui.getSharedPreferences("SoftDataCable", 0).getString("directpush_username", null);
			assertTrue(hello, hello.startsWith("connect:" + me + ":") && hello.contains(":nearby1"));
			joined.close();

			// A second auto-connect without a new acceptance gets no answer.
			send(auto, "a2anearby-auto-connect:bob", app, 28002);
			assertNull(await(auto, "", 1500));
		} finally {
			requester.close();
			host.close();
			auto.close();
		}
	}

	@Test
	public void wifiOffStopsTheSearchWifiOnListsWhatTheServerKnows() throws Exception {
		openNearbyTab();
		TextView header = (TextView) ui.findViewById(R.id.nearbyHeaderTxt);
		android.app.Application app = RuntimeEnvironment.getApplication();

		// Wi-Fi gone: the nearby service is stopped and unbound, the tab says so.
		shadowOf((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		assertEquals(ui.getString(R.string.wifiNotConnect), header.getText().toString());
		assertEquals(A2AnearbyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(!nearby.serviceBound);

		// Wi-Fi back: bound and searching again. No phone answers; after 5 s the list shows what the
		// server knows (the user's desktop, reached by chat only) with its count.
		AppHost.wifiActive();
		app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		assertEquals(ui.getString(R.string.searchDevNearby, "loopback"), header.getText().toString());
		assertTrue(nearby.serviceBound);
		ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(1, nearby.devices.size());
		assertTrue(nearby.devices.get(0).getImei().endsWith("_desktop"));
		assertEquals(ui.getString(R.string.devNearbyTxt, 1), header.getText().toString());
		assertEquals("1", ((TextView) ui.findViewById(R.id.main_nearby_devsTxt)).getText().toString());
		ListView list = (ListView) nearby.getView().findViewById(R.id.nearby_dev_list);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent chat = shadowOf(ui).getNextStartedActivity();
		assertEquals(com.norletor.anyness.SdcNearbyMsgView.class.getName(), chat.getComponent().getClassName());
		assertEquals(nearby.devices.get(0).getImei(), chat.getStringExtra("nearbymsg_imei"));
	}
}
