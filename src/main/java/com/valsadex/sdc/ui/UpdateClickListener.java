/*
 * Hides the update banner and opens the stored update URL in whichever app handles a VIEW intent,
 * using a built-in store link when none was saved; action 2 also resets pref_sdc_update_avlb to
 * -1.
 */
package com.valsadex.sdc.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

import com.norletor.softdatacable.GlobalConfig;

class UpdateClickListener implements View.OnClickListener {
    final FileManagerFragment fragment;
    private final int action;

    UpdateClickListener(FileManagerFragment fragment, int action) {
        this.fragment = fragment;
        this.action = action;
    }

    @Override
    public void onClick(View view) {
        this.fragment.updateBannerLayout.setVisibility(View.GONE);
        SharedPreferences sharedPreferences = this.fragment.getActivity().getSharedPreferences(GlobalConfig.getAppName(), GlobalConfig.getMode());
        String updateUrl = sharedPreferences.getString("pref_sdc_update_url", "https://play.google.com/store/apps/details?id=com.example.filetransfer");
        // If no app can open the link, startActivity throws; the exception is swallowed, so the
        // banner stays hidden and the flag below is still reset.
        try {
            this.fragment.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(updateUrl)));
        } catch (Exception e) {
        }
        if (this.action == 2) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("pref_sdc_update_avlb", -1);
            editor.commit();
        }
    }
}
