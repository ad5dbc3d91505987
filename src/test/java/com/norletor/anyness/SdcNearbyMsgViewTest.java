package com.norletor.anyness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norletor.apdatacable.A2AnearbyService;
import com.norletor.softsync.SyncDatabase;
import com.valsadex.softdatacable.R;
import com.valsadex.testing.AppHost;
import com.valsadex.util.SdcUtils;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;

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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import vendorserver.VendorServer;

/** Chatting with one peer: over the LAN through A2AnearbyService, and through the server relay. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class SdcNearbyMsgViewTest {
	static final String ME = ProfileFragmentTest.IMEI, PEER = "350000000000002", OTHER = "350000000000003";
	private VendorServer server;
	private A2AnearbyService nearby;
	private DatagramSocket peer;

	@Before
	public void setUp() throws Exception {
		AppHost.phone("127.0.0.1", ME);
		server = AppHost.server();
		AppHost.freshSingletons();
	}

	@After
	public void tearDown() {
		if (peer != null) peer.close();
		if (nearby != null && A2AnearbyService.isRunning()) nearby.onDestroy(); // stops its socket thread
		server.stop();
	}

	/** Registers another phone on the server as its app would (new registration key); returns its token. */
	static String registerPeer(VendorServer server, String imei) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(server.baseUrl() + "/anyness/newRegistrationId/").openConnection();
		http.setDoOutput(true);
		http.setRequestProperty("Authorization", "Token " + SdcUtils.md5Hex("#9valsadex.com" + imei) + " id1 #9 id2 " + imei);
		OutputStream out = http.getOutputStream();
		out.write(("{\"imei\":\"" + imei + "\",\"email\":\"#9\",\"nickname\":\"Peer\"}").getBytes("UTF-8"));
		out.close();
		assertEquals(200, http.getResponseCode());
		return server.device(imei).token;
	}

	/** The chat screen as the Nearby tab opens it for a device (no LAN address: the server relays). */
	static Intent chat(String imei, String ip) {
		return new Intent(RuntimeEnvironment.getApplication(), SdcNearbyMsgView.class).putExtra("nearbymsg_imei", imei)
				.putExtra("nearbymsg_username", "Peer").putExtra("nearbymsg_intro", "Model P")
				.putExtra("nearbymsg_avatar", "").putExtra("nearbymsg_whatsup", "hi").putExtra("nearbymsg_ip", ip);
	}

	static void pressBack(SdcNearbyMsgView view) {
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	static void send(SdcNearbyMsgView view, String text) {
		((TextView) view.findViewById(R.id.nearby_msg_content)).setText(text);
		view.findViewById(R.id.nearby_msg_send).performClick();
	}

	static String lastShown(SdcNearbyMsgView view) {
		ListAdapter list = ((ListView) view.findViewById(R.id.nearby_msgs_list)).getAdapter();
		return ((UserRecord) list.getItem(list.getCount() - 1)).getWhatsup();
	}

	@Test
	public void messageWithoutLanAddressGoesThroughTheServerRelayAndThePeerBecomesABuddy() throws Exception {
		ProfileFragmentTest.launch(server);
		registerPeer(server, PEER);
		SdcNearbyMsgView view = Robolectric.buildActivity(SdcNearbyMsgView.class, chat(PEER, null)).setup().get();
		send(view, "Hello over the server");
		assertTrue(AppHost.idleUntil(5000, () -> !server.messagesFor(PEER).isEmpty()
				&& server.device(ME).buddies.contains(PEER)));
		VendorServer.Message message = server.messagesFor(PEER).get(0);
		assertEquals(ME, message.from);
		assertEquals("Hello over the server", message.content.get("content"));
		assertEquals(ProfileFragmentTest.ownRow().getName(), message.content.get("fn"));
		assertEquals("Hello over the server", lastShown(view));
		SyncDatabase db = new SyncDatabase(view);
		db.open();
		assertEquals("Hello over the server", db.getMessages(PEER, -1L).get(0).getWhatsup());
		assertEquals("Peer", db.getContact(PEER).getName());
		db.close();
		// back: the command panel closes first, then the chat leaves (up to the main screen)
		view.findViewById(R.id.nearby_msg_more).performClick();
		assertTrue(view.emojiPopup.f());
		pressBack(view);
		assertTrue(!view.emojiPopup.f() && !view.isFinishing());
		pressBack(view);
		assertTrue(view.isFinishing());
	}

	@Test
	public void lanChatSendsAndReceivesThroughTheNearbyServiceAndOtherSendersAreOnlyNotified() throws Exception {
		ProfileFragmentTest.launch(server);
		Context app = RuntimeEnvironment.getApplication();
		SyncDatabase db = new SyncDatabase(app);
		db.open();
		db.insertContact(new SyncRecord(OTHER, "Other", "", "Model O", "", "", 0L, "", 0L));
		db.close();
		// the phone at 127.0.0.2 listens on the nearby port
		peer = new DatagramSocket(null);
		peer.setReuseAddress(true);
		peer.bind(new InetSocketAddress("127.0.0.2", 28002));
		// the chat screen starts and binds the nearby service; the system runs the start on the bound instance
		AppHost.wifiActive();
		ActivityController<SdcNearbyMsgView> controller = Robolectric.buildActivity(SdcNearbyMsgView.class, chat(PEER, "127.0.0.2"));
		SdcNearbyMsgView view = controller.setup().get();
		nearby = AppHost.startedService(A2AnearbyService.class);
		final Field socket = A2AnearbyService.class.getDeclaredField("sendSocket");
		socket.setAccessible(true);
		assertTrue(AppHost.idleUntil(5000, () -> socket.get(nearby) != null));
		send(view, "Hello: over the LAN");
		String[] line = receive("8003:").split(":");
		assertEquals("8003", line[0]);
		assertEquals(ME, line[2]);
		assertEquals("Hello: over the LAN", SdcUtils.encodeColons(line[5], false));
		// two sent in a row, before the nearby service gets to run: both go out
		send(view, "one");
		send(view, "two");
		assertTrue(receive("8003:").endsWith(":one"));
		assertTrue(receive("8003:").endsWith(":two"));

		reply("8003:Peer:" + PEER + "::Model P:Hi back");
		assertTrue(AppHost.idleUntil(5000, () -> "Hi back".equals(lastShown(view))));
		final String longer = new String(new char[300]).replace("\0", "long text ") + "end";
		reply("8003:Peer:" + PEER + "::Model P:" + longer); // a long message arrives whole
		assertTrue(AppHost.idleUntil(5000, () -> longer.equals(lastShown(view))));
		reply("8003:Other:" + OTHER + "::Model O:Not for this chat");
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(AppHost.idleUntil(5000, () -> shadowOf(notifications).size() == 1));
		assertEquals(longer, lastShown(view));
		controller.pause().stop();
	}

	@Test
	public void desktopChatCommandPanelResetsThePasswordThroughTheServer() throws Exception {
		ProfileFragmentTest.launch(server);
		String email = server.device(ME).email;
		SdcNearbyMsgView view = Robolectric.buildActivity(SdcNearbyMsgView.class, chat(ME + "_desktop", null)).setup().get();
		view.findViewById(R.id.nearby_msg_more).performClick();
		tap(view.getString(R.string.action_reset)); // the command on the panel
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("\n" + view.getString(R.string.confirmResetPwdTxt, email) + "\n",
				shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppHost.idleUntil(5000, () -> server.password(email) != null
				&& view.getString(R.string.resetPasswdContent, email, server.password(email)).equals(lastShown(view))));
		ListAdapter list = ((ListView) view.findViewById(R.id.nearby_msgs_list)).getAdapter();
		assertEquals(SdcUtils.getActionLabel(view, 1002), ((UserRecord) list.getItem(list.getCount() - 2)).getWhatsup());
	}

	@Test
	public void messageRowMenuOpensItsLinkCopiesOrDeletes() throws Exception {
		SyncDatabase db = new SyncDatabase(RuntimeEnvironment.getApplication());
		db.open();
		db.insertContact(new SyncRecord(PEER, "Peer", "", "Model P", "", "", 0L, "", 0L));
		A2AgcmIntentServiceTest.push(PEER, new JSONObject(A2AgcmIntentServiceTest.message("See this"))
				.put("fl", "http://www.app.example/shared/1").toString());
		assertTrue(AppHost.idleUntil(5000, () -> db.getMessages(PEER, -1L).size() == 1));
		Thread.sleep(5); // a message is keyed by its millisecond
		A2AgcmIntentServiceTest.push(PEER, A2AgcmIntentServiceTest.message("Plain text"));
		assertTrue(AppHost.idleUntil(5000, () -> db.getMessages(PEER, -1L).size() == 2));

		SdcNearbyMsgView view = Robolectric.buildActivity(SdcNearbyMsgView.class, chat(PEER, null)).setup().get();
		ListView list = (ListView) view.findViewById(R.id.nearby_msgs_list);
		assertEquals(2, list.getAdapter().getCount());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		AppHost.clickPopupItem(R.id.popupLinkMessage);
		Intent link = shadowOf(view).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://www.app.example/shared/1", link.getDataString());

		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		AppHost.clickPopupItem(R.id.popupCopyMessage);
		ClipboardManager clipboard = (ClipboardManager) view.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Plain text", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(view.getString(R.string.messageCopied), ShadowToast.getTextOfLatestToast());
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		AppHost.clickPopupItem(R.id.popupDeleteMessage);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(1, db.getMessages(PEER, -1L).size());
		db.close();
	}

	@Test
	public void chatOpenedAgainShowsItsHistoryOnceAndMessagesArrivingTogetherAllShow() throws Exception {
		SyncDatabase db = new SyncDatabase(RuntimeEnvironment.getApplication());
		db.open();
		db.insertContact(new SyncRecord(PEER, "Peer", "", "Model P", "", "", 0L, "", 0L));
		db.insertMessage(PEER, ME, "stored");
		db.close();
		ActivityController<SdcNearbyMsgView> controller = Robolectric.buildActivity(SdcNearbyMsgView.class, chat(PEER, "127.0.0.2")).setup();
		SdcNearbyMsgView view = controller.get();
		ListAdapter list = ((ListView) view.findViewById(R.id.nearby_msgs_list)).getAdapter();
		controller.pause().newIntent(chat(PEER, "127.0.0.2")).resume();
		assertEquals(1, list.getCount());

		// the nearby service hands over two messages before the screen's looper runs
		Field reply = SdcNearbyMsgView.class.getDeclaredField("replyMessenger");
		reply.setAccessible(true);
		for (String text : new String[] { "one", "two" }) {
			Bundle data = new Bundle();
			data.putString("nearbymsg_imei", PEER);
			data.putString("nearbymsg_username", "Peer");
			data.putString("nearbymsg_content", text);
			((Messenger) reply.get(view)).send(Message.obtain(null, 120, data));
		}
		ShadowLooper.idleMainLooper();
		assertEquals(3, list.getCount());
		assertEquals("two", lastShown(view));
	}

	@Test
	public void aLongChatShowsItsNewestHundredMessagesOldestFirst() {
		SyncDatabase db = new SyncDatabase(RuntimeEnvironment.getApplication());
		db.open();
		for (int i = 0; i <= 100; i++) {
			db.insertNearbyMessage(new UserRecord(PEER, ME, "", "", "message " + i, 1000L + i));
		}
		db.close();
		SdcNearbyMsgView view = Robolectric.buildActivity(SdcNearbyMsgView.class, chat(PEER, null)).setup().get();
		ListAdapter list = ((ListView) view.findViewById(R.id.nearby_msgs_list)).getAdapter();
		assertEquals(100, list.getCount());
		assertEquals("message 1", ((UserRecord) list.getItem(0)).getWhatsup());
		assertEquals("message 100", lastShown(view));
	}

	/** Taps the view described by label in the windows showing (the chat's command panel). */
	static void tap(String label) {
		WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
		for (View root : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
			ArrayList<View> found = new ArrayList<View>();
			root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
			if (!found.isEmpty()) {
				found.get(0).performClick();
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("nothing shows " + label);
	}

	/** The next datagram starting with prefix the peer gets (scans and probes pass by), the app's main looper running meanwhile. */
	private String receive(String prefix) throws Exception {
		DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
		peer.setSoTimeout(50);
		for (int i = 0; i < 100; i++) {
			ShadowLooper.idleMainLooper();
			try {
				peer.receive(packet);
				String text = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
				if (text.startsWith(prefix)) return text;
			} catch (SocketTimeoutException e) {
				// not yet
			}
		}
		throw new AssertionError("the peer got nothing");
	}

	private void reply(String text) throws Exception {
		byte[] data = text.getBytes("UTF-8");
		peer.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), 28002));
	}
}
