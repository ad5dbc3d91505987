/*
 * Logs a fixed line under the TEST tag when the emoji popup reports that it is shown, and changes
 * no state.
 */
package com.norletor.anyness;

import android.util.Log;

class EmojiPopupShownListener implements com.vanniktech.emoji.listeners.OnEmojiPopupShownListener {
    final SdcNearbyMsgView activity;

    EmojiPopupShownListener(SdcNearbyMsgView activity) {
        this.activity = activity;
    }

    @Override
    public void onEmojiPopupShown() {
        Log.w("TEST", "emoji onEmojiPopupShown");
    }
}
