/* Stand-in for Google's InstanceID (no registry serves it): Play services are not available here, so no token is issued. */
package com.google.android.gms.iid;

import android.content.Context;

import java.io.IOException;

public final class InstanceID {
	public static InstanceID getInstance(Context context) {
		return new InstanceID();
	}

	public String getToken(String authorizedEntity, String scope, android.os.Bundle extras) throws IOException {
		throw new IOException("SERVICE_NOT_AVAILABLE");
	}
}
