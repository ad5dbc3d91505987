/*
 * Dialog button handler that dismisses the dialog, starts the infinite rotation animation on the
 * loading image and schedules a one-shot scan message for later.
 */
package com.norletor.apdatacable;

import android.content.DialogInterface;
import android.view.animation.AnimationUtils;

import com.valsadex.softdatacable.R;

import java.util.Timer;

class ScanAnimationClickListener implements DialogInterface.OnClickListener {

  final A2AjoinNetwork network;

  ScanAnimationClickListener(A2AjoinNetwork network) {
    this.network = network;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
    network.loadingImage.startAnimation(AnimationUtils.loadAnimation(network, R.anim.rotate_infinite));
    A2AjoinNetwork.scanTimer = new Timer();
    // 1000 * 60 * 2 = 120000 ms, so the task fires once after two minutes and sends an empty what
    // 6 to network.handler; the new Timer is stored in the static scanTimer field.
    A2AjoinNetwork.scanTimer.schedule(new DelayedMessageTask(network, DelayedMessageTask.TYPE_SCAN, 0), 1000 * 60 * 2);
  }
}
