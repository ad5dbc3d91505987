/*
 * Registers this device for push messages on a background thread. It marks registration as in
 * progress, fetches an instance ID token and saves it. It then reads this device's own contact
 * from the sync database for name and email and sends everything to the upload client's
 * registerDevice.
 */
package com.valsadex.sdc.ui;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.valsadex.upload.FeedAgent;
import com.valsadex.util.DeviceUtils;
import com.google.android.gms.iid.InstanceID;
import com.norletor.anyness.SyncRecord;
import com.norletor.anyness.ServerUrls;
import com.norletor.softsync.SyncDatabase;

import java.io.IOException;

class GcmRegistrationThread extends Thread {
    final SdcMainUi ui;

    GcmRegistrationThread(SdcMainUi sdcMainUi) {
        this.ui = sdcMainUi;
    }

    @Override
    public void run() {
        SharedPreferences preferences = ServerUrls.getPrefs(this.ui);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("gcm_in_progress", true);
        // commit writes synchronously, so the in-progress flag is on disk before the blocking
        // token request starts.
        editor.commit();
        String token = "";
        try {
            // A failed request leaves the token empty; it is still saved and registered, but with
            // status -1 instead of 0.
            token = InstanceID.getInstance(this.ui.getApplicationContext()).getToken("YOUR_GCM_SENDER_ID", "GCM", null);
        } catch (IOException e) {
        }
        this.ui.saveRegistrationId(this.ui, token);
        SyncDatabase syncDatabase = new SyncDatabase(this.ui);
        syncDatabase.open();
        SyncRecord contact = syncDatabase.getContact(DeviceUtils.getDeviceId2(this.ui));
        syncDatabase.close();
        String nickname;
        String email;
        if (contact != null) {
            nickname = contact.getName();
            email = contact.getEmail();
        } else {
            nickname = "";
            email = nickname;
        }
        if (TextUtils.isEmpty(token)) {
            FeedAgent.getInstance().getUploadClient().registerDevice(token, -1, email, nickname, this.ui.createSyncListener());
        } else {
            FeedAgent.getInstance().getUploadClient().registerDevice(token, 0, email, nickname, this.ui.createSyncListener());
        }
    }
}
