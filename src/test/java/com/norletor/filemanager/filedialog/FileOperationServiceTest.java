package com.norletor.filemanager.filedialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.norletor.softdatacable.AppConfig;
import com.valsadex.softdatacable.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Copy, move and delete from the Phone tab, run by the bound FileOperationService. */
@RunWith(RobolectricTestRunner.class)
public class FileOperationServiceTest extends PhoneTab {

	@Test
	public void checkedFilesCopiedThroughCopyMenuArePastedIntoAnotherFolder() throws Exception {
		write(new File(home, "a.txt"), "alpha");
		write(new File(home, "b.txt"), "beta");
		new File(home, "dest").mkdirs();
		open(home);
		check("a.txt");
		check("b.txt");
		tapMenu(false, R.id.menu_copy);
		assertEquals(2, fm.fileManagerHelper.clipItems.size());
		tap("dest");
		tapMenu(true, R.id.menu_paste);
		await("paste done", () -> !fm.fileManagerHelper.operationRunning && loading() == null);
		assertEquals("alpha", read(new File(home, "dest/a.txt")));
		assertEquals("beta", read(new File(home, "dest/b.txt")));
		assertTrue(new File(home, "a.txt").exists());
		assertEquals(string(R.string.operationDoneTxt), ShadowToast.getTextOfLatestToast());
		assertListed(fm, "a.txt", "b.txt");
	}

	@Test
	public void folderCutFromLongClickMenuIsMovedByPasteAndMergedIntoOneOfItsName() throws Exception {
		write(new File(home, "docs/inner/n.txt"), "note");
		new File(home, "dest").mkdirs();
		open(home);
		longClick("docs", 3);
		assertTrue(fm.pastePopup.isShowing());
		tap("dest");
		tapMenu(true, R.id.menu_paste);
		await("move done", () -> !fm.fileManagerHelper.operationRunning && loading() == null);
		assertEquals("note", read(new File(home, "dest/docs/inner/n.txt")));
		assertFalse(new File(home, "docs").exists());
		assertListed(fm, "docs");
		assertTrue(fm.fileManagerHelper.clipItems.isEmpty());

		// Overwriting a folder of that name merges into it, as a copy does: its other files stay.
		write(new File(home, "docs/inner/n.txt"), "note 2");
		write(new File(home, "dest/docs/keep.txt"), "kept");
		open(home);
		longClick("docs", 3);
		tap("dest");
		tapMenu(true, R.id.menu_paste);
		answer(0);
		await("move done", () -> !fm.fileManagerHelper.operationRunning);
		assertEquals("note 2", read(new File(home, "dest/docs/inner/n.txt")));
		assertEquals("kept", read(new File(home, "dest/docs/keep.txt")));
		assertFalse(new File(home, "docs").exists());
	}

	@Test
	public void checkedFolderAndFileAreDeletedAfterConfirmation() throws Exception {
		write(new File(home, "old/deep/x.bin"), "x");
		write(new File(home, "z.txt"), "z");
		write(new File(home, "keep.txt"), "k");
		open(home);
		// Select all from the toolbar's menu, then untick one row.
		fm.moreMenu.getMenu().performIdentifierAction(R.id.popupAbSelectAll, 0);
		ShadowLooper.idleMainLooper();
		assertEquals(3, fm.getSelectedCount());
		check("keep.txt");
		TextView label = (TextView) fm.actionPopup.getContentView().findViewById(R.id.menu_deleteTxt);
		assertEquals(string(R.string.menuDeleteTxt) + " (2)", label.getText().toString());
		tapMenu(false, R.id.menu_delete);
		AlertDialog confirm = latestDialog();
		click(confirm, AlertDialog.BUTTON_POSITIVE);
		await("delete done", () -> !fm.fileManagerHelper.operationRunning && fm.getCurrentList().size() == 1);
		assertFalse(new File(home, "old").exists());
		assertFalse(new File(home, "z.txt").exists());
		assertListed(fm, "keep.txt");
		assertEquals(string(R.string.operationDoneTxt), ShadowToast.getTextOfLatestToast());
	}

	/** Answers the conflict dialog the service waits on: 0 overwrite, 1 skip, 2 keep both, 3 cancel, 4 apply to all. */
	private void answer(int... items) throws Exception {
		await("conflict dialog", () -> fm.fileManagerHelper.transferDialog != null && fm.fileManagerHelper.transferDialog.isShowing());
		AlertDialog dialog = (AlertDialog) fm.fileManagerHelper.transferDialog;
		for (int item : items) {
			shadowOf(dialog).clickOnItem(item);
		}
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void existingTargetsAreOverwrittenSkippedKeptBothOrCancelledAsAnswered() throws Exception {
		String[] names = { "a.txt", "b.txt", "c.txt", "d.txt", "e.txt" };
		for (String name : names) {
			write(new File(home, name), "new " + name);
			write(new File(home, "dest/" + name), "old " + name);
		}
		open(home);
		for (String name : names) {
			check(name);
		}
		tapMenu(false, R.id.menu_copy);
		tap("dest");
		tapMenu(true, R.id.menu_paste);
		answer(0);
		answer(1);
		answer(2);
		answer(4, 1);
		await("paste done", () -> !fm.fileManagerHelper.operationRunning);
		File dest = new File(home, "dest");
		assertEquals("new a.txt", read(new File(dest, "a.txt")));
		assertEquals("old b.txt", read(new File(dest, "b.txt")));
		assertEquals("old c.txt", read(new File(dest, "c.txt")));
		assertEquals("new c.txt", read(new File(dest, "c(2).txt")));
		assertEquals("old d.txt", read(new File(dest, "d.txt")));
		assertEquals("old e.txt", read(new File(dest, "e.txt")));
		assertEquals(6, dest.list().length);

		// Cancel at a conflict ends the paste there.
		open(home);
		longClick("a.txt", 2);
		tap("dest");
		tapMenu(true, R.id.menu_paste);
		answer(3);
		await("paste cancelled", () -> !fm.fileManagerHelper.operationRunning);
		assertEquals(6, dest.list().length);
		assertEquals("old b.txt", read(new File(dest, "b.txt")));

		// The progress dialog's Cancel, while the service waits for an answer, ends it too.
		open(home);
		longClick("b.txt", 2);
		tap("dest");
		tapMenu(true, R.id.menu_paste);
		await("conflict dialog", () -> fm.fileManagerHelper.transferDialog != null && fm.fileManagerHelper.transferDialog.isShowing());
		click(fm.fileManagerHelper.progressDialog, ProgressDialog.BUTTON_NEGATIVE);
		assertEquals(string(R.string.cancelOperation), ShadowToast.getTextOfLatestToast());
		await("service ended", () -> !fm.fileManagerHelper.service.isRunning() && !fm.fileManagerHelper.transferDialog.isShowing());
		assertEquals(6, dest.list().length);
		assertEquals("old b.txt", read(new File(dest, "b.txt")));
	}

	@Test
	public void aSourceGoneBeforeThePasteFailsItWhileTheOthersAreCopied() throws Exception {
		write(new File(home, "a.txt"), "alpha");
		write(new File(home, "gone.txt"), "g");
		new File(home, "dest").mkdirs();
		open(home);
		check("gone.txt");
		check("a.txt");
		tapMenu(false, R.id.menu_copy);
		new File(home, "gone.txt").delete();
		tap("dest");
		tapMenu(true, R.id.menu_paste);
		await("paste ended", () -> !fm.fileManagerHelper.operationRunning);
		assertEquals(string(R.string.operationFailedTxt), ShadowToast.getTextOfLatestToast());
		assertEquals("alpha", read(new File(home, "dest/a.txt")));
		assertEquals(1, new File(home, "dest").list().length);
	}

	@Test
	public void progressShowsTheFileAndRunInBackgroundNotifiesUntilTheCopyEnds() throws Exception {
		write(new File(home, "a.txt"), "1234567890");
		write(new File(home, "b.txt"), "new");
		write(new File(home, "dest/b.txt"), "old");
		open(home);
		check("a.txt");
		check("b.txt");
		tapMenu(false, R.id.menu_copy);
		tap("dest");
		tapMenu(true, R.id.menu_paste);
		// a.txt is copied before the service stops at b.txt's conflict.
		await("conflict dialog", () -> fm.fileManagerHelper.transferDialog != null && fm.fileManagerHelper.transferDialog.isShowing());
		ProgressDialog progress = fm.fileManagerHelper.progressDialog;
		assertTrue(progress.isShowing());
		assertEquals(10, progress.getMax());
		assertEquals(10, progress.getProgress());
		TextView message = (TextView) progress.findViewById(android.R.id.message);
		assertEquals(string(R.string.fromTxt) + ": " + new File(home, "a.txt") + "\n\n" + string(R.string.toTxt) + ": " + new File(home, "dest/a.txt")
				+ "\n\n(Size: 10 B)", message.getText().toString());
		click(progress, ProgressDialog.BUTTON_NEUTRAL);
		assertFalse(progress.isShowing());
		NotificationManager nm = (NotificationManager) ui.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(nm).getNotification(1101);
		assertEquals(string(R.string.fileOperationTxt), shadowOf(shown).getContentTitle());
		answer(0);
		await("copy done", () -> !fm.fileManagerHelper.operationRunning);
		assertEquals("new", read(new File(home, "dest/b.txt")));
		assertEquals(null, shadowOf(nm).getNotification(1101));
		assertTrue("hidden progress dialog closed", shadowOf(progress).hasBeenDismissed());
	}

	@Test
	public void folderIsNotPastedIntoItselfButIntoASiblingOfSimilarName() throws Exception {
		write(new File(home, "x/y/f.txt"), "f");
		open(home);
		longClick("x", 2);
		tap("x");
		tap("y");
		tapMenu(true, R.id.menu_paste);
		await("refused", () -> !fm.fileManagerHelper.operationRunning);
		assertEquals(string(R.string.targetInSourceTxt), ShadowToast.getTextOfLatestToast());
		assertEquals(1, new File(home, "x/y").list().length);

		// A sibling whose name starts with the folder's is not inside it.
		new File(home, "x2").mkdirs();
		open(home);
		longClick("x", 2);
		tap("x2");
		tapMenu(true, R.id.menu_paste);
		await("copied", () -> !fm.fileManagerHelper.operationRunning);
		assertEquals("f", read(new File(home, "x2/x/y/f.txt")));
	}

	@Test
	public void rootAccessSavedInSettingsMakesMoveAndDeleteRunAsShellCommandsUnderASpinner() throws Exception {
		// Saved by the Settings screen in an earlier run; this start reads it.
		SharedPreferences prefs = ui.getSharedPreferences("SoftDataCable", Context.MODE_PRIVATE);
		prefs.edit().putBoolean("pref_enableRootAccess", true).commit();
		try {
			launch();
			write(new File(home, "my docs/n.txt"), "note");
			new File(home, "dest").mkdirs();
			open(home);
			longClick("my docs", 3);
			tap("dest");
			tapMenu(true, R.id.menu_paste);
			await("move done", () -> !fm.fileManagerHelper.operationRunning);
			assertEquals("note", read(new File(home, "dest/my docs/n.txt")));
			assertFalse(new File(home, "my docs").exists());
			boolean spinner = false;
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				spinner |= dialog instanceof DialogHelper && string(R.string.fileOperationTxt).equals(String.valueOf(shadowOf(dialog).getTitle()));
			}
			assertTrue("root spinner shown", spinner);

			open(home);
			longClick("dest", 4);
			click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
			await("delete done", () -> !fm.fileManagerHelper.operationRunning);
			assertFalse(new File(home, "dest").exists());
		} finally {
			AppConfig.setRootAccess(false);
		}
	}
}
