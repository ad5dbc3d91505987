/*
 * Accepts a connection with a nearby device when the dialog button is tapped: the dialog closes,
 * the connecting layout appears with state 13 and a wait message naming the device, and a positive
 * acknowledgement goes to that device's address and port.
 */
package com.valsadex.sdc.ui;

import android.content.DialogInterface;

import com.valsadex.softdatacable.R;

class ConnectWaitClickListener implements DialogInterface.OnClickListener {
    final FileManagerFragment fragment;
    private final String deviceAddress;
    private final String deviceName;
    private final int devicePort;

    ConnectWaitClickListener(FileManagerFragment fileManagerFragment, String name, String address, int port) {
        this.fragment = fileManagerFragment;
        this.deviceName = name;
        this.deviceAddress = address;
        this.devicePort = port;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        this.fragment.setConnectingLayout(true);
        this.fragment.setConnectionState(13, 1, this.fragment.getResources().getString(R.string.connectionWait, this.deviceName));
        this.fragment.sendNearbyAck(true, this.deviceAddress, this.devicePort);
    }
}
