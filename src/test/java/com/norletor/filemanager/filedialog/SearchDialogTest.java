package com.norletor.filemanager.filedialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;

import com.valsadex.softdatacable.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Search in the shown folder: the toolbar's search button, SearchDialog, the search run and its result list. */
@RunWith(RobolectricTestRunner.class)
public class SearchDialogTest extends PhoneTab {

	private List<String> search(String keyword, boolean matchCase, boolean all) throws Exception {
		fm.searchButton.performClick();
		SearchDialog dialog = (SearchDialog) ShadowDialog.getLatestDialog();
		assertEquals(string(R.string.search) + " " + string(R.string.ReceivedFilesTxt), org.robolectric.Shadows.shadowOf(dialog).getTitle());
		((EditText) dialog.findViewById(R.id.searchedit)).setText(keyword);
		((CheckBox) dialog.findViewById(R.id.searchcase)).setChecked(matchCase);
		((CheckBox) dialog.findViewById(R.id.searchall)).setChecked(all);
		dialog.findViewById(R.id.searchok).performClick();
		ShadowLooper.idleMainLooper();
		List<String> found = new ArrayList<String>();
		if (keyword.trim().isEmpty()) {
			return found;
		}
		// Ended: the "leave search" row is listed, the status says done and the spinner is gone.
		String done = fm.getString(R.string.done_search, keyword.trim());
		await("search end", () -> fm.getCurrentList().size() > 0 && fm.getCurrentList().get(0).getFileType() == 10 && done.equals(field("searchPath"))
				&& !((Dialog) field("searchDialog")).isShowing());
		for (FileItem item : fm.getCurrentList()) {
			found.add(item.getFileType() == 10 ? "<back>" : item.getPath().substring(home.getPath().length() + 1));
		}
		java.util.Collections.sort(found);
		return found;
	}

	@Test
	public void keywordFindsNamesInTheFolderAndItsSubfoldersByCaseWithOnlyStarAsWildcard() throws Exception {
		write(new File(home, "Note.txt"), "1");
		write(new File(home, "sub/notes.md"), "2");
		write(new File(home, "sub/deeper/other.txt"), "3");
		open(home);
		assertEquals("[<back>, Note.txt, sub/notes.md]", search(" note ", false, false).toString());
		// A result renamed from the list stays in its own folder.
		longClick("notes.md", 5);
		fm.fileManagerHelper.renameInput.setText("n.md");
		click(latestDialog(), android.app.AlertDialog.BUTTON_POSITIVE);
		assertEquals("2", read(new File(home, "sub/n.md")));
		assertEquals(false, new File(home, "n.md").exists());
		write(new File(home, "sub/notes.md"), "2");
		open(home);
		assertEquals("[<back>, sub/notes.md]", search("note", true, false).toString());
		// Only "*" is a wildcard: "(2)", as keep-both names files, and "[" match themselves.
		write(new File(home, "a(2).txt"), "4");
		write(new File(home, "b2.txt"), "5");
		write(new File(home, "x[1].txt"), "6");
		open(home);
		assertEquals("[<back>, a(2).txt]", search("(2)", false, false).toString());
		open(home);
		assertEquals("[<back>, x[1].txt]", search("[1", false, false).toString());
		open(home);
		assertEquals("[<back>, b2.txt]", search("B*t", false, false).toString());
		open(home);
		search("  ", false, false);
		assertEquals(string(R.string.keyword_empty), ShadowToast.getTextOfLatestToast());
	}
}
