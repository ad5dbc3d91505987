/*
 * Swaps the send and record buttons as the chat input text changes: non-empty text shows send and
 * hides record, and empty text does the reverse. Only onTextChanged acts, and the other two
 * callbacks are empty.
 */
package com.norletor.anyness;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import com.andexert.library.RippleView;

class InputTextWatcher implements TextWatcher {
    final SdcNearbyMsgView activity;
    private final RippleView sendButton;
    private final RippleView recordButton;


    // constructor
    InputTextWatcher(SdcNearbyMsgView activity, RippleView sendButton, RippleView recordButton) {
        this.activity = activity;
        this.sendButton = sendButton;
        this.recordButton = recordButton;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The visibility checks skip the swap when send already shows the right state, so more
        // typing leaves the buttons alone. For example, going from "a" to "ab" changes nothing,
        // and only clearing back to "" switches to record.
        if (!TextUtils.isEmpty(s) && (sendButton.getVisibility() != View.VISIBLE)) {
            recordButton.setVisibility(View.GONE);
            sendButton.setVisibility(View.VISIBLE);
        } else if (TextUtils.isEmpty(s) && (sendButton.getVisibility() != View.GONE)) {
            recordButton.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }
}
