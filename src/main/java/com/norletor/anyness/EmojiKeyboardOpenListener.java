/*
 * Logs the keyboard height under the TEST tag when the emoji popup reports the soft keyboard
 * opening, and changes no state.
 */
package com.norletor.anyness;

import android.util.Log;

class EmojiKeyboardOpenListener implements com.vanniktech.emoji.listeners.OnSoftKeyboardOpenListener {
    final SdcNearbyMsgView activity;

    EmojiKeyboardOpenListener(SdcNearbyMsgView activity) {
        this.activity = activity;
    }

    @Override
    public void onKeyboardOpen(int keyBoardHeight) {
        Log.w("TEST", "emoji popup onKeyboardOpen, keyBoardHeight " + keyBoardHeight);
    }
}
