package com.norletor.anyness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.norletor.softsync.SyncDatabase;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import vendorserver.VendorServer;

/** Managing saved contacts from the Nearby tab's menu: mark, choose all, delete here and on the server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class SdcManageContactsTest {
	static final String ME = ProfileFragmentTest.IMEI, PEER = SdcNearbyMsgViewTest.PEER, OTHER = SdcNearbyMsgViewTest.OTHER;
	private VendorServer server;

	@Before
	public void setUp() throws Exception {
		AppHost.phone("127.0.0.1", ME);
		server = AppHost.server();
		AppHost.freshSingletons();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static SyncRecord contact(String imei) {
		SyncDatabase db = new SyncDatabase(RuntimeEnvironment.getApplication());
		db.open();
		try {
			return db.getContact(imei);
		} finally {
			db.close();
		}
	}

	@Test
	public void markedContactsAreDeletedHereAndRemovedAsBuddiesOnTheServer() throws Exception {
		SdcMainUi ui = ProfileFragmentTest.launch(server);
		SdcNearbyMsgViewTest.registerPeer(server, PEER);
		SdcNearbyMsgViewTest.registerPeer(server, OTHER);
		SyncDatabase db = new SyncDatabase(ui);
		db.open();
		db.insertContact(new SyncRecord(PEER, "Peer", "", "Model P", "", "", 0L, "", 0L));
		db.insertContact(new SyncRecord(OTHER, "Other", "", "Model O", "", "", 0L, "", 0L));
		db.close();
		server.device(ME).buddies.add(PEER);
		server.device(ME).buddies.add(OTHER);

		ui.findViewById(R.id.id_indicator_three).performClick();
		ShadowLooper.idleMainLooper();
		ui.findViewById(R.id.sdc_main_ab_more).performClick();
		AppHost.clickPopupItem(R.id.popupAbNearbyManage);
		Intent open = shadowOf(ui).getNextStartedActivity();
		assertEquals(SdcManageContacts.class.getName(), open.getComponent().getClassName());
		SdcManageContacts screen = Robolectric.buildActivity(SdcManageContacts.class, open).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.managecontacts_list);
		// not this phone itself: the two phones and this user's desktop (the Phone tab saves it)
		assertEquals(3, list.getAdapter().getCount());
		int peerRow = -1;
		for (int i = 0; i < 3; i++)
			if (PEER.equals(((com.norletor.apdatacable.DeviceInfo) list.getAdapter().getItem(i)).getImei())) peerRow = i;

		screen.findViewById(R.id.managecontacts_delete).performClick();
		assertEquals(screen.getString(R.string.noContactChosen), ShadowToast.getTextOfLatestToast());
		// choose all twice clears the marks again; then one marked by tapping it
		screen.findViewById(R.id.managecontacts_chooseall).performClick();
		screen.findViewById(R.id.managecontacts_chooseall).performClick();
		list.performItemClick(null, peerRow, 0);
		screen.findViewById(R.id.managecontacts_delete).performClick();
		assertEquals(screen.getResources().getString(R.string.contactCountDeleted, 1), ShadowToast.getTextOfLatestToast());
		assertEquals(2, list.getAdapter().getCount());
		assertNull(contact(PEER));
		assertTrue(AppHost.idleUntil(5000, () -> !server.device(ME).buddies.contains(PEER)));
		assertTrue(server.device(ME).buddies.contains(OTHER));

		screen.findViewById(R.id.managecontacts_chooseall).performClick();
		screen.findViewById(R.id.managecontacts_delete).performClick();
		assertEquals(0, list.getAdapter().getCount());
		assertNull(contact(OTHER));
		assertNull(contact(ME + "_desktop"));
		assertTrue(AppHost.idleUntil(5000, () -> server.device(ME).buddies.isEmpty()));
		assertFalse(contact(ME) == null);
	}
}
