package com.norletor.anyness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.norletor.softsync.SyncDatabase;
import com.valsadex.testing.AppHost;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import vendorserver.VendorServer;

/** Push messages: a GCM intent reaches A2AgcmBroadcastReceiver, which hands it to A2AgcmIntentService. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class A2AgcmIntentServiceTest {
	static final String ME = ProfileFragmentTest.IMEI, PEER = SdcNearbyMsgViewTest.PEER;
	private VendorServer server;
	private SyncDatabase db;
	private NotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		AppHost.phone("127.0.0.1", ME);
		server = AppHost.server();
		AppHost.freshSingletons();
		db = new SyncDatabase(RuntimeEnvironment.getApplication());
		db.open();
		notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@After
	public void tearDown() {
		db.close();
		server.stop();
	}

	/** What Play services delivers for a message the portal relayed: data fromuser and content (JSON text). */
	static void push(String from, String content) throws Exception {
		Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.valsadex.softdatacable")
				.setPackage(RuntimeEnvironment.getApplication().getPackageName())
				.putExtra("from", "sender-id").putExtra("fromuser", from).putExtra("content", content);
		RuntimeEnvironment.getApplication().sendBroadcast(gcm);
		ShadowLooper.idleMainLooper();
		AppHost.startedService(A2AgcmIntentService.class);
	}

	static String message(String text) throws Exception {
		return new JSONObject().put("fn", "Peer").put("fa", "").put("fm", "Model P").put("content", text).toString();
	}

	private String latest() {
		return shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText().toString();
	}

	private List<UserRecord> stored(String from) {
		return db.getMessages(from, -1L);
	}

	@Test
	public void pushFromAContactIsNotifiedAndStoredOrShownInItsOpenChat() throws Exception {
		db.insertContact(new SyncRecord(PEER, "Peer", "", "Model P", "", "", 0L, "", 0L));
		push(PEER, message("Hello by push"));
		assertTrue(AppHost.idleUntil(5000, () -> stored(PEER).size() == 1));
		assertEquals("Hello by push", stored(PEER).get(0).getWhatsup());
		assertEquals(1, shadowOf(notifications).size());
		assertEquals("Hello by push", latest());

		ActivityController<SdcNearbyMsgView> chat = Robolectric.buildActivity(SdcNearbyMsgView.class,
				SdcNearbyMsgViewTest.chat(PEER, null)).setup();
		push(PEER, message("In the open chat"));
		assertTrue(AppHost.idleUntil(5000, () -> "In the open chat".equals(SdcNearbyMsgViewTest.lastShown(chat.get()))));
		assertEquals(2, stored(PEER).size());
		assertEquals(1, shadowOf(notifications).size());
		chat.pause().stop().destroy();
	}

	@Test
	public void unknownDesktopAndMalformedPushes() throws Exception {
		push("350000000000009", message("From a stranger")); // notified, not stored
		assertTrue(AppHost.idleUntil(5000, () -> shadowOf(notifications).size() == 1));
		assertTrue(stored("350000000000009").isEmpty());
		assertEquals(RuntimeEnvironment.getApplication().getString(com.valsadex.softdatacable.R.string.newp2pContact),
				shadowOf(notifications).getAllNotifications().get(0).tickerText.toString()); // with add/block buttons

		// the web desktop of this user: stored under this phone's own desktop id
		db.insertContact(new SyncRecord(ME + "_desktop", "Desktop", "", "PC", "", "", 0L, "", 0L));
		push("someone_desktop", message("From my desktop"));
		assertTrue(AppHost.idleUntil(5000, () -> stored(ME + "_desktop").size() == 1));
		assertEquals("From my desktop", stored(ME + "_desktop").get(0).getWhatsup());

		push(ME + "_desktop", "{\"fn\":\"no content field\"}"); // dropped
		push(ME + "_desktop", "not json"); // dropped
		AppHost.idleUntil(500, () -> false);
		assertEquals(1, stored(ME + "_desktop").size());
		assertEquals("From my desktop", latest()); // the one message notification shows the last message
	}
}
