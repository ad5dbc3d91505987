package com.valsadex.sdc.ui;

import android.graphics.Rect;

/**
 * Told by ScrimInsetsFrameLayout when the window insets it received change.
 */
public interface InsetsCallback {
	void onInsetsChanged(Rect insets);
}
