/*
 * Volley success listener that casts the response to a JSONObject and passes its "buddies" array
 * to NearbyFragment.parseBuddies; optJSONArray yields null when that key is missing or not an
 * array.
 */
package com.norletor.apdatacable;

import org.json.JSONArray;
import org.json.JSONObject;

class BuddiesResponseListener implements com.android.volley.Response.Listener {
    final NearbyFragment fragment;

    BuddiesResponseListener(NearbyFragment nearbyFragment) {
        fragment = nearbyFragment;
    }

    @Override
    public void onResponse(Object object) {
        handleBuddies((JSONObject) object);
    }

    public void handleBuddies(JSONObject result) {
        JSONArray buddies = result.optJSONArray("buddies");
        fragment.parseBuddies(buddies);
    }
}
