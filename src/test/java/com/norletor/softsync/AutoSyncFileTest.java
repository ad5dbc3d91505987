package com.norletor.softsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.valsadex.softdatacable.R;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The folder picker, as the task form starts it for a result. */
@RunWith(RobolectricTestRunner.class)
public class AutoSyncFileTest {

	private static void open(final AutoSyncFile picker, ListView list, String name) throws Exception {
		list.performItemClick(null, position(picker, name), 0);
		SyncRig.waitFor("listing", new Callable<Boolean>() {
			public Boolean call() {
				return picker.progressBar.getVisibility() != View.VISIBLE;
			}
		});
	}

	private static int position(AutoSyncFile picker, String name) {
		for (int i = 0; i < picker.items.size(); i++) {
			if (picker.items.get(i).getName().equals(name)) {
				return i;
			}
		}
		throw new AssertionError("no row " + name + " in " + picker.items);
	}

	private static void check(AutoSyncFile picker, ListView list, String name) {
		int p = position(picker, name);
		((CheckBox) list.getAdapter().getView(p, null, list).findViewById(R.id.syncitem_checkBox)).performClick();
	}

	@Test
	public void rootListsStorageThenUpToThreeFoldersAreReturned() throws Exception {
		File sdcard = SyncRig.phone();
		for (String d : new String[] { "a", "b", "c", "d" }) {
			new File(sdcard, d).mkdir();
		}
		SyncRig.file(sdcard, "notes.txt", 3);
		AutoSyncNew form = Robolectric.buildActivity(AutoSyncNew.class).setup().get();
		form.findViewById(R.id.autoSyncNewTapLocalBtn).performClick();
		Intent start = shadowOf(form).getNextStartedActivityForResult().intent;

		final AutoSyncFile picker = Robolectric.buildActivity(AutoSyncFile.class, start).setup().get();
		ListView list = (ListView) picker.findViewById(R.id.auto_sync_filelist);
		SyncRig.waitFor("storage roots", new Callable<Boolean>() {
			public Boolean call() {
				return !picker.items.isEmpty() && picker.progressBar.getVisibility() != View.VISIBLE;
			}
		});
		String root = sdcard.getPath();
		assertTrue(picker.items.get(position(picker, root)).isPinned());
		open(picker, list, root);
		assertEquals(6, picker.items.size()); // a-d, Android and the parent row
		// Up from a storage root goes back to the list of roots.
		open(picker, list, picker.getString(R.string.parentDirTxt));
		assertTrue(picker.items.get(position(picker, root)).isPinned());
		open(picker, list, root);
		check(picker, list, "a");
		check(picker, list, "c");
		check(picker, list, "d");
		check(picker, list, "b");
		assertEquals(picker.getString(R.string.syncMaxDirAllowed), ShadowToast.getTextOfLatestToast());
		assertFalse(picker.items.get(position(picker, "b")).isChecked());

		picker.actionMode.getMenu().performIdentifierAction(100, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(new HashSet<String>(Arrays.asList(root + "/a", root + "/c", root + "/d")), new HashSet<String>(
				shadowOf(picker).getResultIntent().getStringArrayListExtra("syncChosedDir")));
	}
}
