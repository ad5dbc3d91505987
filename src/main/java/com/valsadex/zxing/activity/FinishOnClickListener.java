/*
 * Closes the capture activity when any button of its dialog is pressed, whatever the which value.
 */
package com.valsadex.zxing.activity;

import android.content.DialogInterface;

class FinishOnClickListener implements DialogInterface.OnClickListener{

	final CaptureActivity activity;

	FinishOnClickListener(CaptureActivity activity){
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}
