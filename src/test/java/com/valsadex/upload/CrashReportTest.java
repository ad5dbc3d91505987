package com.valsadex.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.valsadex.sdc.ui.CrashHandler;
import com.valsadex.testing.AppHost;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import vendorserver.VendorServer;

/** Crash reports: an uncaught exception goes to CrashHandler, whose report thread posts it to the feed server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class CrashReportTest {
	private VendorServer server;
	private Thread.UncaughtExceptionHandler previous;

	@Before
	public void setUp() throws Exception {
		AppHost.phone("127.0.0.1", "350000000000001");
		server = AppHost.server();
		AppHost.freshSingletons();
		previous = Thread.getDefaultUncaughtExceptionHandler();
	}

	@After
	public void tearDown() {
		Thread.setDefaultUncaughtExceptionHandler(previous);
		// the report thread loops on its Looper for good (the process dies after a crash): end it
		for (Looper looper : ShadowLooper.getAllLoopers())
			if (looper.getThread().getClass().getName().equals("com.valsadex.sdc.ui.CrashReportThread"))
				looper.quit();
		server.stop();
	}

	@Test
	public void uncaughtExceptionIsReportedToTheFeedServerAndPassedOn() throws Exception {
		final List<Throwable> platform = new ArrayList<Throwable>();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> platform.add(e)); // the platform's own handler
		CrashHandler.getInstance().init(RuntimeEnvironment.getApplication()); // as SdcBaseApplication installs it
		Thread worker = new Thread(() -> {
			throw new IllegalStateException("boom in a worker");
		});
		worker.start();
		worker.join();
		assertTrue(AppHost.idleUntil(5000, () -> !server.crashReports().isEmpty()));
		Map<String, Object> report = server.crashReports().get(0);
		assertEquals("cr", report.get("category"));
		assertEquals("350000000000001", report.get("imei"));
		assertTrue(String.valueOf(report.get("bt")).contains("IllegalStateException: boom in a worker"));
		assertEquals(1, platform.size());
	}
}
