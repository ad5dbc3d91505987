/* Stand-in for Google Mobile Ads (no registry serves it): no ad is ever delivered here. */
package com.google.android.gms.ads;

public final class AdSize {
	public static final AdSize SMART_BANNER = new AdSize();
}
