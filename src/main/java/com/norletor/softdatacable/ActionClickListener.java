/*
 * Forwards a view click to the owning ServerFragment's toggleService and keeps no state of its
 * own.
 */
package com.norletor.softdatacable;

import android.view.View;

class ActionClickListener implements View.OnClickListener {
    final ServerFragment owner;

    ActionClickListener(ServerFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        this.owner.toggleService();
    }
}
