/*
 * Dialog button handler whose whole action is dismissing its dialog; no fragment state changes.
 */
package com.norletor.apdatacable;

import android.content.DialogInterface;

class DismissClickListener2 implements DialogInterface.OnClickListener {
    final NearbyFragment fragment;

    DismissClickListener2(NearbyFragment nearbyFragment) {
        fragment = nearbyFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
