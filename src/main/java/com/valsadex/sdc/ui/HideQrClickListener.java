/*
 * Hides the QR code layout of the task's owner fragment when the view it is set on is clicked.
 */
package com.valsadex.sdc.ui;

import android.view.View;

class HideQrClickListener implements View.OnClickListener {
	
	final QrCodeTask task;
	
	HideQrClickListener(QrCodeTask task) {
		this.task = task;
	}
	
	@Override
	public void onClick(View v) {
		task.owner.qrCodeLayout.setVisibility(View.GONE);
	}

}
