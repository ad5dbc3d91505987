/*
 * Holds a fixed array of three scope-name strings for shared use.
 */
package com.norletor.softsync;

public class LiveScopes {
	
	/** The Constant SCOPES. */
	public static final String[] SCOPES = { "wl.signin", "wl.offline_access",
			"wl.skydrive_update" };
}
