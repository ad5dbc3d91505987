package com.norletor.widgets;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Grid view with header and footer rows, inflated from layouts under this name. The work is done by
 * the served library class (in.srain.cube:grid-view-with-header-footer), which wraps the adapter so
 * that a header spans all columns.
 */
public class GridViewWithHeaderAndFooter extends in.srain.cube.views.GridViewWithHeaderAndFooter {

	public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
