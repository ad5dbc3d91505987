/*
 * Opens the QR capture screen from a click and passes along the FTP address currently shown in the
 * fragment.
 */
package com.norletor.softdatacable;

import android.content.Intent;
import android.view.View;

import com.valsadex.zxing.activity.CaptureActivity;

class ScanQrClickListener implements View.OnClickListener {
    final ServerFragment owner;

    ScanQrClickListener(ServerFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        // The fragment's activity is used as the context, so the fragment must be attached when
        // clicked.
        intent.setClass(this.owner.getActivity(), CaptureActivity.class);
        // The address text goes under the extra key "capture_ftpaddr" and may be empty.
        intent.putExtra("capture_ftpaddr", this.owner.ftpAddrText.getText().toString());
        this.owner.startActivity(intent);
    }
}
