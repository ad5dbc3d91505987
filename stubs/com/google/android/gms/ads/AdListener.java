/* Stand-in for Google Mobile Ads (no registry serves it): no ad is ever delivered here. */
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdOpened() {
	}
}
