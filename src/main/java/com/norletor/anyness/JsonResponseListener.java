package com.norletor.anyness;

import org.json.JSONObject;

/**
 * onResponse(Object) casts the response to JSONObject, which throws for any other type. The
 * result is then ignored.
 */
class JsonResponseListener implements com.android.volley.Response.Listener {
    final SdcNearbyMsgView activity;

    JsonResponseListener(SdcNearbyMsgView activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Object response) {
        onResponse((JSONObject)response);
    }

    public void onResponse(JSONObject response) {
    }
}
