/*
 * Runs the selection action bar for AutoSyncFile. It adds an accept item with id 100 and a cancel
 * item with id 101, both always shown with text. Only accept calls finishWithSelection, and every
 * tap ends the mode. When the mode is torn down, every entry is unchecked and the owner is told
 * the mode was dismissed.
 */
package com.norletor.softsync;

import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.valsadex.softdatacable.R;

final class FileActionModeCallback implements ActionMode.Callback {
	final AutoSyncFile owner;

	public FileActionModeCallback(AutoSyncFile file) {
		this.owner = file;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		switch (item.getItemId()) {
		case 100:
			owner.finishWithSelection();
			break;
		default:
			break;
		}
		// Cancel (101) takes the default branch, so it only finishes the mode. Accept runs
		// finishWithSelection first, so the selection is read before onDestroyActionMode clears
		// the checks.
		mode.finish();
		return true;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		MenuItem item = menu.add(1, 100, 1,
				owner.getResources().getString(R.string.acceptUpperTxt));
		MenuItem item2 = menu.add(1, 101, 2,
				owner.getResources().getString(R.string.cancelUpperTxt));
		MenuItemCompat.setShowAsAction(item,
				MenuItemCompat.SHOW_AS_ACTION_ALWAYS
						| MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		MenuItemCompat.setShowAsAction(item2,
				MenuItemCompat.SHOW_AS_ACTION_ALWAYS
						| MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// Clears every entry's checked flag and refreshes the list so no checkbox stays ticked
		// once the bar is gone.
		for (int i = 0; i < owner.items.size(); i++) {
			SyncEntry ai = owner.items.get(i);
			ai.setChecked(false);
		}
		owner.adapter.notifyDataSetChanged();
		owner.actionModeDismissed = true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Returning false tells the framework the menu was not changed on refresh.
		return false;
	}
}
