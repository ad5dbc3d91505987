/*
 * Volley error callback for the message view whose handler does nothing with the VolleyError it
 * receives.
 */
package com.norletor.anyness;

class ErrorListener implements com.android.volley.Response.ErrorListener {
    final SdcNearbyMsgView activity;

    ErrorListener(SdcNearbyMsgView activity) {
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(com.android.volley.VolleyError error) {
    }
}
