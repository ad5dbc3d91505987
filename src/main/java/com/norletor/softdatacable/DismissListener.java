/*
 * Dialog button handler that closes the clicked dialog and does nothing else, whatever button
 * index it receives.
 */
package com.norletor.softdatacable;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnClickListener {
    final ServerFragment owner;

    DismissListener(ServerFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
