package com.norletor.apdatacable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.norletor.filemanager.filedialog.util.FileUtils;
import com.valsadex.sdc.ui.FileManagerFragment;
import com.valsadex.sdc.ui.SdcMainUi;
import com.valsadex.softdatacable.R;
import com.valsadex.testing.AppHost;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;

import vendorserver.VendorServer;

/**
 * The phone as host of a phone-to-phone session (A2AServerService: command session on 18988, FTP data
 * on 18888), started as the Phone tab starts it when a nearby peer accepted a connect request; the
 * peer phone is on 127.0.0.2.
 */
@RunWith(RobolectricTestRunner.class)
public class A2AServerServiceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final InetAddress PEER = address("127.0.0.2");
	private static final InetAddress APP = address("127.0.0.1");

	private VendorServer server;
	private ActivityController<SdcMainUi> main;
	private A2AServerService host;
	private File root;

	static InetAddress address(String ip) {
		try {
			return InetAddress.getByName(ip);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Before
	public void setUp() throws Exception {
		AppHost.phone("127.0.0.1", "350000000000001");
		AppHost.wifiActive();
		root = tmp.newFolder("sdcard");
		ShadowEnvironment.setExternalStorageDirectory(root.toPath());
		// The process-wide context the host's sessions use: this test's application, as in a fresh process.
		com.norletor.softdatacable.GlobalState.setAppContext(org.robolectric.RuntimeEnvironment.getApplication());
		server = AppHost.server();
	}

	@After
	public void tearDown() throws Exception {
		if (host != null) {
			host.onDestroy();
		}
		main.pause().stop().destroy();
		server.stop();
		AppHost.stopNearbyScans();
	}

	/** NearbyFragment's openConnection: the peer accepted, so the Phone tab hosts and asks it (UDP) to join. */
	private FileManagerFragment hostForAcceptedPeer() throws Exception {
		main = AppHost.mainScreen();
		ShadowLooper.idleMainLooper();
		DatagramSocket peerUdp = new DatagramSocket(null);
		peerUdp.setReuseAddress(true);
		peerUdp.bind(new InetSocketAddress(PEER, 28002));
		peerUdp.setSoTimeout(10000);
		try {
			Intent open = new Intent();
			open.putExtra("action_nearby", 4);
			open.putExtra("conn_ssid", "");
			open.putExtra("conn_hostip", "127.0.0.2");
			open.putExtra("conn_hostport", 28003);
			open.putExtra("conn_remoteName", "bob");
			open.putExtra("conn_localName", "alice");
			open.putExtra("conn_autoAccept", true);
			main.get().openNearbyConnection(open);
			ShadowLooper.idleMainLooper();
			host = AppHost.startedService(A2AServerService.class);
			DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
			do {
				peerUdp.receive(p);
			} while (!new String(p.getData(), 0, p.getLength(), "UTF-8").startsWith("a2anearby-auto-connect:"));
			assertEquals("a2anearby-auto-connect:alice", new String(p.getData(), 0, p.getLength(), "UTF-8"));
			byte[] done = "ConnAutoReceivedDone".getBytes("UTF-8");
			peerUdp.send(new DatagramPacket(done, done.length, p.getAddress(), p.getPort()));
		} finally {
			peerUdp.close();
		}
		assertEquals("127.0.0.1", A2AServerService.getHostIp());
		ViewPager pager = (ViewPager) main.get().findViewById(R.id.id_viewpager);
		return (FileManagerFragment) pager.getAdapter().instantiateItem(pager, 0);
	}

	/** A TCP connection from the peer's address to the app's fixed port; null if the host is not up in time. */
	static Socket connect(InetAddress from, int port) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			try {
				Socket s = new Socket(APP, port, from, 0);
				s.setSoTimeout(10000);
				return s;
			} catch (java.net.ConnectException e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	/** Reads command lines until one starts with prefix, running the app's main looper meanwhile. */
	static String readLine(final BufferedReader in, String prefix) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			if (in.ready()) {
				String line = in.readLine();
				if (line == null || line.startsWith(prefix)) {
					return line;
				}
			}
			Thread.sleep(20);
		}
		return null;
	}

	@Test
	public void peerJoinsIsAcceptedThenFilesGoBothWays() throws Exception {
		final FileManagerFragment phone = hostForAcceptedPeer();
		Socket cmd = connect(PEER, 18988);
		BufferedReader in = new BufferedReader(new InputStreamReader(cmd.getInputStream(), "UTF-8"));
		OutputStream out = cmd.getOutputStream();
		out.write("connect:bob:350000000000002:Peer Phone:nearby1\r\n".getBytes("UTF-8"));
		out.flush();

		// A nearby peer is accepted at once and gets the FTP login for the data session.
		String accept = readLine(in, "9999:");
		assertNotNull("host accepts the nearby peer", accept);
		String[] login = accept.split(":");
		assertEquals(A2AServerService.getAccessKey(), login[1]);
		assertEquals(A2AServerService.getAccessSecret(), login[2]);
		// The Phone tab's card lists the peer, with the disconnect button, in place of the waiting text.
		View card = phone.getView();
		assertTrue(AppHost.idleUntil(5000, () -> card.findViewById(R.id.HsvConnectedUser).isShown()));
		assertTrue(card.findViewById(R.id.fmTopCloseLayout).isShown());
		assertFalse(card.findViewById(R.id.atoaInfoLayout).isShown());

		FTPClient ftp = new FTPClient();
		ftp.connect(APP, 18888, PEER, 0);
		assertTrue(ftp.login(login[1], login[2]));
		ftp.enterLocalPassiveMode();
		ftp.setFileType(FTP.BINARY_FILE_TYPE);

		// The peer pushes a file into the host's received folder, then says so on the command session.
		byte[] note = "from bob's phone".getBytes("UTF-8");
		assertTrue(ftp.changeWorkingDirectory("/ReceivedFiles"));
		assertTrue(ftp.storeFile("note.txt", new ByteArrayInputStream(note)));
		File received = new File(FileUtils.getReceivedFilesDir(phone.getActivity()), "note.txt");
		assertArrayEquals(note, Files.readAllBytes(received.toPath()));

		// The app pushes a file: the Phone tab offers it on the command session and the peer fetches it.
		File photo = new File(root, "photo.jpg");
		FileOutputStream w = new FileOutputStream(photo);
		w.write(new byte[5000]);
		w.close();
		ShadowLooper.idleMainLooper();
		phone.handleFileClick(new com.norletor.filemanager.filedialog.FileItem(photo.getPath()));
		String offer = readLine(in, "5555:");
		assertEquals("5555:" + photo.getPath() + ":file:5000", offer);
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		assertTrue(ftp.retrieveFile(photo.getPath(), got));
		assertEquals(5000, got.size());
		ftp.disconnect();

		// The host stopping tells its peers.
		host.onDestroy();
		host = null;
		assertEquals("EndOfWorld", readLine(in, "EndOfWorld"));
		cmd.close();
	}

	@Test
	public void hostClosesStrangersAndBadRequests() throws Exception {
		hostForAcceptedPeer();
		// No accepted command session from this address: the data port closes at once.
		Socket data = connect(address("127.0.0.3"), 18888);
		assertEquals(-1, data.getInputStream().read());
		// A peer that resets its connection before saying anything costs nothing but that connection.
		Socket reset = connect(PEER, 18988);
		reset.setSoLinger(true, 0);
		reset.close();
		// A first line other than connect:... with 4 to 6 fields closes the command session.
		for (String bad : new String[] { "hello", "connect:bob", "join:bob:imei:model" }) {
			Socket cmd = connect(PEER, 18988);
			cmd.getOutputStream().write((bad + "\r\n").getBytes("UTF-8"));
			assertEquals(bad, -1, cmd.getInputStream().read());
			cmd.close();
		}
		// The peer's data session is refused too while it has no accepted command session.
		data = connect(PEER, 18888);
		assertEquals(-1, data.getInputStream().read());

		// A peer that is not a nearby contact is asked about; the user rejects it.
		Socket cmd = connect(PEER, 18988);
		BufferedReader in = new BufferedReader(new InputStreamReader(cmd.getInputStream(), "UTF-8"));
		cmd.getOutputStream().write("connect:eve:350000000000003:Other Phone\r\n".getBytes("UTF-8"));
		android.app.Dialog ask = null;
		long end = System.currentTimeMillis() + 10000;
		while (ask == null && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
			for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
				if (d instanceof com.norletor.widgets.MessageDialog && d.isShowing()) {
					ask = d;
				}
			}
		}
		assertNotNull("request dialog", ask);
		assertEquals(main.get().getString(R.string.connRequestFrom, "eve") + " ? (Other Phone)",
				((android.widget.TextView) ask.findViewById(R.id.message)).getText().toString());
		ask.findViewById(R.id.negativeButton).performClick();
		assertEquals("7777 reject", readLine(in, "7777"));
		assertNull("then the session closes", in.readLine());
	}
}
