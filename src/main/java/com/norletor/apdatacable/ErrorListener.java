/*
 * Volley error listener whose empty body leaves all fragment state unchanged when a request fails.
 */
package com.norletor.apdatacable;

class ErrorListener implements com.android.volley.Response.ErrorListener {
    final NearbyFragment fragment;

    ErrorListener(NearbyFragment nearbyFragment) {
        fragment = nearbyFragment;
    }

    @Override
    public void onErrorResponse(com.android.volley.VolleyError error) {
    }
}
