/*
 * Stands in for the customised emoji library's command-panel listener (com.vanniktech.emoji.b.a):
 * not served by any registry. Written from its caller, SdcNearbyMsgView.
 */
package com.vanniktech.emoji.b;

/** Told about the commands panel: a command the user chose, and a text to show the user. */
public interface a {
	/** The user chose command {@code command} (1001 login, 1002 reset, 2001 vibrate, 2002 find). */
	void a(int command);

	/** A short text for the user (the command's name, on a long press). */
	void a(String message);
}
