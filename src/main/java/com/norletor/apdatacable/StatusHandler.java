/*
 * Handler that updates the nearby screen and the activity's device count badge, according to the
 * message code. Code 0 ends a search: it hides the progress bar and shows either the device count
 * or a not-found panel with help state 1. Code 1 redraws the waiting dialog with the seconds left.
 * Code 2 stops refreshTimer and closes the waiting dialog. Code 3 shows the Wi-Fi-off state with
 * help state 2.
 */
package com.norletor.apdatacable;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valsadex.softdatacable.R;

class StatusHandler extends Handler {
    final NearbyFragment fragment;

    StatusHandler(NearbyFragment nearbyFragment) {
        fragment = nearbyFragment;
    }

    @Override
    public void handleMessage(Message msg) {
        // A detached fragment has no activity in which to look up views, so any message that
        // arrives after detaching is dropped.
        if (fragment.getActivity() == null)
            return;
        RelativeLayout devsLayout = (RelativeLayout) fragment.getActivity().findViewById(R.id.main_ui_nearbyLayout);
        TextView devsTxt = (TextView) fragment.getActivity().findViewById(R.id.main_nearby_devsTxt);
        switch (msg.what) {
            case 0:
                fragment.progressBar.setVisibility(View.INVISIBLE);
                // An empty list gives the not-found header. The header names the current Wi-Fi
                // network, with the quotes that getSSID adds removed.
                if (fragment.devices.size() <= 0) {
                    devsTxt.setText("");
                    devsLayout.setVisibility(View.GONE);
                    WifiManager wifiManager = (WifiManager) fragment.getActivity().getSystemService(
                            Context.WIFI_SERVICE);
                    String wifiName = wifiManager.getConnectionInfo().getSSID().replace("\"", "");
                    TextView infoTxt = (TextView) fragment.getView().findViewById(R.id.nearbyHeaderTxt);
                    infoTxt.setText(fragment.getResources().getString(R.string.nearbyNotFound, wifiName));
                    // helpState 1 makes HelpClickListener open the not-found help page.
                    fragment.helpState = 1;
                    fragment.listLayout.setVisibility(View.GONE);
                    fragment.infoLayout.setVisibility(View.VISIBLE);
                    fragment.cardInfoView.setVisibility(View.VISIBLE);
                } else {
                    // The badge shows the count as text, so three devices give "3", and the header
                    // formats the same count through devNearbyTxt.
                    devsTxt.setText(fragment.devices.size() + "");
                    devsLayout.setVisibility(View.VISIBLE);
                    TextView nearbyHeaderTxt = (TextView) fragment.getActivity().findViewById(R.id.nearbyHeaderTxt);
                    nearbyHeaderTxt.setText(fragment.getResources().getString(R.string.devNearbyTxt,
                            fragment.devices.size()));
                    fragment.listLayout.setVisibility(View.VISIBLE);
                    fragment.infoLayout.setVisibility(View.GONE);
                    fragment.cardInfoView.setVisibility(View.INVISIBLE);
                }
                // removeMessages clears any further code 0 messages that are still queued, so a
                // duplicate does not redraw the panel again.
                removeMessages(msg.what);
                break;
            case 1:
                // The text joins waitingTxt, the pending device name, acceptConnTxt and the
                // seconds left in brackets; for example, a countdown of 12 ends in "(12s)".
                String message = fragment.getString(R.string.waitingTxt) + " " + fragment.pendingDeviceName + " " + fragment.getString(R.string.acceptConnTxt)
                		+ " (" + fragment.countdownSeconds + "s)";
                fragment.showWaitingDialog(message, false);
                break;
            // refreshTimer is static, so it is shared by all fragment instances. Nulling it after
            // cancel lets a new one be created for the next request.
            case 2:
                if (NearbyFragment.refreshTimer != null) {
                    NearbyFragment.refreshTimer.cancel();
                    NearbyFragment.refreshTimer.purge();
                    NearbyFragment.refreshTimer = null;
                }
                if (fragment.progressDialog != null) {
                    if (fragment.progressDialog.isShowing()) {
                        fragment.progressDialog.dismiss();
                        fragment.progressDialog = null;
                    }
                }
                break;
            case 3:
                devsTxt.setText("");
                devsLayout.setVisibility(View.GONE);
                fragment.progressBar.setVisibility(View.INVISIBLE);
                TextView wifiTxt = (TextView) fragment.getActivity().findViewById(R.id.nearbyHeaderTxt);
                wifiTxt.setText(R.string.wifiNotConnect);
                // helpState 2 makes HelpClickListener open the Wi-Fi-off help page.
                fragment.helpState = 2;
                fragment.cardInfoView.setVisibility(View.VISIBLE);
                break;
            default:
                // Any other code is removed from the queue and otherwise ignored.
                removeMessages(msg.what);
                break;
        }
    }
}
