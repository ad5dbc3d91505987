package com.valsadex.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.a.a.a.k;
import com.a.a.m;
import com.a.a.n;
import com.a.a.s;
import com.valsadex.api.util.DeviceUtil;
import com.valsadex.api.util.TfLog;
import com.valsadex.util.SdcUtils;
import com.norletor.anyness.ServerUrls;
import com.norletor.anyness.SyncRecord;
import com.norletor.softdatacable.AppConfig;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerApi {

    private String token;

    private Context context;

    private m requestQueue;

    public ServerApi(Context context, String token) {
        this.context = context;
        this.token = token;
        this.requestQueue = k.a(this.context);
    }

    private n.b<JSONObject> emptyResponseListener() {
        return new n.b<JSONObject>() {

            @Override
            public void a(JSONObject response) {
            }
        };

    }

    private n.a emptyErrorListener() {
        return new n.a() {

            @Override
            public void a(s error) {
            }
        };

    }

    public synchronized void setToken(String token) {
        this.token = token;
    }

    public void addBuddy(String buddyImei) {
        String url = ServerUrls.buildServerUrl("/buddies/add/");
        JSONObject osp = new JSONObject();
        try {
            osp.put("imei", SdcUtils.getDeviceId2(context));
            osp.put("buddy_imei", buddyImei);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonPayloadRequest req = new JsonPayloadRequest(1,
                url, osp, token, emptyResponseListener(), emptyErrorListener());
        this.requestQueue.a(req);

    }

    public void removeBuddy(String buddyImei) {
        String url = ServerUrls.buildServerUrl("/buddies/remove/");
        JSONObject osp = new JSONObject();
        try {
            osp.put("imei", SdcUtils.getDeviceId2(context));
            osp.put("buddy_imei", buddyImei);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonPayloadRequest req = new JsonPayloadRequest(1,
                url, osp, token, emptyResponseListener(), emptyErrorListener());
        this.requestQueue.a(req);

    }

    public void registerDevice(String regId, int service, String email,
            String nickname, n.b<JSONObject> listener) {
        boolean rated = false;
        String url = ServerUrls.buildServerUrl("/anyness/sendRegistrationId/");
        JSONObject osp = new JSONObject();
        SharedPreferences mPrefs = context.getSharedPreferences(
                AppConfig.getAppName(), AppConfig.getMode());

        // collect features
        WifiManager wifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        String bssid = wifiManager.getConnectionInfo().getIpAddress() != 0 ? wifiManager
                .getConnectionInfo().getBSSID() : "";

        try {
            osp.put("imei", SdcUtils.getDeviceId2(context));
            osp.put("email", email);
            osp.put("nickname", nickname);
            osp.put("service", service);
            osp.put("reg_id", regId);
            if (!TextUtils.isEmpty(bssid))
                osp.put("bssid", bssid);
            osp.put("model", Build.MODEL);
            osp.put("brand", Build.MANUFACTURER);
            osp.put("locale", Locale.getDefault().getLanguage());
            osp.put("os", Build.VERSION.SDK_INT);

            long received = mPrefs.getLong("sync_received", 0);
            long sent = mPrefs.getLong("sync_sent", 0);
            osp.put("received", received);
            osp.put("sent", sent);

            try {
                osp.put("version", context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                osp.put("version", 1);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        String registreerServer = mPrefs.getString(
                "pref_sdc_token", null);
        if (TextUtils.isEmpty(registreerServer)) {
            registreerServer = SdcUtils.md5Hex(email + "valsadex.com"
                    + SdcUtils.getDeviceId2(context))
                    + " id1 "
                    + email
                    + " id2 " + SdcUtils.getDeviceId2(context);
            url = ServerUrls.buildServerUrl("/anyness/newRegistrationId/");
        } else {
            // should we ask user to rate?
            try {
                rated = mPrefs.getBoolean("prefs_sdc_rated", false);
                int upd_avbl = mPrefs.getInt("pref_sdc_update_avlb", -1);
                if (!rated && upd_avbl == 2) {
                    osp.put("rated", rated);
                }
            } catch (JSONException exc) {
                // forget it
            }
        }

        JsonPayloadRequest req = new JsonPayloadRequest(1, url, osp,
                registreerServer, listener, emptyErrorListener());
        this.requestQueue.a(req);

    }

    public void sendChunk(String uuid, int blocksize, byte[] body,
            long offset, long size, n.a errorListener,
            n.b<JSONObject> listener) {

        String url = Endpoints.buildUrl("sendChunkData");
        JSONObject osp = new JSONObject();
        String slice = Base64.encodeToString(body, 0, blocksize, Base64.DEFAULT);
        try {
            osp.put("uuid", uuid);
            osp.put("offset", offset);
            osp.put("size", size);
            osp.put("md5", DeviceUtil.computeChecksum(new String(body, 0,
                    blocksize)));
            osp.put("data", slice);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        JsonPayloadRequest req = new JsonPayloadRequest(1, url, osp,
                token, listener, errorListener);
        this.requestQueue.a(req);
    }

    /**
     * Sends the closing request of a chunked upload
     * 
     * @param uuid
     *            upload id
     * @param size
     *            size of content
     * @param name
     *            name of content
     * @param feed
     *            json document with category, email and imei
     * @param errorListener
     *            send error listener
     * @param listener
     *            on sent listener
     */
    public void sendFinalChunk(String uuid, long size, String name,
            JSONObject feed, n.a errorListener,
            n.b<JSONObject> listener) {

        String url = Endpoints.buildUrl("sendFinal");
        JSONObject osp = new JSONObject();
        try {
            osp.put("uuid", uuid);
            osp.put("size", size);
            osp.put("name", name);
            String category = feed.optString("category");
            String email = feed.optString("email");
            String imei = feed.optString("imei");
            if (!TextUtils.isEmpty(category)
                    && category.equals("sdc_profile_image")) {
                osp.put("type", 100);
            }
            if (!TextUtils.isEmpty(email)) {
                osp.put("email", email);
            }
            if (!TextUtils.isEmpty(imei)) {
                osp.put("imei", imei);
            }
            
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        JsonPayloadRequest req = new JsonPayloadRequest(1, url, osp,
                token, listener, errorListener);

        this.requestQueue.a(req);
    }

    public void sendFeedCategory(String category, n.a errorListner,
            n.b<JSONObject> listener) {
        String url = Endpoints.buildUrl("sendFeed");
        JSONObject osp = new JSONObject();
        JSONObject feed = new JSONObject();
        try {
            feed.put("imei", DeviceUtil.getImei(context));
            feed.put("os", "Android");
            feed.put("osVersion", Build.VERSION.SDK_INT);
            feed.put("model", Build.MODEL);
            feed.put("brand", Build.MANUFACTURER);
            feed.put("ts", System.currentTimeMillis());
            JSONObject header = new JSONObject();
            header.put("category", category);
            feed.put("header", header);
            osp.put("payload",
                    Base64.encodeToString(feed.toString().getBytes(), 0));
            TfLog.debug("tfSendNewUser() doc: \n%s", osp.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        JsonPayloadRequest req = new JsonPayloadRequest(1, url, osp,
                token, DeviceUtil.computeChecksum(feed.toString()), listener,
                errorListner);

        this.requestQueue.a(req);
    }

    public void resetPassword(String email, String imei,
            n.b<JSONObject> listener, n.a errorListner) {
        String url = ServerUrls.buildServerUrl("/anyness/resetPwd/");
        JSONObject osp = new JSONObject();
        try {
            osp.put("imei", imei);
            osp.put("email", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonPayloadRequest req = new JsonPayloadRequest(1, url, osp,
                token, listener, errorListner);

        this.requestQueue.a(req);
    }

    public void sendFeedPayload(JSONObject feed, n.a errorListner,
            n.b<JSONObject> listener) {
        String url = Endpoints.buildUrl("sendFeed");
        JSONObject osp = new JSONObject();
        try {
            osp.put("payload",
                    Base64.encodeToString(feed.toString().getBytes(), 0));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        JsonPayloadRequest req = new JsonPayloadRequest(1, url, osp,
                token, DeviceUtil.computeChecksum(feed.toString()), listener,
                errorListner);

        this.requestQueue.a(req);
    }

    public void fetchNearbyDevices(n.a errorListener,
            n.b<JSONObject> responseListener) {
        String url = ServerUrls.buildServerUrl("/buddies/getNearbyDevs/");
        JSONObject osp = new JSONObject();
        try {
            osp.put("imei", SdcUtils.getDeviceId2(context));
            osp.put("email", SdcUtils.getUserEmail(context));
        } catch (JSONException e) {
            return;
        }
        JsonPayloadRequest req = new JsonPayloadRequest(1, url, osp,
                token, responseListener, errorListener);
        this.requestQueue.a(req);
    }

    public void updateUserProfile(SyncRecord profile, n.b<JSONObject> listener) {
        String url = ServerUrls.buildServerUrl("/anyness/updUserProfile/");
        JSONObject osp = new JSONObject();
        try {
            osp.put("imei", profile.getImei());
            osp.put("nickname", profile.getNickname());
            osp.put("email", profile.getEmail());
            osp.put("brand", profile.getBrand());
            osp.put("whatsup", profile.getWhatsup());
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        JsonPayloadRequest req = new JsonPayloadRequest(1, url, osp,
                token, listener, emptyErrorListener());
        this.requestQueue.a(req);

    }

    public void sendNotification(n.a errorListener,
            n.b<JSONObject> responseListener, JSONObject postData) {
        String url = ServerUrls.buildServerUrl("/anyness/sendNotification/");
        JsonPayloadRequest req = new JsonPayloadRequest(1, url,
                postData, token, responseListener, errorListener);
        this.requestQueue.a(req);
    }

    public void connectPc(JSONObject osp, n.b<JSONObject> listener, n.a listner) {
        String url = ServerUrls.buildServerUrl(":8080/connectpc");
        JsonPayloadRequest req = new JsonPayloadRequest(1, url, osp,
                token, listener, listner);
        this.requestQueue.a(req);
    }
}
