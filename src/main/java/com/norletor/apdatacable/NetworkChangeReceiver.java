/*
 * Broadcast receiver for connectivity changes and for the nearby_service_newhost action. On a
 * connectivity change, unless noInterrupt is set, a Wi-Fi address makes the receiver start or keep
 * A2AnearbyService on that address, rebind to it, start a scan and queue uiHandler message 0 for
 * five seconds later. With no address it stops the service and refills the list through
 * loadContacts. A new-host broadcast becomes a DeviceInfo that is passed to addOrUpdateDevice.
 */
package com.norletor.apdatacable;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valsadex.softdatacable.R;
import com.valsadex.util.DeviceUtils;

class NetworkChangeReceiver extends BroadcastReceiver {
    final NearbyFragment fragment;

    NetworkChangeReceiver(NearbyFragment nearbyFragment) {
        fragment = nearbyFragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            // Without an action, or without an attached activity, there is no UI to update, so the
            // broadcast is dropped.
            if (action == null || fragment.getActivity() == null)
                return;
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ImageView cardImg = (ImageView) fragment.getView().findViewById(R.id.nearby_card_img);
                TextView infoView = (TextView) fragment.getView().findViewById(R.id.nearbyHeaderTxt);
                // With noInterrupt set, only the header text changes; the service, the scan and
                // the list stay as they are.
                if (fragment.noInterrupt) {
                    infoView.setText(fragment.getResources().getString(R.string.pref_nearby_nointerrupt));
                } else {
                    String localIpAddress = DeviceUtils.getWifiInfo(context, 0);
                    if (!TextUtils.isEmpty(localIpAddress)) {
                        cardImg.setImageResource(R.drawable.h_wifi_on);
                        fragment.progressBar.setVisibility(View.VISIBLE);
                        WifiManager wifiManager = (WifiManager) fragment.getActivity().getSystemService(
                                Context.WIFI_SERVICE);
                        // getSSID returns a UTF-8 network name wrapped in double quotes, so the
                        // quotes are removed before the name goes into the header text.
                        String wifiName = wifiManager.getConnectionInfo().getSSID().replace("\"", "");
                        if (fragment.serviceBound) { // to make sure old task
                            // removed
                            fragment.unbindNearbyService();
                        }
                        // setLocalIp must be called before startService. A service already running
                        // on a different address is stopped and restarted with the new one; on the
                        // same address it is left running.
                        if (!A2AnearbyService.isRunning()) {
                            A2AnearbyService.setLocalIp(localIpAddress);
                            Intent i = new Intent(fragment.getActivity(), A2AnearbyService.class);
                            fragment.getActivity().startService(i);
                        } else {
                            if (!localIpAddress.equals(A2AnearbyService.getLocalIp())) {
                                Intent i = new Intent(fragment.getActivity(), A2AnearbyService.class);
                                fragment.getActivity().stopService(i);
                                A2AnearbyService.setLocalIp(localIpAddress);
                                fragment.getActivity().startService(i);
                            }
                        }
                        // The bind happens after the service is started or restarted. serviceBound
                        // keeps the result of bindService, so the next connectivity change knows
                        // whether to unbind first.
                        Intent bindIntent = new Intent(fragment.getActivity(), A2AnearbyService.class);
                        fragment.serviceBound = fragment.getActivity().bindService(bindIntent, fragment.serviceConnection,
                                Context.BIND_AUTO_CREATE);
                        fragment.startScanThread();
                        // Message 0 is queued on uiHandler to arrive 5000 ms after the scan
                        // starts, which gives the scan five seconds before the result is shown.
                        fragment.uiHandler.sendEmptyMessageDelayed(0, 5000);
                        infoView.setText(fragment.getResources().getString(R.string.searchDevNearby, wifiName));
                        fragment.cardInfoView.setVisibility(View.INVISIBLE);
                    } else {
                        // Wi-Fi lost: stop the service, clear the list, then refill it through
                        // loadContacts. The list or info panel is chosen by the count left
                        // after the refill.
                        cardImg.setImageResource(R.drawable.h_wifi_off);
                        fragment.progressBar.setVisibility(View.INVISIBLE);
                        fragment.unbindNearbyService();
                        if (A2AnearbyService.isRunning()) {
                            Intent i = new Intent(fragment.getActivity(), A2AnearbyService.class);
                            fragment.getActivity().stopService(i);
                        }
                        infoView.setText(R.string.wifiNotConnect);
                        fragment.devices.clear();
                        fragment.deviceAdapter.notifyDataSetChanged();
                        fragment.loadContacts();
                        if (fragment.devices.size() > 0) {
                            fragment.listLayout.setVisibility(View.VISIBLE);
                            fragment.infoLayout.setVisibility(View.GONE);
                        } else {
                            fragment.listLayout.setVisibility(View.GONE);
                            fragment.infoLayout.setVisibility(View.VISIBLE);
                        }
                        // The activity's device count badge is emptied and hidden, in the same way
                        // StatusHandler does when no devices are found.
                        RelativeLayout devsLayout = (RelativeLayout) fragment.getActivity().findViewById(
                                R.id.main_ui_nearbyLayout);
                        TextView devsTxt = (TextView) fragment.getActivity().findViewById(R.id.main_nearby_devsTxt);
                        devsTxt.setText("");
                        devsLayout.setVisibility(View.GONE);
                    }
                }
            } else if (action.equals("nearby_service_newhost")) {
                // The extras map onto DeviceInfo: the constructor takes the ssid, username, IP,
                // intro, port, network id and avatar, and then the IMEI, whatsup and status are
                // set. A missing int extra reads as 0, so a host sent without m_status arrives in
                // state 0.
                Bundle i = intent.getExtras();
                DeviceInfo dev = new DeviceInfo(i.getString("m_ssid"), i.getString("m_username"),
                        i.getString("m_ipAddr"), i.getString("m_userintro"), i.getInt("m_port"),
                        i.getInt("m_networkId"), i.getString("m_avatar"));
                dev.setImei(i.getString("m_imei"));
                dev.setWhatsup(i.getString("m_whatsup"));
                dev.setState(i.getInt("m_status"));
                fragment.addOrUpdateDevice(dev);
            }
        } catch (Exception e) {
            // Any exception in either branch is caught and printed. A failure partway through
            // leaves the UI partly updated, and the exception does not leave the receiver.
            e.printStackTrace();
        }
    }
}
