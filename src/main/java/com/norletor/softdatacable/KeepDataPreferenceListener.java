/*
 * Keeps the owning fragment's keepMobileData flag in step with the shared preference of the same
 * purpose.
 */
package com.norletor.softdatacable;

import android.content.SharedPreferences;

class KeepDataPreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    final ServerFragment owner;

    KeepDataPreferenceListener(ServerFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Changes to any other key are ignored. A missing value reads as false.
        if (key.equals("pref_keepMobileDataConnection")) {
            this.owner.keepMobileData = sharedPreferences.getBoolean("pref_keepMobileDataConnection", false);
        }
    }
}
