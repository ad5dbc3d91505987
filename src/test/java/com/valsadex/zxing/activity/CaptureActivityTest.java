package com.valsadex.zxing.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.norletor.anyness.ProfileFragmentTest;
import com.norletor.ftpservice.FTPServerService;
import com.valsadex.sdc.ui.SdcMainUi;
import com.valsadex.softdatacable.R;
import com.valsadex.testing.AppHost;
import com.valsadex.util.DesCipher;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;

import org.apache.commons.net.ftp.FTPClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import vendorserver.VendorServer;

/** The QR scanner: camera preview frames holding a QR code made with zxing, for a PC (connect it) and for a phone's hotspot (join it). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class CaptureActivityTest {
	private VendorServer server;
	private ServiceController<FTPServerService> ftp;

	@Before
	public void setUp() throws Exception {
		AppHost.phone("127.0.0.1", "350000000000001");
		server = AppHost.server();
		AppHost.freshSingletons();
	}

	@After
	public void tearDown() {
		if (ftp != null) ftp.destroy();
		server.stop();
	}

	/** Opens the scanner with the intent, gives it its preview surface; returns the camera. */
	static Camera open(ActivityController<CaptureActivity> controller) {
		CaptureActivity scanner = controller.setup().get();
		SurfaceView preview = (SurfaceView) scanner.findViewById(R.id.capture_preview);
		SurfaceHolder holder = preview.getHolder();
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(holder);
		assertNotNull(scanner.getHandler());
		return scanner.getCameraManager().getCamera();
	}

	/** An NV21 preview frame of the camera's size (landscape) showing text as a QR code upright in the scan box. */
	static byte[] frame(Camera camera, String text) throws Exception {
		Camera.Size size = camera.getParameters().getPreviewSize();
		int w = size.width, h = size.height, side = Math.min(w, h) * 3 / 4;
		byte[] data = new byte[w * h * 3 / 2];
		java.util.Arrays.fill(data, (byte) 235);
		BitMatrix qr = text == null ? null : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				// the app turns the frame 90 degrees: upright column h-1-y, row x
				int col = h - 1 - y - (h - side) / 2, row = x - (w - side) / 2;
				if (qr != null && col >= 0 && row >= 0 && col < side && row < side && qr.get(col, row))
					data[x + y * w] = 16;
			}
		return data;
	}

	/** Hands one frame to the camera's pending preview callback and runs the decode and the screen's handler. */
	static void show(Camera camera, byte[] frame) throws Exception {
		shadowOf(camera).invokePreviewCallback(frame);
		AppHost.idleUntil(1000, () -> false);
	}

	@Test
	public void pcQrCodeFromThePcTabConnectsThePcToThePhonesFtpServer() throws Exception {
		SdcMainUi ui = ProfileFragmentTest.launch(server);
		ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int port = probe.getLocalPort();
		probe.close();
		RuntimeEnvironment.getApplication().getSharedPreferences("SoftDataCable", Context.MODE_PRIVATE).edit()
				.putInt("pref_defaultPort", port).commit();
		ftp = Robolectric.buildService(FTPServerService.class,
				new Intent(RuntimeEnvironment.getApplication(), FTPServerService.class)).create().startCommand(0, 1);

		ui.findViewById(R.id.id_indicator_two).performClick();
		ShadowLooper.idleMainLooper();
		ui.findViewById(R.id.syncpc_camera_scan).performClick();
		Intent scan = shadowOf(ui).getNextStartedActivity();
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
		ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class, scan);
		Camera camera = open(controller);
		show(camera, frame(camera, "{\"sid\":\"pc-session-7\"}"));
		Intent result = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
		assertEquals("{\"sid\":\"pc-session-7\"}", result.getStringExtra("result"));
		assertNotNull(result.getByteArrayExtra("barcode_bitmap"));
		assertTrue(controller.get().isFinishing());

		ResultActivity screen = Robolectric.buildActivity(ResultActivity.class, result).setup().get();
		assertTrue(AppHost.idleUntil(5000, () -> server.connectRequest("pc-session-7") != null));
		Map<String, Object> request = server.connectRequest("pc-session-7");
		assertEquals("127.0.0.1", request.get("host"));
		assertEquals((long) port, request.get("port"));
		// the PC reads the address from the server and logs in to the phone's FTP server
		FTPClient pc = new FTPClient();
		pc.connect((String) request.get("host"), port);
		assertTrue(pc.login((String) request.get("username"), (String) request.get("password")));
		final TextView step = (TextView) screen.findViewById(R.id.step_two_txt);
		assertTrue(AppHost.idleUntil(5000, () -> {
			ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
			return screen.getString(R.string.step_two_success).equals(step.getText().toString());
		}));
		assertEquals(screen.getString(R.string.scanConnectedTxt), ShadowToast.getTextOfLatestToast());
		pc.disconnect();
		controller.pause().stop().destroy();
	}

	@Test
	public void hotspotJoinCodeReturnsTheConnExtrasAndOtherFramesKeepScanning() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("SoftDataCable", Context.MODE_PRIVATE).edit()
				.putString("directpush_username", "Me").commit();
		Intent scan = new Intent(RuntimeEnvironment.getApplication(), CaptureActivity.class).putExtra("capture_method", 2);
		ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class, scan);
		Camera camera = open(controller);
		CaptureActivity scanner = controller.get();

		show(camera, frame(camera, null)); // no code in sight: the next frame is asked for
		show(camera, frame(camera, "{\"sid\":\"pc-session-7\"}")); // a PC's code is no join code
		assertFalse(scanner.isFinishing());
		assertEquals(scanner.getString(R.string.captureInvalidCode), ShadowToast.getTextOfLatestToast());
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS); // the preview restarts

		String code = new DesCipher().encryptToHex(
				"{\"ssid\":\"SDC-host\",\"ip\":\"127.0.0.2\",\"port\":18988,\"username\":\"Host\",\"avatar\":\"u1\"}");
		show(camera, frame(camera, code));
		assertTrue(scanner.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
		Intent data = shadowOf(scanner).getResultIntent();
		assertEquals("SDC-host", data.getStringExtra("conn_ssid"));
		assertEquals("127.0.0.2", data.getStringExtra("conn_hostip"));
		assertEquals(18988, data.getIntExtra("conn_hostport", 0));
		assertEquals("Host", data.getStringExtra("conn_remoteName"));
		assertEquals("u1", data.getStringExtra("conn_remoteAvatar"));
		assertEquals("Me", data.getStringExtra("conn_localName"));
		assertNull(shadowOf(scanner).getNextStartedActivity());
		controller.pause().stop().destroy();
	}

	@Test
	public void resultScreenShowsWhyAPcCouldNotBeConnected() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class)
				.putExtra("result", "http://not.a.pc.code/").putExtra("width", 100).putExtra("height", 100);
		ResultActivity screen = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
		assertEquals(screen.getString(R.string.step_one_fail), ((TextView) screen.findViewById(R.id.step_one_txt)).getText().toString());

		// a code with a session id, but this phone is unknown to the server (never registered): its reason is shown
		intent.putExtra("result", "{\"sid\":\"s1\"}");
		final ResultActivity refused = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
		final TextView step = (TextView) refused.findViewById(R.id.step_two_txt);
		assertTrue(AppHost.idleUntil(5000, () -> refused.getString(R.string.step_two_fail).equals(step.getText().toString())));
		assertEquals("unknown device", ((TextView) refused.findViewById(R.id.connectpc_tips_txt)).getText().toString());
		assertNull(server.connectRequest("s1"));

		// registered and sent, but no PC logs in to the phone's FTP server within ten tries
		ProfileFragmentTest.launch(server);
		AppHost.wifiActive();
		final ResultActivity waiting = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
		final TextView second = (TextView) waiting.findViewById(R.id.step_two_txt);
		assertTrue(AppHost.idleUntil(5000, () -> waiting.tips != null)); // the server's OK
		for (int i = 0; i < 11; i++) { // one check a second
			assertFalse(waiting.getString(R.string.step_two_fail).equals(second.getText().toString()));
			ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		}
		assertEquals(waiting.getString(R.string.step_two_fail), second.getText().toString());
		assertEquals(waiting.getString(R.string.connectPcFail, "loopback"),
				((TextView) waiting.findViewById(R.id.connectpc_tips_txt)).getText().toString());
	}
}
