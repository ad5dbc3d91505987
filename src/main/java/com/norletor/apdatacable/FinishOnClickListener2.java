/*
 * Dialog button handler that, on any button, dismisses the dialog first and then calls finish() on
 * the A2AjoinNetwork it was given.
 */
package com.norletor.apdatacable;

import android.content.DialogInterface;

class FinishOnClickListener2 implements DialogInterface.OnClickListener {

  final A2AjoinNetwork network;

  FinishOnClickListener2(A2AjoinNetwork network) {
    this.network = network;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
    network.finish();
  }
}
