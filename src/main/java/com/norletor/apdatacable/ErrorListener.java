package com.norletor.apdatacable;

class ErrorListener implements com.a.a.u {
    final NearbyFragment fragment;

    ErrorListener(NearbyFragment nearbyFragment) {
        fragment = nearbyFragment;
    }

    /**
     * The body is empty, so an error leaves the screen unchanged.
     */
    @Override
    public void a(com.a.a.aa error) {
    }
}
