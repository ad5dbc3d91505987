package com.norletor.anyness;

import android.util.Log;

/**
 * Registered in onCreate. Its callback only writes a log line.
 */
class EmojiPopupShownListener implements com.vanniktech.emoji.b.e {
    final SdcNearbyMsgView activity;

    EmojiPopupShownListener(SdcNearbyMsgView activity) {
        this.activity = activity;
    }

    @Override
    public void a() {
        Log.w("TEST", "emoji onEmojiPopupShown");
    }
}
