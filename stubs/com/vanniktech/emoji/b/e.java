/*
 * Stands in for the customised emoji library's listener com.vanniktech.emoji.b.e
 * (emoji 0.5.1's OnEmojiPopupShownListener under the fork's name). Written from its callers.
 */
package com.vanniktech.emoji.b;

/** The emoji panel was shown. */
public interface e {
	void a();
}
