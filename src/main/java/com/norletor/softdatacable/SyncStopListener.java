/*
 * Closes a sync session from a dialog button. It dismisses the dialog, hides the progress layout,
 * blanks the FTP address and restores the welcome tip, then stops both servers. The activity is
 * finished only when finishActivity was passed as true.
 */
package com.norletor.softdatacable;

import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.view.View;

import com.valsadex.softdatacable.R;
import com.norletor.apdatacable.A2AServerService;
import com.norletor.apdatacable.NetworkUtils;
import com.norletor.ftpservice.FTPServerService;

class SyncStopListener implements DialogInterface.OnClickListener {
    final ServerFragment owner;
    private final boolean finishActivity;

    SyncStopListener(ServerFragment owner, boolean finishActivity) {
        this.owner = owner;
        this.finishActivity = finishActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        this.owner.getView().findViewById(R.id.syncpc_progress_layout).setVisibility(View.INVISIBLE);
        this.owner.ftpAddrText.setText("");
        this.owner.tipsText.setText(R.string.tips_welcome);
        // Hotspot teardown runs only when hotspotEnabled is true. It turns the access point off
        // with the fragment's config, nulls the FTP hotspot IP, clears the flag, and calls
        // setMobileData with 1 if mobileDataOn is set.
        if (this.owner.hotspotEnabled) {
            NetworkUtils.setWifiApWithConfig((WifiManager) this.owner.getActivity().getSystemService(Context.WIFI_SERVICE), this.owner.buildHotspotConfig(), false, false);
            FTPServerService.setHotspotIp(null);
            this.owner.hotspotEnabled = false;
            if (this.owner.mobileDataOn) {
                NetworkUtils.setMobileData(this.owner.getActivity(), 1, Build.VERSION.SDK_INT);
            }
        }
        this.owner.stopFtpService();
        // Guarded so stopA2aService is called only for a running A2A service.
        if (A2AServerService.isRunning()) {
            this.owner.stopA2aService();
        }
        if (this.finishActivity) {
            this.owner.getActivity().finish();
        }
    }
}
