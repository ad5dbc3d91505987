package com.norletor.apdatacable;

import android.view.View;

/**
 * Opens the help page for the last failure stored in helpState: 1 is "nothing found", 2 is
 * "Wi-Fi off". Any other value does nothing.
 */
class HelpClickListener implements View.OnClickListener {
    final NearbyFragment fragment;

    HelpClickListener(NearbyFragment nearbyFragment) {
        fragment = nearbyFragment;
    }

    @Override
    public void onClick(View v) {
        switch (fragment.helpState) {
            case 1:
                fragment.showHtmlHelp("nearby_not_found.html");
                break;
            case 2:
                fragment.showHtmlHelp("nearby_wifi_off.html");
                break;
            default:
                break;
        }
    }
}
