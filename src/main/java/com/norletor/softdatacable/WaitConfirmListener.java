/*
 * Dialog button handler that shows the wait text in the address field and then asks the fragment
 * to enable the hotspot.
 */
package com.norletor.softdatacable;

import android.content.DialogInterface;

import com.valsadex.softdatacable.R;

class WaitConfirmListener implements DialogInterface.OnClickListener {
    final ServerFragment owner;
    private final boolean restart;

    WaitConfirmListener(ServerFragment owner, boolean restart) {
        this.owner = owner;
        this.restart = restart;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        this.owner.ftpAddrText.setText(R.string.waitTxt);
        // The restart flag fixed at construction is passed straight to enableHotspot.
        this.owner.enableHotspot(this.restart);
    }
}
