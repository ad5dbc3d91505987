package com.norletor.apdatacable;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.valsadex.softdatacable.R;

/**
 * Handles replies from the service. 40 goes to openConnection; 50, 60, 70 and 80 end the
 * request with a toast. msg.obj must be a Bundle for these codes.
 */
class ConnectionResultHandler extends Handler {
    final NearbyFragment fragment;

    ConnectionResultHandler(NearbyFragment nearbyFragment) {
        fragment = nearbyFragment;
    }

    @Override
    public void handleMessage(Message msg) {
        if (fragment.getActivity() == null)
            return;
        String fromIp = null;
        boolean changed = false;
        switch (msg.what) {
            // The dialog is closed before the ignoredHosts check, so even an ignored reply closes
            // it.
            case 40:
                if (fragment.progressDialog != null) {
                    if (fragment.progressDialog.isShowing()) {
                        fragment.progressDialog.dismiss();
                    }
                    fragment.progressDialog = null;
                }
                Bundle bundle1 = (Bundle) msg.obj;
                fromIp = bundle1.getString("fromIpAddr");
                // A reply from an IP in ignoredHosts belongs to a request the user already
                // dismissed, and is ignored. Otherwise only the selected device's IP counts as a
                // connection.
                if (fromIp != null) {
                    if (fragment.ignoredHosts.contains(fromIp)) {
                        return;
                    }
                }
                // check if there's an existing connection pending ...
                if (fragment.selectedDevice != null && fragment.selectedDevice.getIp().equals(fromIp)) {
                    fragment.openConnection(fragment.selectedDevice);
                } else {
                    Toast.makeText(fragment.getActivity(), R.string.internalError, Toast.LENGTH_SHORT).show();
                }
                break;
            case 50:
            case 60:
            case 70:
            case 80:
                if (fragment.progressDialog != null) {
                    if (fragment.progressDialog.isShowing()) {
                        fragment.progressDialog.dismiss();
                        fragment.progressDialog = null;
                    }
                }
                // Rows are reset before the ignoredHosts check, so a cancelled request still leaves
                // no row in status 1.
                changed = false;
                for (int i = 0; i < fragment.devices.size(); i++) {
                    if (fragment.devices.get(i).getState() == 1) {
                        fragment.devices.get(i).setState(0);
                        changed = true;
                    }
                }
                if (changed) {
                    fragment.deviceAdapter.notifyDataSetChanged();
                }
                Bundle bundle2 = (Bundle) msg.obj;
                fromIp = bundle2.getString("fromIpAddr");
                if (fromIp != null) {
                    if (fragment.ignoredHosts.contains(fromIp)) {
                        return;
                    }
                }
                // 70 means timeout and 50 means rejection, which names the selected user. 60 and
                // 80 show the internal-error toast.
                if (msg.what == 70) {
                    Toast.makeText(fragment.getActivity(), R.string.connectionTimeout, Toast.LENGTH_SHORT)
                            .show();
                } else if (msg.what == 50) {
                    Toast.makeText(
                            fragment.getActivity(),
                            fragment.getResources().getString(R.string.connectionRejected) + " "
                                    + fragment.pendingDeviceName, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(fragment.getActivity(), R.string.internalError, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                removeMessages(msg.what);
                break;
        }
    }
}
