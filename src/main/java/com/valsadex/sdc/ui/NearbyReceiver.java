/*
 * Handles the nearby broadcast for the main screen: when the action matches, it resets the
 * indicators, highlights the first one, jumps to page 0 without animation and hands the intent to
 * the first fragment.
 */
package com.valsadex.sdc.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class NearbyReceiver extends BroadcastReceiver {
	
	final SdcMainUi owner;
	
	NearbyReceiver(SdcMainUi owner) {
		this.owner = owner;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action != null && action.equals("com.norletor.filemanager.nearby")) {
			owner.resetIndicators();
			owner.indicators.get(0).setIconAlpha(1.0f);
			owner.viewPager.setCurrentItem(0, false);
			((FileManagerFragment) owner.fragments.get(0)).handleNearbyRequest(intent);
		}
	}

}
