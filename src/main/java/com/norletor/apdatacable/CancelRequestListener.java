/*
 * Dialog button handler that closes the dialog, puts the device at the stored list position back
 * to state 0 and then redraws the list.
 */
package com.norletor.apdatacable;

import android.content.DialogInterface;

class CancelRequestListener implements DialogInterface.OnClickListener {
    final NearbyFragment fragment;
    private final int position;

    CancelRequestListener(NearbyFragment nearbyFragment, int p) {
        fragment = nearbyFragment;
        position = p;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        fragment.devices.get(position).setState(0);
        fragment.deviceAdapter.notifyDataSetChanged();
    }
}
