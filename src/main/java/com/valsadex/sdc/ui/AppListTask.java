/*
 * Loads a list off the UI thread, then fills the fragment's current adapter with it.
 * doInBackground calls loadApps, which remembers the path and, depending on the owner's view mode,
 * lists that directory or, in mode 2, the installed apps. onPostExecute passes the result to
 * showApps, which updates the tip text and view visibility, replaces the contents of the owner's
 * cached list and dismisses any loading dialog.
 */
package com.valsadex.sdc.ui;

import android.os.AsyncTask;
import android.view.View;

import com.valsadex.softdatacable.R;

import java.util.List;

public class AppListTask extends AsyncTask<String, Integer, List> {
	
	final FileManagerFragment owner;
	
	private String currentPath;
	
	public AppListTask(FileManagerFragment owner) {
		this.owner = owner;
	}
	
	/**
	 * currentPath is set here on the background thread and read later by showApps to decide
	 * whether the empty-home hint applies.
	 */
	protected List loadApps(String... params) {
		currentPath = params[0];
		if (owner.getViewMode() != 2) {
			return owner.listDirectory(currentPath);
		} else {
			return owner.loadInstalledApps();
		}
	}
	
	/**
	 * A null result skips every view update, but the loading dialog is still dismissed.
	 */
	protected void showApps(List files) {
		if (files != null) {
			owner.updateCardsTips();
			if (owner.getViewMode() == 2) {
				String cardTips;
				if (owner.showInstalledApps) {
					cardTips = owner.getResources().getString(R.string.systemAppsTxt)+" "+
						owner.getResources().getString(R.string.displayItems, files.size());
				} else {
					cardTips = owner.getResources().getString(R.string.AppsTxt)+" "+
						owner.getResources().getString(R.string.displayItems, files.size());
				}				
				owner.headerCardsTips.setText(cardTips);
			}
			owner.fileListView.setVisibility(View.VISIBLE);
			owner.fileGridView.setVisibility(View.GONE);
			//show the empty hint for an empty home folder
			if (currentPath.equals(owner.homePath)
					&& owner.getViewMode() == 0 
					&& files.size() <= 0) {
				// The empty hint appears only for the home folder in view mode 0; other empty
				// lists just show nothing.
				owner.receivedNoneText.setVisibility(View.VISIBLE);
			} else {
				owner.receivedNoneText.setVisibility(View.GONE);
				owner.fileListView.invalidate();
			}
			// The list is cleared and refilled in place, and then the view scrolls to the top and
			// the adapter is notified.
			List clist = owner.getCurrentList(); //cached list for current layout
			clist.clear();
			clist.addAll(files);
			
			owner.activeListView.setSelection(0);
			owner.currentAdapter.notifyDataSetChanged();
		}
		if (owner.loadingDialog != null && owner.loadingDialog.isShowing()) {
			try {
				owner.loadingDialog.dismiss();
				owner.loadingDialog = null;
			} catch (Exception ex) {}
		}
	}
	
	@Override
	protected List doInBackground(String... params) {
		return loadApps(params);
	}
	
	@Override
	protected void onPostExecute(List v) {
		showApps(v);
	}
}
