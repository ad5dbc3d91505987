/*
 * Applies the server's settings reply. On success it stores a session token as the app key and,
 * when asked, copies the server's profile fields into the local contact and preferences. It also
 * records version, https, update and ad settings and saves the nearby-user list. One SyncDatabase
 * connection is opened per reply and closed at the end, and any exception is printed so that close
 * still runs.
 */
package com.valsadex.sdc.ui;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.valsadex.upload.FeedAgent;
import com.valsadex.util.DeviceUtils;
import com.norletor.anyness.SyncRecord;
import com.norletor.softdatacable.GlobalConfig;
import com.norletor.softsync.SyncDatabase;

import com.android.volley.Response;

import org.json.JSONObject;

class SettingsResponseHandler implements Response.Listener<JSONObject> {
    final SdcMainUi ui;

    SettingsResponseHandler(SdcMainUi sdcMainUi) {
        this.ui = sdcMainUi;
    }

    @Override
    public void onResponse(JSONObject obj) {
        handleResponse(obj);
    }

    public void handleResponse(JSONObject response) {
        if (response != null) {
            SyncDatabase syncDatabase = new SyncDatabase(this.ui);
            syncDatabase.open();
            try {
                // An error field of 0 is required; a missing field reads as -1, so such a reply
                // does nothing beyond opening and closing the database.
                if (response.optInt("error", -1) == 0) {
                    SharedPreferences sharedPreferences = this.ui.getSharedPreferences(GlobalConfig.getAppName(), GlobalConfig.getMode());
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    String value = response.optString("token", null);
                    // The token is stored and passed to the upload client only when it is
                    // non-empty.
                    if (!TextUtils.isEmpty(value)) {
                        editor.putString("pref_sdc_token", value);
                        editor.commit();
                        FeedAgent.getInstance().setAppKey(value);
                    }
                    // With updProfile 1, the local contact for this device is overwritten field by
                    // field, skipping empty values; when there is no local contact, only the
                    // commit happens.
                    if (response.optInt("updProfile", -1) == 1) {
                        SyncRecord contact = syncDatabase.getContact(DeviceUtils.getDeviceId2(this.ui));
                        if (contact != null) {
                            value = response.optString("old_email", null);
                            if (!TextUtils.isEmpty(value)) {
                                contact.setEmail(value);
                                editor.putString("directpush_useremail", value);
                                // The email is also handed to GlobalConfig.setCurrentDir.
                                GlobalConfig.setCurrentDir(value);
                            }
                            value = response.optString("old_whatsup", "");
                            if (!TextUtils.isEmpty(value)) {
                                contact.setTag(value);
                            }
                            value = response.optString("old_nick", null);
                            if (!TextUtils.isEmpty(value)) {
                                editor.putString("directpush_username", value);
                                contact.setName(value);
                            }
                            value = response.optString("old_avatar", "");
                            // The avatar is written only when it differs from the stored one.
                            if (!(TextUtils.isEmpty(value) || value.equals(sharedPreferences.getString("directpush_useravatar", "")))) {
                                contact.setUuid(value);
                                editor.putString("directpush_useravatar", value);
                            }
                            syncDatabase.updateContact(contact);
                            this.ui.refreshProfile();
                        }
                        editor.commit();
                    }
                    int https = response.optInt("https", -1);
                    int updateAvailable = response.optInt("updAvlb", -1);
                    String updateUrl = response.optString("updUrl", "");
                    int number = response.optInt("version", -1);
                    // The version only moves upward: stored 3 and reply 5 saves 5, while a reply
                    // of 2 or a missing version (-1) leaves 3.
                    if (sharedPreferences.getInt("pref_sdc_version", -1) < number) {
                        editor.putInt("pref_sdc_version", number);
                        editor.commit();
                    }
                    number = response.optInt("ad", -1);
                    // If any of https, updAvlb or ad is present, all five values are written
                    // together: the absent numbers are saved as -1, and updUrl and updContent as
                    // empty strings. The https value is also passed to setDebugMode.
                    if (https != -1 || updateAvailable != -1 || number != -1) {
                        editor.putInt("pref_sdc_https", https);
                        editor.putInt("pref_sdc_update_avlb", updateAvailable);
                        editor.putString("pref_sdc_update_content", response.optString("updContent", ""));
                        editor.putInt("pref_sdc_ad_type", number);
                        editor.putString("pref_sdc_update_url", updateUrl);
                        editor.commit();
                        FeedAgent.getInstance().setDebugMode(https);
                    }
                    // optJSONArray gives null when nearby is absent or not an array;
                    // saveNearbyUsers receives that as is and shares the open database.
                    this.ui.saveNearbyUsers(syncDatabase, response.optJSONArray("nearby"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            syncDatabase.close();
        }
    }
}
