/* Stand-in for Google Play services (no registry serves it): Play services are not available here. */
package com.google.android.gms.common;

public final class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
}
