/*
 * Hides the result activity's tips panel on click by setting it GONE, so it also gives up its
 * space in the layout.
 */
package com.valsadex.zxing.activity;

import android.view.View;

class HideTipsClickListener implements View.OnClickListener{

	final ResultActivity activity;
	
	HideTipsClickListener(ResultActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		activity.tipsLayout.setVisibility(View.GONE);
	}

}
