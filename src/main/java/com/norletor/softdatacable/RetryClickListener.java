/*
 * Handles retry clicks by calling the owning fragment's toggleService, exactly as the main action
 * button does.
 */
package com.norletor.softdatacable;

import android.view.View;

class RetryClickListener implements View.OnClickListener {
    final ServerFragment owner;

    RetryClickListener(ServerFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        this.owner.toggleService();
    }
}
