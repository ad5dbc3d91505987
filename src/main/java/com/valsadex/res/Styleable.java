package com.valsadex.res;

import com.valsadex.softdatacable.R;

/**
 * Attribute sets of the app's own views that read styled attributes by index.
 */
public final class Styleable {
	/** ScrimInsetsFrameLayout: index 0 is the drawable painted over the insets. */
	public static final int[] ScrimInsetsView = { R.attr.insetForeground };

	private Styleable() {
	}
}
