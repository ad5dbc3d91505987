/*
 * Hides the fragment's update banner on any click; with action 2 it also stores the app as rated
 * and sets pref_sdc_update_avlb to -1, committing both together.
 */
package com.valsadex.sdc.ui;

import android.content.SharedPreferences;
import android.view.View;

import com.norletor.softdatacable.GlobalConfig;

/**
 * Dismisses the rate banner.
 */
class RatePromptClickListener implements View.OnClickListener {
    final FileManagerFragment fragment;
    private final int action;

    RatePromptClickListener(FileManagerFragment fragment, int action) {
        this.fragment = fragment;
        this.action = action;
    }

    @Override
    public void onClick(View view) {
        this.fragment.updateBannerLayout.setVisibility(View.GONE);
        if (this.action == 2) {
            // Uses the same preference file as SettingsResponseHandler and UpdateClickListener,
            // named by GlobalConfig.
            SharedPreferences.Editor editor = this.fragment.getActivity().getSharedPreferences(GlobalConfig.getAppName(), GlobalConfig.getMode()).edit();
            editor.putInt("pref_sdc_update_avlb", -1);
            editor.putBoolean("prefs_sdc_rated", true);
            editor.commit();
        }
    }
}
