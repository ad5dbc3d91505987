package com.valsadex.direct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.norletor.apdatacable.ProbeThread;
import com.norletor.widgets.RadarHostLayout;
import com.valsadex.sdc.ui.FileManagerFragment;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import vendorserver.VendorServer;

/**
 * The join screen as the Phone tab's "receive" menu starts it (request 4): it finds a sender's
 * "-a2adp" hotspot in the scan results, joins it, probes it on UDP 18001, and hands the host back to
 * the Phone tab, which connects to it as client (the host's FTP server then refuses the login). The
 * sender is a peer on 127.0.0.2.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectReceiveActivityTest {
	static final String SSID = "abcdefghijk-a2adp";

	private VendorServer server;
	private ActivityController<SdcMainUi> main;
	private ActivityController<DirectReceiveActivity> join;
	private WifiManager wifi;

	@Before
	public void setUp() throws Exception {
		AppHost.phone("127.0.0.1", "350000000000001");
		server = AppHost.server();
		wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
	}

	@After
	public void tearDown() throws Exception {
		if (join != null) {
			join.pause().stop().destroy();
		}
		main.pause().stop().destroy();
		server.stop();
	}

	private FileManagerFragment phone;

	/** Phone tab, connect card, "receive": the app starts the join screen for result 4. */
	private DirectReceiveActivity openJoin() {
		main = AppHost.mainScreen();
		ShadowLooper.idleMainLooper();
		ViewPager pager = (ViewPager) main.get().findViewById(R.id.id_viewpager);
		phone = (FileManagerFragment) pager.getAdapter().instantiateItem(pager, 0);
		phone.connectCard.performClick();
		AppHost.clickPopupItem(R.id.popupConnectReceive);
		ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
		assertEquals(DirectReceiveActivity.class.getName(), started.intent.getComponent().getClassName());
		join = Robolectric.buildActivity(DirectReceiveActivity.class, started.intent).setup().visible();
		ShadowLooper.idleMainLooper();
		return join.get();
	}

	/** The system's scan results (a scan with results in Robolectric answers every later startScan at once). */
	private void scanFinds(String... ssids) {
		java.util.List<ScanResult> results = new java.util.ArrayList<ScanResult>();
		for (String ssid : ssids) {
			ScanResult r = new ScanResult();
			r.SSID = ssid;
			r.BSSID = "02:00:00:00:00:0" + results.size();
			results.add(r);
		}
		shadowOf(wifi).setScanResults(results);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		ShadowLooper.idleMainLooper();
		// No new results until the next scan of the test: the app's rescans find nothing new.
		shadowOf(wifi).setScanResults(Collections.<ScanResult>emptyList());
	}

	/** Wi-Fi associated with the network: connection info, DHCP lease and the network-state broadcast. */
	private void associated(String ssid, int networkId) throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf(info).setSSID("\"" + ssid + "\"");
		shadowOf(info).setNetworkId(networkId);
		shadowOf(wifi).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007f;
		dhcp.netmask = 0x000000ff;
		shadowOf(wifi).setDhcpInfo(dhcp);
		NetworkInfo ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ni);
		shadowOf(cm).setActiveNetworkInfo(ni);
		Intent state = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		state.putExtra(WifiManager.EXTRA_NETWORK_INFO, ni);
		RuntimeEnvironment.getApplication().sendBroadcast(state);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void joinsTheSenderHotspotFindsItsHostAndThePhoneTabConnects() throws Exception {
		DirectReceiveActivity screen = openJoin();
		scanFinds("home-net", SSID);
		assertEquals(1, screen.scanResults.size());
		int networkId = -1;
		for (WifiConfiguration c : wifi.getConfiguredNetworks()) {
			if (c.SSID.contains(SSID)) {
				networkId = c.networkId;
			}
		}
		assertTrue("an open configuration is added for the sender", networkId >= 0);

		ServerSocket hostCmd = new ServerSocket();
		hostCmd.bind(new InetSocketAddress("127.0.0.2", 18988));
		hostCmd.setSoTimeout(10000);
		ServerSocket hostData = new ServerSocket();
		hostData.bind(new InetSocketAddress("127.0.0.2", 18888));
		hostData.setSoTimeout(10000);
		DatagramSocket hostUdp = new DatagramSocket(new InetSocketAddress("127.0.0.2", 0));
		try {
			associated(SSID, networkId);
			assertNotNull("a probe runs on the joined network", screen.connectThread);
			// The host answers the probe (on 18001) with its 6-field line.
			byte[] line = "bob:127.0.0.2:Peer Phone:TODO:null:null".getBytes("UTF-8");
			assertTrue("host on the radar", AppHost.idleUntil(15000, () -> {
				hostUdp.send(new DatagramPacket(line, line.length, InetAddress.getByName("127.0.0.1"), 18001));
				Thread.sleep(100);
				return screen.hostsLayout.getChildCount() > 0;
			}));
			assertEquals("bob", screen.hosts.get(0).getUsername());
			assertEquals("127.0.0.2", screen.hosts.get(0).getIp());
			assertEquals(networkId, screen.hosts.get(0).getNetworkId());

			// Tapping the host: already on its network, so the screen returns it to the Phone tab.
			RadarHostLayout radar = screen.hostsLayout;
			radar.getChildAt(0).performClick();
			assertTrue(screen.isFinishing());
			Intent result = shadowOf(screen).getResultIntent();
			assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
			assertEquals("127.0.0.2", result.getStringExtra("conn_hostip"));
			assertEquals(18988, result.getIntExtra("conn_hostport", 0));
			assertEquals("bob", result.getStringExtra("conn_remoteName"));
			phone.onActivityResult(4, Activity.RESULT_OK, result);

			// The Phone tab connects as client, is accepted, and logs in to the host's data port.
			Socket cmd = hostCmd.accept();
			BufferedReader in = new BufferedReader(new InputStreamReader(cmd.getInputStream(), "UTF-8"));
			String hello = in.readLine();
			String me = main.get().getSharedPreferences("SoftDataCable", 0).getString("directpush_username", null);
			assertTrue(hello, hello.startsWith("connect:" + me + ":"));
			cmd.getOutputStream().write("9999:key1:secret1\r\n".getBytes("UTF-8"));
			cmd.getOutputStream().flush();
			Socket data = null;
			long end = System.currentTimeMillis() + 10000;
			hostData.setSoTimeout(100);
			while (data == null && System.currentTimeMillis() < end) {
				ShadowLooper.idleMainLooper();
				try {
					data = hostData.accept();
				} catch (java.net.SocketTimeoutException e) {
				}
			}
			assertNotNull("the client opens the data session", data);
			data.getOutputStream().write("220 ready\r\n".getBytes("UTF-8"));
			data.getOutputStream().flush();
			data.setSoTimeout(10000);
			BufferedReader ftp = new BufferedReader(new InputStreamReader(data.getInputStream(), "UTF-8"));
			assertEquals("USER key1", ftp.readLine());
			data.getOutputStream().write("331 password\r\n".getBytes("UTF-8"));
			data.getOutputStream().flush();
			assertEquals("PASS secret1", ftp.readLine());

			// The host's FTP server refuses the login: the user is told and the Connect card returns.
			data.getOutputStream().write("530 login refused\r\n".getBytes("UTF-8"));
			data.getOutputStream().flush();
			String ftpError = phone.getString(R.string.connectionFtpError);
			assertTrue(AppHost.idleUntil(10000, () -> ftpError.equals(ShadowToast.getTextOfLatestToast())));
			assertTrue(phone.connectContainer.isShown());
			assertFalse(phone.infoContainer.isShown());
			data.close();
			cmd.close();
		} finally {
			hostCmd.close();
			hostData.close();
			hostUdp.close();
		}
	}

	@Test
	public void aProbeThatNoHostAnswersEndsWhenTheScreenCloses() throws Exception {
		DirectReceiveActivity screen = openJoin();
		scanFinds(SSID);
		associated(SSID, wifi.getConfiguredNetworks().get(0).networkId);
		ProbeThread probe = screen.connectThread;
		assertNotNull("a probe runs on the joined network", probe);
		Thread.sleep(1500); // the probe has bound its port and waits for answers
		join.pause().stop().destroy();
		join = null;
		probe.join(5000);
		assertFalse("the probe still runs", probe.isAlive());
		new DatagramSocket(18001).close();
	}

	@Test
	public void withoutASenderTheSearchTimesOutAndRetryOrBackFollow() throws Exception {
		DirectReceiveActivity screen = openJoin();
		scanFinds();
		assertEquals(0, screen.scanResults.size());
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.direct_receive_retryLayout).getVisibility());
		assertEquals(screen.getString(R.string.directSearchTimeout),
				((TextView) screen.findViewById(R.id.direct_send_txt)).getText().toString());

		screen.findViewById(R.id.direct_receive_retryBtn).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, screen.findViewById(R.id.direct_receive_retryLayout).getVisibility());
		assertEquals(screen.getString(R.string.directSearchSender),
				((TextView) screen.findViewById(R.id.direct_send_txt)).getText().toString());

		screen.findViewById(R.id.direct_send_back).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
	}
}
