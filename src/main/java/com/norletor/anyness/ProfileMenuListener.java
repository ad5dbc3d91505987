/*
 * Handles the profile popup menu. The report item opens the HelpFeedback activity, and the beta
 * item opens the app's testing page with ACTION_VIEW. Any exception from starting that viewer is
 * swallowed.
 */
package com.norletor.anyness;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

import com.valsadex.softdatacable.R;
import com.norletor.softdatacable.HelpFeedback;

class ProfileMenuListener implements PopupMenu.OnMenuItemClickListener {
	final ProfileFragment owner;
	
	ProfileMenuListener(ProfileFragment owner) {
		this.owner = owner;
	}
	
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.popupProfileReport: {
				Intent mailIntent = new Intent();
				mailIntent.setClass(owner.getActivity(), HelpFeedback.class);
				owner.startActivity(mailIntent);
				break;
			}
			
			case R.id.popupProfileBeta: {
				try {
					Uri uri = Uri.parse("https://play.google.com/apps/testing/com.valsadex.softdatacable");
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					owner.startActivity(intent);
				} catch (Exception e) {
				}
				break;
			}
		}
		
		// Returns false for every item, including the two it handles.
		return false;
	}
}
