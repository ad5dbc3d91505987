/*
 * Carries out the receive screen's UI reactions on the given looper, choosing by msg.what: 3 moves
 * on to the next network, 4 adds a discovered peer to the hosts layout, 5 reports a peer whose
 * timer fired and removes it, and 6 switches the screen to its retry state when no host was found.
 * Other codes are ignored.
 */
package com.valsadex.direct;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.valsadex.softdatacable.R;
import com.norletor.apdatacable.DeviceInfo;
import com.norletor.widgets.RippleBgLayout;

class DirectReceiveHandler extends Handler {


    final DirectReceiveActivity activity;

    DirectReceiveHandler(DirectReceiveActivity activity, Looper mainLooper) {
        // handleMessage runs on the thread of the looper given here, which is where the views it
        // touches must be updated.
        super(mainLooper);
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 3:
                // Drops any still-queued code 3 messages, so a pending one does not trigger a
                // second tryNextNetwork right after this one.
                removeMessages(msg.what);
                activity.tryNextNetwork();
                break;
            case 4:
                DeviceInfo peer = (DeviceInfo) msg.obj;
                // If hostsLayout is not set yet, the peer is dropped rather than kept for later.
                if (activity.hostsLayout != null) {
                    activity.hostsLayout.addHost(peer);
                    activity.hostsLayout.refreshLayout();
                }
                break;
            case 5:
                // For codes 4 and 5, msg.obj must be a DeviceInfo; here its username fills the
                // connTimerFired text.
                DeviceInfo timerPeer = (DeviceInfo) msg.obj;
                Toast.makeText(activity, activity.getResources()
                        .getString(R.string.connTimerFired, timerPeer.getUsername()), Toast.LENGTH_SHORT).show();

                // removeMessages(5) clears every pending code 5 message, including ones that carry
                // other peers.
                removeMessages(msg.what);
                activity.hostsLayout.removeHost(timerPeer);
                activity.hostsLayout.refreshLayout();
                break;
            case 6:
                // Code 6 is posted 30000 ms after Wi-Fi is enabled (see DirectWifiReceiver); if
                // any host was found by then, nothing changes.
                if (activity.hosts.size() <= 0) {
                    // Setting this flag stops DirectWifiReceiver from starting another scan when a
                    // scan finds no peers.
                    activity.searchTimedOut = true;
                    RelativeLayout retryLayout = (RelativeLayout) activity.findViewById(R.id.direct_receive_retryLayout);
                    ScrollView scrollLayout = (ScrollView) activity.findViewById(R.id.direct_receive_scrollLayout);
                    TextView txtView = (TextView) activity.findViewById(R.id.direct_send_txt);
                    retryLayout.setVisibility(View.VISIBLE);
                    scrollLayout.setVisibility(View.GONE);
                    txtView.setText(R.string.directSearchTimeout);

                    RippleBgLayout rippleLayout = (RippleBgLayout) activity.findViewById(R.id.direct_receive_tipsLayout);
                    rippleLayout.startRipple();
                }
                break;
            default:
                break;
        }
    }
}
