/* Stand-in for the legacy Google AdMob SDK (no registry serves it): no ad is ever delivered here. */
package com.google.ads;

public interface Ad {
}
