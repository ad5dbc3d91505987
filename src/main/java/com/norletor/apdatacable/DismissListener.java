/*
 * Runs whenever the dialog closes, by any route. If a waiting dialog is still referenced, it is
 * dismissed, the countdown is zeroed, the selected device's IP is recorded as ignored and the
 * static refreshTimer is stopped.
 */
package com.norletor.apdatacable;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnDismissListener {
    final NearbyFragment fragment;

    DismissListener(NearbyFragment nearbyFragment) {
        fragment = nearbyFragment;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (fragment.progressDialog != null) {
            if (fragment.progressDialog.isShowing()) {
                fragment.progressDialog.dismiss();
            }
            fragment.countdownSeconds = 0;
            // The IP goes into ignoredHosts so ConnectionResultHandler ignores a late reply from it.
            // The contains check keeps the list free of duplicates.
            if (!fragment.ignoredHosts.contains(fragment.selectedDevice.getIp())) {
                fragment.ignoredHosts.add(fragment.selectedDevice.getIp());
            }
            // cancel stops the timer and its scheduled tasks, and purge empties its queue. Setting
            // the field to null lets the next request create a fresh timer.
            if (NearbyFragment.refreshTimer != null) {
                NearbyFragment.refreshTimer.cancel();
                NearbyFragment.refreshTimer.purge();
                NearbyFragment.refreshTimer = null;
            }
            fragment.progressDialog = null;
        }
        // Rows in state 1 are reset even when no waiting dialog was referenced, so no row stays
        // marked as connecting after the dialog closes.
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
    }
}
