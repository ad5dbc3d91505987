/* Stand-in for Google Mobile Ads (no registry serves it): no ad is ever delivered here. */
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
	public static void initialize(Context context, String applicationId) {
	}
}
