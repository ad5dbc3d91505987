package com.norletor.anyness;

import android.util.Log;

/**
 * Registered on the popup in onCreate. Its onKeyboardClose() calls g() on that same popup.
 */
class EmojiKeyboardCloseListener implements com.vanniktech.emoji.listeners.OnSoftKeyboardCloseListener {
    final SdcNearbyMsgView activity;

    EmojiKeyboardCloseListener(SdcNearbyMsgView activity) {
        this.activity = activity;
    }

    @Override
    public void onKeyboardClose() {
        activity.emojiPopup.g();
        Log.w("TEST", "emoji popup onKeyboardClose");
    }
}
