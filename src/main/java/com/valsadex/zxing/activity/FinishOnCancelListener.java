/*
 * Closes the capture activity when its dialog is cancelled, for example by the back key.
 */
package com.valsadex.zxing.activity;

import android.content.DialogInterface;

class FinishOnCancelListener implements DialogInterface.OnCancelListener{

	final CaptureActivity activity;

	FinishOnCancelListener(CaptureActivity activity){
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		activity.finish();
	}
}
