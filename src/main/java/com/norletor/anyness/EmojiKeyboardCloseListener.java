package com.norletor.anyness;

import android.util.Log;

/**
 * Registered on the popup in onCreate. Its a() calls g() on that same popup.
 */
class EmojiKeyboardCloseListener implements com.vanniktech.emoji.b.f {
    final SdcNearbyMsgView activity;

    EmojiKeyboardCloseListener(SdcNearbyMsgView activity) {
        this.activity = activity;
    }

    @Override
    public void a() {
        activity.emojiPopup.g();
        Log.w("TEST", "emoji popup onKeyboardClose");
    }
}
