/*
 * Closes the dialog and sends a negative acknowledgement (false) to the device at the stored
 * address and port, the counterpart of ConnectWaitClickListener's positive one.
 */
package com.valsadex.sdc.ui;

import android.content.DialogInterface;

class DisconnectClickListener implements DialogInterface.OnClickListener {
    final FileManagerFragment fragment;
    private final String deviceAddress;
    private final int devicePort;

    DisconnectClickListener(FileManagerFragment fileManagerFragment, String address, int port) {
        this.fragment = fileManagerFragment;
        this.deviceAddress = address;
        this.devicePort = port;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        this.fragment.sendNearbyAck(false, this.deviceAddress, this.devicePort);
    }
}
