/*
 * Runs app-wide setup at process start: the image loader, emoji support, the upload agent
 * configured from saved preferences, and finally the crash handler.
 */
package com.valsadex.sdc.ui;

import android.app.Application;
import android.content.SharedPreferences;

import com.valsadex.upload.FeedAgent;
import com.valsadex.util.DeviceUtils;
import com.norletor.softdatacable.GlobalConfig;

public class SdcBaseApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        DeviceUtils.initImageLoader(this);
        com.vanniktech.emoji.EmojiManager.install(new com.vanniktech.emoji.PlaceholderEmojiProvider(this));

        SharedPreferences pref = this.getSharedPreferences(GlobalConfig.getAppName(),
                GlobalConfig.getMode());
        // A missing stored token falls back to the literal "InitialUser".
        String token = pref.getString("pref_sdc_token", "InitialUser");
        FeedAgent.getInstance().init(this, token);
        // A missing https preference passes -1 to setDebugMode.
        int https = pref.getInt("pref_sdc_https", -1);
        FeedAgent.getInstance().setDebugMode(https);

        // Installed last, so crashes during the earlier setup steps are not routed through it.
        if (CrashHandler.isCrashReportEnabled()) {
            CrashHandler.getInstance().init(this);
        }
    }
}
