/*
 * Callbacks for launching intents, reloading the list, setting column width, fragment readiness
 * and connection state changes.
 */
package com.valsadex.sdc.ui;

import android.content.Intent;

public interface SdcUiListener {
    void launchIntent(Intent intent);

    void reloadList();

    void setColumnWidth(int width);

    void onFragmentReady();

    void updateConnection(String name, int state, boolean disconnected);
}
