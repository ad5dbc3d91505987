/*
 * Stands in for the customised emoji library's listener com.vanniktech.emoji.b.g
 * (emoji 0.5.1's OnSoftKeyboardOpenListener under the fork's name). Written from its callers.
 */
package com.vanniktech.emoji.b;

/** The soft keyboard opened with the given height in pixels. */
public interface g {
	void a(int keyboardHeight);
}
