/*
 * Reacts to ad events for its SdcMainUi owner: a finished load hands owner.adView to showAdView,
 * and opening the ad hides the ad container if it is visible.
 */
package com.valsadex.sdc.ui;

import android.view.View;

import com.google.android.gms.ads.AdListener;

class AdLoadListener extends AdListener {

	final SdcMainUi owner;
	
	AdLoadListener(SdcMainUi owner) {
		this.owner = owner;
	}
	
	@Override
    public void onAdLoaded() {
		owner.showAdView(owner.adView);
	}
	
	@Override
	public void onAdOpened() {
		//close
		if (owner.adContainer != null && owner.adContainer.getVisibility() == View.VISIBLE) {
			owner.adContainer.setVisibility(View.GONE);
		}
	}
}
