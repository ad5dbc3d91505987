package com.norletor.ftpservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The phone's FTP server as SyncPcFragment starts it (an explicit Intent), with Wi-Fi at
 * 127.0.0.1 and the external storage root in a temporary folder; a commons-net client is the PC.
 */
@RunWith(RobolectricTestRunner.class)
public class FTPServerServiceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final byte[] HELLO = "hello from the phone\n".getBytes();

	private Application app;
	private File root;
	private int port;
	private ServiceController<FTPServerService> controller;
	private final List<Message> uiMessages = new ArrayList<Message>();
	private Handler uiHandler;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		root = tmp.newFolder("sdcard");
		ShadowEnvironment.setExternalStorageDirectory(root.toPath());
		FileOutputStream out = new FileOutputStream(new File(root, "hello.txt"));
		out.write(HELLO);
		out.close();

		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf(wifi).setConnectionInfo(info);

		ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		port = probe.getLocalPort();
		probe.close();
		uiHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				Message copy = Message.obtain();
				copy.copyFrom(msg);
				uiMessages.add(copy);
			}
		};
		UiUpdater.registerClient(uiHandler);
	}

	@After
	public void tearDown() {
		UiUpdater.unregisterClient(uiHandler);
		if (FTPServerService.isRunning()) {
			controller.destroy();
		}
	}

	private void startService(boolean security) throws Exception {
		app.getSharedPreferences("SoftDataCable", Context.MODE_PRIVATE).edit()
				.putInt("pref_defaultPort", port)
				.putBoolean("SecurityOnPref", security)
				.putString("UserNamePref", "pc")
				.putString("PasswordPref", "secret")
				.commit();
		Intent intent = new Intent(app, FTPServerService.class);
		controller = Robolectric.buildService(FTPServerService.class, intent).create().startCommand(0, 1);
		assertTrue(FTPServerService.isRunning());
		// The service binds on its own thread.
		for (int i = 0; i < 50 && !canConnect(); i++) {
			Thread.sleep(100);
		}
		assertTrue("server listens on 127.0.0.1:" + port, canConnect());
	}

	private boolean canConnect() {
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress("127.0.0.1", port), 500);
			s.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private FTPClient connect() throws IOException {
		FTPClient client = new FTPClient();
		client.setControlEncoding("UTF-8");
		client.connect("127.0.0.1", port);
		assertTrue(FTPReply.isPositiveCompletion(client.getReplyCode()));
		return client;
	}

	@Test
	public void loginListDownloadUploadAndProgress() throws Exception {
		startService(true);
		assertEquals(port, FTPServerService.getPort());
		assertEquals("127.0.0.1", FTPServerService.getWifiIp(null).getHostAddress());

		FTPClient wrong = connect();
		assertFalse(wrong.login("pc", "nope"));
		assertEquals(530, wrong.getReplyCode());
		wrong.disconnect();

		FTPClient client = connect();
		assertTrue(client.login("pc", "secret"));
		assertTrue(FTPServerService.getSessionCounts() >= 1);
		client.enterLocalPassiveMode();
		client.setFileType(FTP.BINARY_FILE_TYPE);
		assertEquals("/", client.printWorkingDirectory());

		FTPFile[] files = client.listFiles();
		assertEquals(1, files.length);
		assertEquals("hello.txt", files[0].getName());
		assertEquals(HELLO.length, files[0].getSize());

		ByteArrayOutputStream down = new ByteArrayOutputStream();
		assertTrue(client.retrieveFile("hello.txt", down));
		assertArrayEquals(HELLO, down.toByteArray());

		byte[] up = "from the PC".getBytes();
		assertTrue(client.makeDirectory("inbox"));
		assertTrue(client.changeWorkingDirectory("inbox"));
		assertTrue(client.storeFile("up.txt", new ByteArrayInputStream(up)));
		assertArrayEquals(up, Files.readAllBytes(new File(root, "inbox/up.txt").toPath()));
		client.logout();
		client.disconnect();

		shadowOf(Looper.getMainLooper()).idle();
		// each named by its path on the phone
		assertTransfer(60, new File(root, "hello.txt").getAbsolutePath(), HELLO.length);
		assertTransfer(70, new File(root, "inbox/up.txt").getAbsolutePath(), up.length);
		boolean stateUpdate = false;
		for (Message m : uiMessages) {
			stateUpdate |= m.what == 0;
		}
		assertTrue(stateUpdate);
	}

	/** The transfer's messages end with its one complete message, carrying the full size. */
	private void assertTransfer(int what, String name, long size) {
		List<Bundle> mine = new ArrayList<Bundle>();
		for (Message m : uiMessages) {
			if (m.what == what && name.equals(((Bundle) m.obj).getString("push_filename"))) {
				mine.add((Bundle) m.obj);
			}
		}
		assertFalse("messages " + what + " for " + name, mine.isEmpty());
		int complete = 0;
		for (Bundle b : mine) {
			if (b.getBoolean("push_complete")) {
				complete++;
			}
		}
		assertEquals(1, complete);
		Bundle last = mine.get(mine.size() - 1);
		assertTrue(last.getBoolean("push_complete"));
		assertEquals(size, last.getLong("push_progress"));
		assertEquals(size, last.getLong("push_maxLength"));
		assertEquals(null, last.getString("push_error"));
		assertNotNull(last.getString("push_speed"));
	}

	@Test
	public void anonymousWhenSecurityOffAndStopFreesPort() throws Exception {
		startService(false);
		FTPClient client = connect();
		assertTrue(client.login("anonymous", "guest@example"));
		client.enterLocalPassiveMode();
		assertEquals(1, client.listNames().length);
		client.logout();
		client.disconnect();

		controller.destroy();
		assertFalse(FTPServerService.isRunning());
		assertFalse(canConnect());
		ServerSocket again = new ServerSocket();
		again.bind(new InetSocketAddress("127.0.0.1", port));
		again.close();
	}
}
