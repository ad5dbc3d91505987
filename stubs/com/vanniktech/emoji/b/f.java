/*
 * Stands in for the customised emoji library's listener com.vanniktech.emoji.b.f
 * (emoji 0.5.1's OnSoftKeyboardCloseListener under the fork's name). Written from its callers.
 */
package com.vanniktech.emoji.b;

/** The soft keyboard closed. */
public interface f {
	void a();
}
