package com.norletor.apdatacable;

import android.content.DialogInterface;

/**
 * Runs however the dialog closes. It stops the pending request and puts connecting rows back to
 * idle.
 */
class DismissListener implements DialogInterface.OnDismissListener {
    final NearbyFragment fragment;

    DismissListener(NearbyFragment nearbyFragment) {
        fragment = nearbyFragment;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // selectedDevice must be non-null whenever progressDialog is set, because its IP is read
        // below.
        if (fragment.progressDialog != null) {
            if (fragment.progressDialog.isShowing()) {
                fragment.progressDialog.dismiss();
            }
            fragment.countdownSeconds = 0;
            // The IP goes into pendingIps so ConnectionResultHandler ignores a late reply from it.
            // The contains check keeps the list free of duplicates.
            if (!fragment.pendingIps.contains(fragment.selectedDevice.getIp())) {
                fragment.pendingIps.add(fragment.selectedDevice.getIp());
            }
            if (NearbyFragment.timeoutTimer != null) {
                NearbyFragment.timeoutTimer.cancel();
                NearbyFragment.timeoutTimer.purge();
                NearbyFragment.timeoutTimer = null;
            }
            fragment.progressDialog = null;
        }
        // Runs even without a progress dialog, so no row is left in status 1.
        boolean changed = false;
        for (int i = 0; i < fragment.devices.size(); i++) {
            if (((NearbyDevice) fragment.devices.get(i)).getStatus() == 1) {
                ((NearbyDevice) fragment.devices.get(i)).setStatus(0);
                changed = true;
            }
        }
        if (changed) {
            fragment.deviceAdapter.notifyDataSetChanged();
        }
    }
}
