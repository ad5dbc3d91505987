/*
 * Click handler that closes the ApDataCableGuide activity it was built with.
 */
package com.norletor.apdatacable;

import android.view.View;

class FinishClickListener implements View.OnClickListener {
	final ApDataCableGuide guide;
	FinishClickListener(ApDataCableGuide g) {
		this.guide = g;
	}
	
	@Override
	public void onClick(View view) {
		this.guide.finish();
	}
}
