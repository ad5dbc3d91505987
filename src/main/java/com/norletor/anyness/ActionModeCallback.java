/*
 * Drives the contextual action bar for the image browser. Creation adds one always-visible accept
 * item with id 100, and clicking it asks the browser to submit the selection. Ending the mode
 * clears every image's selected flag, redraws the grid and sets the browser's actionModeStale
 * flag.
 */
package com.norletor.anyness;

import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.valsadex.softdatacable.R;

final class ActionModeCallback implements ActionMode.Callback {
	final A2AanynessImageBrowser browser;

	public ActionModeCallback(A2AanynessImageBrowser browser) {
		this.browser = browser;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		switch(item.getItemId()) {
		case 100:
			browser.submitSelection();
			break;
		}
		// Every click finishes the mode, which leads to onDestroyActionMode and clears the
		// selection.
		mode.finish();
		return true;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		MenuItemCompat.setShowAsAction(menu.add(1, 100, 1, browser.getResources().getString(R.string.acceptUpperTxt)), 
				MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT | MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		for(int i = 0; i < browser.items.size(); i++) {
			((MediaImage) browser.items.get(i)).setSelected(false);
		}
		browser.imageAdapter.notifyDataSetChanged();
		browser.actionModeStale = true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Returning false reports that the menu was left unchanged on refresh.
		return false;
	}
}
