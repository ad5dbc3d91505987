/*
 * Timer task that posts an empty message with the stored code to the fragment's uiHandler each
 * time the timer fires.
 */
package com.norletor.apdatacable;

import java.util.TimerTask;

class DelayedMessageTask2 extends TimerTask {
    final NearbyFragment fragment;
    private int what = 0;

    public DelayedMessageTask2(NearbyFragment nearbyFragment, int w) {
        fragment = nearbyFragment;
        this.what = w;
    }

    @Override
    public void run() {
        fragment.uiHandler.sendEmptyMessage(what);
    }
}
