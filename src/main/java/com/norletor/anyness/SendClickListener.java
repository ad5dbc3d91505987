/*
 * On a click, passes the text in the activity's input field to sendMessage and then clears the
 * field, ignoring empty input.
 */
package com.norletor.anyness;

import android.text.TextUtils;
import android.view.View;

class SendClickListener implements View.OnClickListener {
    final SdcNearbyMsgView activity;

    SendClickListener(SdcNearbyMsgView activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        String content = activity.inputText.getText().toString();
        if (!TextUtils.isEmpty(content)) {
            activity.sendMessage(content);

            activity.inputText.setText("");
        }
    }
}
