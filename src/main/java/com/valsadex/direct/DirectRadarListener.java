/*
 * Reacts to a tap on a peer in the radar view by colouring that peer's name label green and
 * handing the peer to the activity's connectToHost.
 */
package com.valsadex.direct;

import android.view.View;
import android.widget.TextView;

import com.valsadex.softdatacable.R;
import com.norletor.apdatacable.DeviceInfo;
import com.norletor.widgets.OnRadarHostViewClickListener;

/**
 * Passes a tapped radar peer on to connectToHost.
 */
class DirectRadarListener implements OnRadarHostViewClickListener {

    final DirectReceiveActivity activity;


    DirectRadarListener(DirectReceiveActivity directReceiveAc) {
        activity = directReceiveAc;
    }

    @Override
    public void onRadarHostViewClick(View v, final DeviceInfo peer) {

        TextView item_btn = (TextView) v.findViewById(R.id.radaruser_name);
        // The label is looked up inside the tapped view v, so only that peer's name changes
        // colour, and it is recoloured before the connection is requested.
        item_btn.setTextColor(activity.getResources().getColor(R.color.green));

        activity.connectToHost(peer);
    }
}
