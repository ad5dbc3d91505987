/*
 * Key listener for a dialog that reacts to the Back key by putting every device row in state 1
 * back to state 0, and refreshes the adapter only if some row changed. It returns false in every
 * case, so the dialog still handles the key itself.
 */
package com.norletor.apdatacable;

import android.content.DialogInterface;
import android.view.KeyEvent;

class BackKeyListener implements DialogInterface.OnKeyListener {
    final NearbyFragment fragment;

    BackKeyListener(NearbyFragment nearbyFragment) {
        fragment = nearbyFragment;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            boolean changed = false;
            for (int i = 0; i < fragment.devices.size(); i++) {
                if (fragment.devices.get(i).getState() == 1) {
                    fragment.devices.get(i).setState(0);
                    changed = true;
                }
            }
            if (changed) {
                fragment.deviceAdapter.notifyDataSetChanged();
            }
            return false;
        } else {
            return false;
        }
    }
}
