/*
 * Dialog button handler for one list position. It dismisses the dialog, sends a connect request
 * for that device, then marks the row as state 1 and redraws the list.
 */
package com.norletor.apdatacable;

import android.content.DialogInterface;

class SendFileClickListener implements DialogInterface.OnClickListener {
    final NearbyFragment fragment;
    private final int position;

    SendFileClickListener(NearbyFragment nearbyFragment, int p) {
        fragment = nearbyFragment;
        position = p;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        fragment.sendConnectRequest(fragment.devices.get(position));
        fragment.devices.get(position).setState(1);
        fragment.deviceAdapter.notifyDataSetChanged();
    }
}
