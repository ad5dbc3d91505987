package com.norletor.anyness;

/**
 * Error callback for server sends. Errors are dropped silently.
 */
class ErrorListener implements com.a.a.u {
    final SdcNearbyMsgView activity;

    ErrorListener(SdcNearbyMsgView activity) {
        this.activity = activity;
    }

    @Override
    public void a(com.a.a.aa error) {
    }
}
