/*
 * Handles the contacts popup menu: one item opens the SdcManageContacts screen and the other
 * starts a new scan for nearby devices.
 */
package com.norletor.apdatacable;

import android.content.Intent;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.valsadex.softdatacable.R;
import com.valsadex.util.DeviceUtils;
import com.norletor.anyness.SdcManageContacts;

class ContactsPopupMenuListener implements PopupMenu.OnMenuItemClickListener {
    final NearbyFragment fragment;

    ContactsPopupMenuListener(NearbyFragment nearbyFragment) {
        fragment = nearbyFragment;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.popupAbNearbyManage:
                Intent i = new Intent();
                i.setClass(fragment.getActivity(), SdcManageContacts.class);
                fragment.getActivity().startActivity(i);
                break;
            case R.id.popupAbNearbyRefresh:
                // A refresh needs the value that DeviceUtils.getWifiInfo returns for 0, which
                // NetworkChangeReceiver treats as the local IP; an empty value shows a toast
                // instead of scanning. Otherwise the progress bar is made visible before
                // startScanThread runs, so the user sees the scan start.
                if (TextUtils.isEmpty(DeviceUtils.getWifiInfo(fragment.getActivity(), 0))) {
                    Toast.makeText(fragment.getActivity(), R.string.wifiNotConnect, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    fragment.progressBar.setVisibility(View.VISIBLE);
                    fragment.startScanThread();

                }
                break;
            default:
                break;
        }
        return false;
    }
}
