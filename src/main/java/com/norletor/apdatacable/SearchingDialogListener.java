/*
 * Dialog button handler that dismisses the dialog, sets the status text to the searching message,
 * starts the infinite rotation animation and schedules one delayed scan message on a new Timer.
 */
package com.norletor.apdatacable;

import android.content.DialogInterface;
import android.view.animation.AnimationUtils;

import com.valsadex.softdatacable.R;

import java.util.Timer;

class SearchingDialogListener implements DialogInterface.OnClickListener {

  final A2AjoinNetwork network;

  SearchingDialogListener(A2AjoinNetwork network) {
    this.network = network;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
    network.statusText.setText(R.string.searchingNetwork);
    network.loadingImage.startAnimation(AnimationUtils.loadAnimation(network, R.anim.rotate_infinite));
    A2AjoinNetwork.scanTimer = new Timer();
    // The delay is 1000 * 60 * 2 = 120000 ms (two minutes), after which DelayedMessageTask sends
    // an empty what 6 to network.handler.
    A2AjoinNetwork.scanTimer.schedule(new DelayedMessageTask(network, DelayedMessageTask.TYPE_SCAN, 0), 1000 * 60 * 2);
  }
}
