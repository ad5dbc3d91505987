/*
 * Wraps the app's backend calls. Each public method builds a JSON body from its arguments, the
 * device id from SdcUtils and Build fields, takes a URL from one of two ServerUrls helpers, and
 * queues a POST TokenJsonRequest on the one Volley queue this instance owns. The stored token
 * authenticates every request except registration, which reads its token from shared preferences.
 * Callers pass listeners where they need results; the other calls use no-op listeners, so their
 * replies and errors are dropped. Methods return at once, and results arrive only through the
 * listeners.
 */
package com.valsadex.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.valsadex.upload.TokenJsonRequest;
import com.valsadex.api.util.TfLog;
import com.valsadex.util.SdcUtils;
import com.norletor.anyness.ServerUrls;
import com.norletor.anyness.SyncRecord;
import com.norletor.softdatacable.AppConfig;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerApi {

    /**
     * Auth token captured by each TokenJsonRequest when it is built; setToken changes it only for
     * requests built afterwards.
     */
    private String token;

    private Context context;

    private RequestQueue requestQueue;

    public ServerApi(Context context, String token) {
        this.context = context;
        this.token = token;
        // Each instance creates and starts its own Volley queue bound to this context, so separate
        // ServerApi objects dispatch their requests independently.
        this.requestQueue = Volley.newRequestQueue(this.context);
    }

    /**
     * Listener that discards the reply, for calls whose result the caller does not need.
     */
    private Response.Listener<JSONObject> emptyResponseListener() {
        return new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
            }
        };

    }

    /**
     * Discards failures, so fire-and-forget calls give the caller no signal that a request failed.
     */
    private Response.ErrorListener emptyErrorListener() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };

    }

    /**
     * Requests already queued keep the token string they were constructed with.
     */
    public synchronized void setToken(String token) {
        this.token = token;
    }

    /**
     * Fire-and-forget link between this device's id and buddyImei; nothing reports success or
     * failure back.
     */
    public void addBuddy(String buddyImei) {
        String url = ServerUrls.buildServerUrl("/buddies/add/");
        JSONObject osp = new JSONObject();
        try {
            osp.put("imei", SdcUtils.getDeviceId2(context));
            osp.put("buddy_imei", buddyImei);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Queued even if a put above threw, carrying whichever fields were already set.
        TokenJsonRequest req = new TokenJsonRequest(Request.Method.POST,
                url, osp, token, emptyResponseListener(), emptyErrorListener());
        this.requestQueue.add(req);

    }

    /**
     * Same body and no-op listeners as addBuddy, sent to the remove endpoint.
     */
    public void removeBuddy(String buddyImei) {
        String url = ServerUrls.buildServerUrl("/buddies/remove/");
        JSONObject osp = new JSONObject();
        try {
            osp.put("imei", SdcUtils.getDeviceId2(context));
            osp.put("buddy_imei", buddyImei);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TokenJsonRequest req = new TokenJsonRequest(Request.Method.POST,
                url, osp, token, emptyResponseListener(), emptyErrorListener());
        this.requestQueue.add(req);

    }

    /**
     * Reports device, account and traffic details. If no server token is stored, this is a first
     * registration: it goes to newRegistrationId with a token derived from email and device id.
     * Otherwise it goes to sendRegistrationId with the stored token.
     */
    public void registerDevice(String regId, int service, String email,
            String nickname, Response.Listener<JSONObject> listener) {
        boolean rated = false;
        String url = ServerUrls.buildServerUrl("/anyness/sendRegistrationId/");
        JSONObject osp = new JSONObject();
        SharedPreferences mPrefs = context.getSharedPreferences(
                AppConfig.getAppName(), AppConfig.getMode());

        // collect features
        WifiManager wifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        // getIpAddress() is 0 when Wi-Fi has no connection; bssid then stays empty and the key is
        // left out of the body.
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

            // Traffic counters kept in preferences, 0 when never written.
            long received = mPrefs.getLong("sync_received", 0);
            long sent = mPrefs.getLong("sync_sent", 0);
            osp.put("received", received);
            osp.put("sent", sent);

            try {
                osp.put("version", context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // Fallback version 1 when the package lookup fails, so the server still receives a
                // version.
                osp.put("version", 1);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // A JSON failure aborts registration: nothing is queued and the listener is never
            // called.
            return;
        }

        String authToken = mPrefs.getString(
                "pref_sdc_token", null);
        if (TextUtils.isEmpty(authToken)) {
            authToken = SdcUtils.md5Hex(email + "valsadex.com"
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
                // The rated flag (false) is added only when the user has not rated and the update
                // flag equals 2; any other value, including the default -1, leaves it out.
                if (!rated && upd_avbl == 2) {
                    osp.put("rated", rated);
                }
            } catch (JSONException exc) {
                // forget it
            }
        }

        // Uses authToken, not the token field; errors are discarded, so only success reaches the
        // listener.
        TokenJsonRequest req = new TokenJsonRequest(Request.Method.POST, url, osp,
                authToken, listener, emptyErrorListener());
        this.requestQueue.add(req);

    }

    /**
     * Uploads one slice of the upload identified by uuid: the first blocksize bytes of body,
     * Base64-encoded, with offset and total size so the server can place it. blocksize must not
     * exceed body.length.
     */
    public void sendChunk(String uuid, int blocksize, byte[] body,
            long offset, long size, Response.ErrorListener errorListener,
            Response.Listener<JSONObject> listener) {

        String url = com.valsadex.upload.ServerUrls.buildUrl("sendChunkData");
        JSONObject osp = new JSONObject();
        // Only body[0..blocksize) is encoded, so a reused 4096-byte buffer holding a 1000-byte
        // final block sends 1000 bytes.
        String slice = Base64.encodeToString(body, 0, blocksize, Base64.DEFAULT);
        try {
            osp.put("uuid", uuid);
            osp.put("offset", offset);
            osp.put("size", size);
            // The checksum is over those same bytes decoded to a String with the platform default
            // charset and then hashed by SdcUtils.md5Hex, not over the raw byte array.
            osp.put("md5", SdcUtils.md5Hex(new String(body, 0,
                    blocksize)));
            osp.put("data", slice);
        } catch (JSONException e) {
            e.printStackTrace();
            // Returns without calling either listener.
            return;
        }
        TokenJsonRequest req = new TokenJsonRequest(Request.Method.POST, url, osp,
                token, listener, errorListener);
        this.requestQueue.add(req);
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
            JSONObject feed, Response.ErrorListener errorListener,
            Response.Listener<JSONObject> listener) {

        String url = com.valsadex.upload.ServerUrls.buildUrl("sendFinal");
        JSONObject osp = new JSONObject();
        try {
            osp.put("uuid", uuid);
            osp.put("size", size);
            osp.put("name", name);
            // optString yields "" for missing keys, so absent fields are simply not sent.
            String category = feed.optString("category");
            String email = feed.optString("email");
            String imei = feed.optString("imei");
            if (!TextUtils.isEmpty(category)
                    && category.equals("sdc_profile_image")) {
                // Type 100 marks the profile image category; other categories send no type.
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

        TokenJsonRequest req = new TokenJsonRequest(Request.Method.POST, url, osp,
                token, listener, errorListener);

        this.requestQueue.add(req);
    }

    /**
     * Builds a feed document with device metadata and the given category in its header. It then
     * sends the feed Base64-wrapped under payload, together with the md5 of its JSON text.
     */
    public void sendFeedCategory(String category, Response.ErrorListener errorListner,
            Response.Listener<JSONObject> listener) {
        String url = com.valsadex.upload.ServerUrls.buildUrl("sendFeed");
        JSONObject osp = new JSONObject();
        JSONObject feed = new JSONObject();
        try {
            feed.put("imei", SdcUtils.getDeviceId2(context));
            feed.put("os", "Android");
            feed.put("osVersion", Build.VERSION.SDK_INT);
            feed.put("model", Build.MODEL);
            feed.put("brand", Build.MANUFACTURER);
            feed.put("ts", System.currentTimeMillis());
            JSONObject header = new JSONObject();
            header.put("category", category);
            feed.put("header", header);
            // Base64 of the feed's JSON text as bytes in the platform default charset.
            osp.put("payload",
                    Base64.encodeToString(feed.toString().getBytes(), Base64.DEFAULT));
            // Printed only when TfLog logging and debug output are both enabled.
            TfLog.debug("tfSendNewUser() doc: \n%s", osp.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // The extra argument is the md5 hex of the feed text that was encoded; the feed is not
        // changed in between, so both come from the same JSON.
        TokenJsonRequest req = new TokenJsonRequest(Request.Method.POST, url, osp,
                token, SdcUtils.md5Hex(feed.toString()), listener,
                errorListner);

        this.requestQueue.add(req);
    }

    /**
     * Uses the caller's imei instead of reading this device's id.
     */
    public void resetPassword(String email, String imei,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListner) {
        String url = ServerUrls.buildServerUrl("/anyness/resetPwd/");
        JSONObject osp = new JSONObject();
        try {
            osp.put("imei", imei);
            osp.put("email", email);
        } catch (JSONException e) {
            // The request is still queued after a failed put, with whichever fields were set.
            e.printStackTrace();
        }

        TokenJsonRequest req = new TokenJsonRequest(Request.Method.POST, url, osp,
                token, listener, errorListner);

        this.requestQueue.add(req);
    }

    /**
     * Same envelope as sendFeedCategory for a feed the caller built: payload plus the md5 of its
     * JSON text.
     */
    public void sendFeedPayload(JSONObject feed, Response.ErrorListener errorListner,
            Response.Listener<JSONObject> listener) {
        String url = com.valsadex.upload.ServerUrls.buildUrl("sendFeed");
        JSONObject osp = new JSONObject();
        try {
            osp.put("payload",
                    Base64.encodeToString(feed.toString().getBytes(), Base64.DEFAULT));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        TokenJsonRequest req = new TokenJsonRequest(Request.Method.POST, url, osp,
                token, SdcUtils.md5Hex(feed.toString()), listener,
                errorListner);

        this.requestQueue.add(req);
    }

    /**
     * Queries devices near this one, identified by device id and the stored user email; a JSON
     * failure returns silently with neither listener called.
     */
    public void fetchNearbyDevices(Response.ErrorListener errorListener,
            Response.Listener<JSONObject> responseListener) {
        String url = ServerUrls.buildServerUrl("/buddies/getNearbyDevs/");
        JSONObject osp = new JSONObject();
        try {
            osp.put("imei", SdcUtils.getDeviceId2(context));
            osp.put("email", SdcUtils.getUserEmail(context));
        } catch (JSONException e) {
            return;
        }
        TokenJsonRequest req = new TokenJsonRequest(Request.Method.POST, url, osp,
                token, responseListener, errorListener);
        this.requestQueue.add(req);
    }

    /**
     * Maps SyncRecord fields onto the profile body: path becomes imei, name nickname, summary
     * brand, tag whatsup. Errors are discarded.
     */
    public void updateUserProfile(SyncRecord profile, Response.Listener<JSONObject> listener) {
        String url = ServerUrls.buildServerUrl("/anyness/updUserProfile/");
        JSONObject osp = new JSONObject();
        try {
            osp.put("imei", profile.getPath());
            osp.put("nickname", profile.getName());
            osp.put("email", profile.getEmail());
            osp.put("brand", profile.getSummary());
            osp.put("whatsup", profile.getTag());
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        TokenJsonRequest req = new TokenJsonRequest(Request.Method.POST, url, osp,
                token, listener, emptyErrorListener());
        this.requestQueue.add(req);

    }

    /**
     * Posts postData unchanged; the caller supplies the whole body.
     */
    public void sendNotification(Response.ErrorListener errorListener,
            Response.Listener<JSONObject> responseListener, JSONObject postData) {
        String url = ServerUrls.buildServerUrl("/anyness/sendNotification/");
        TokenJsonRequest req = new TokenJsonRequest(Request.Method.POST, url,
                postData, token, responseListener, errorListener);
        this.requestQueue.add(req);
    }

    /**
     * The suffix passed to buildServerUrl begins with a port rather than a path segment; the body
     * is the caller's osp as given.
     */
    public void connectPc(JSONObject osp, Response.Listener<JSONObject> listener, Response.ErrorListener listner) {
        String url = ServerUrls.buildServerUrl(":8080/connectpc");
        TokenJsonRequest req = new TokenJsonRequest(Request.Method.POST, url, osp,
                token, listener, listner);
        this.requestQueue.add(req);
    }
}
