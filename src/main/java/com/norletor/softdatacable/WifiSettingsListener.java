/*
 * Dialog button handler that restores the welcome tip in the address field and opens the system
 * Wi-Fi settings screen.
 */
package com.norletor.softdatacable;

import android.content.DialogInterface;
import android.content.Intent;

import com.valsadex.softdatacable.R;

class WifiSettingsListener implements DialogInterface.OnClickListener {
    final ServerFragment owner;

    WifiSettingsListener(ServerFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        this.owner.ftpAddrText.setText(R.string.tips_welcome);
        // The screen is opened through the plain settings action string, started from the
        // fragment.
        this.owner.startActivity(new Intent("android.settings.WIFI_SETTINGS"));
    }
}
