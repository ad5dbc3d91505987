package com.norletor.filemanager.filedialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.valsadex.softdatacable.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The Phone tab's dialogs that FileOperationManager builds: new folder/file, rename, properties, open. */
@RunWith(RobolectricTestRunner.class)
public class FileOperationManagerTest extends PhoneTab {

	private void moreMenu(int item) {
		fm.moreMenu.getMenu().performIdentifierAction(item, 0);
		ShadowLooper.idleMainLooper();
	}

	private void enter(TextView input, String text, AlertDialog dialog) {
		input.setText(text);
		click(dialog, AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void newFolderAndNewFileAreCreatedAndListedAndAnExistingNameIsRefused() throws Exception {
		open(home);
		moreMenu(R.id.popupAbNewFolder);
		enter(fm.fileManagerHelper.createInput, " photos ", latestDialog());
		await("reload", () -> loading() == null);
		assertTrue(new File(home, "photos").isDirectory());
		assertListed(fm, "photos");

		moreMenu(R.id.popupAbNewFile);
		enter(fm.fileManagerHelper.createInput, "todo.txt", latestDialog());
		await("reload", () -> loading() == null);
		assertTrue(new File(home, "todo.txt").isFile());
		assertListed(fm, "photos", "todo.txt");

		moreMenu(R.id.popupAbNewFile);
		enter(fm.fileManagerHelper.createInput, "photos", latestDialog());
		assertEquals("photos already exists", ShadowToast.getTextOfLatestToast());
		assertTrue(new File(home, "photos").isDirectory());
	}

	@Test
	public void renameMovesTheFileAndAnExistingNameAsksKeepBothOrOverwrite() throws Exception {
		write(new File(home, "a.txt"), "A");
		write(new File(home, "b.txt"), "B");
		write(new File(home, "c.txt"), "C");
		open(home);
		longClick("a.txt", 5);
		enter(fm.fileManagerHelper.renameInput, "z.txt", latestDialog());
		await("reload", () -> loading() == null);
		assertEquals("A", read(new File(home, "z.txt")));
		assertFalse(new File(home, "a.txt").exists());
		assertListed(fm, "z.txt");

		// Taken name, answer 0: the name gets "(2)".
		longClick("z.txt", 5);
		enter(fm.fileManagerHelper.renameInput, "b.txt", latestDialog());
		AlertDialog conflict = fm.fileManagerHelper.renameConflictDialog;
		assertTrue(conflict.isShowing());
		shadowOf(conflict).clickOnItem(0);
		await("reload", () -> loading() == null);
		assertEquals("A", read(new File(home, "b(2).txt")));
		assertEquals("B", read(new File(home, "b.txt")));

		// Taken name, answer 1: overwrite.
		longClick("c.txt", 5);
		enter(fm.fileManagerHelper.renameInput, "b.txt", latestDialog());
		shadowOf(fm.fileManagerHelper.renameConflictDialog).clickOnItem(1);
		await("reload", () -> loading() == null);
		assertEquals("C", read(new File(home, "b.txt")));
		assertFalse(new File(home, "c.txt").exists());
		assertEquals(2, home.list().length);
	}

	@Test
	public void propertiesShowTheFolderSizeCountedInTheBackground() throws Exception {
		write(new File(home, "p/one.bin"), new String(new char[1000]).replace('\0', 'x'));
		write(new File(home, "p/sub/two.bin"), new String(new char[536]).replace('\0', 'y'));
		open(home);
		longClick("p", 6);
		TextView info = fm.fileManagerHelper.infoView;
		assertTrue(latestDialog().isShowing());
		String size = string(R.string.fileSizeTxt) + "\t\t\t1.5 KB";
		await("size", () -> info.getText().toString().endsWith(size));
		assertTrue(info.getText().toString().contains(new File(home, "p").getPath()));
	}

	/** Taps a file row and returns the activity the app starts for it. */
	private Intent tapFile(String name) throws Exception {
		int position = row(name);
		fm.fileListView.performItemClick(null, position + 1, position + 1);
		await("reaction to " + name, () -> shadowOf(ui).peekNextStartedActivity() != null || latestDialog() != null && latestDialog().isShowing());
		return shadowOf(ui).getNextStartedActivity();
	}

	@Test
	public void tappedFileOpensByItsTypeAndAnUnknownTypeAsTheTypePicked() throws Exception {
		write(new File(home, "a.txt"), "A");
		write(new File(home, "data.qqz"), "?");
		open(home);
		Intent view = tapFile("a.txt");
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("file://" + new File(home, "a.txt"), view.getDataString());
		assertEquals("text/plain", view.getType());

		assertEquals(null, tapFile("data.qqz"));
		AlertDialog openAs = latestDialog();
		shadowOf(openAs).clickOnItem(1);
		view = shadowOf(ui).getNextStartedActivity();
		assertEquals("file://" + new File(home, "data.qqz"), view.getDataString());
		assertEquals("image/*", view.getType());
	}
}
