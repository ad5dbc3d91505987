/*
 * Handles the popup menu of one device row, picked by list position. The message item opens a
 * messaging screen. The contents item starts or continues a connection, depending on the Wi-Fi
 * state and on the row's state.
 */
package com.norletor.apdatacable;

import android.content.Intent;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Toast;

import com.valsadex.softdatacable.R;
import com.valsadex.util.DeviceUtils;
import com.norletor.anyness.SdcNearbyMsgView;

class DevicePopupMenuListener implements PopupMenu.OnMenuItemClickListener {
    final NearbyFragment fragment;
    private final int position;

    DevicePopupMenuListener(NearbyFragment nearbyFragment, int p) {
        fragment = nearbyFragment;
        position = p;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.popupNearbyMessage) {
            // Messaging needs an IMEI, so a row without one gets only a toast. Otherwise every
            // profile field of the row travels as an Intent extra to SdcNearbyMsgView.
            if (TextUtils.isEmpty(fragment.devices.get(position).getImei())) {
                Toast.makeText(fragment.getActivity(), R.string.nearbyMsgNotSupported, Toast.LENGTH_SHORT)
                        .show();
            } else {
                Intent i = new Intent();
                i.putExtra("nearbymsg_avatar", fragment.devices.get(position).getAvatar());
                i.putExtra("nearbymsg_ip", fragment.devices.get(position).getIp());
                i.putExtra("nearbymsg_intro", fragment.devices.get(position).getIntro());
                i.putExtra("nearbymsg_username", fragment.devices.get(position).getUsername());
                i.putExtra("nearbymsg_imei", fragment.devices.get(position).getImei());
                i.putExtra("nearbymsg_whatsup", fragment.devices.get(position).getWhatsup());
                i.setClass(fragment.getActivity(), SdcNearbyMsgView.class);
                fragment.startActivity(i);
            }
        } else if (item.getItemId() == R.id.popupNearbyContents) {
            // The checks run in order. A missing local Wi-Fi address comes first. Then a row with
            // no IP gets the notSameWifi toast, which is formatted with the value getWifiInfo
            // returns for 1.
            if (TextUtils.isEmpty(DeviceUtils.getWifiInfo(fragment.getActivity(), 0))) {
                Toast.makeText(fragment.getActivity(), fragment.getResources().getString(R.string.nearbyNoWifi), Toast.LENGTH_LONG)
                        .show();
            } else if (TextUtils.isEmpty(fragment.devices.get(position).getIp())) {
                Toast.makeText(
                        fragment.getActivity(),
                        fragment.getResources().getString(R.string.notSameWifi,
                                DeviceUtils.getWifiInfo(fragment.getActivity(), 1)), Toast.LENGTH_LONG).show();
            } else if (fragment.devices.get(position).getState() == 0) {
                fragment.showConnectDialog(position);
            } else if (fragment.devices.get(position).getState() == 2) {
                fragment.sdcCallback.switchPage(0);
                Toast.makeText(fragment.getActivity(),
                        fragment.getResources().getString(R.string.tapfile2send), Toast.LENGTH_SHORT).show();
            }
        }
        return false;
    }
}
