/*
 * Dialog button handler that dismisses the dialog and then calls connectToHost with the list
 * position captured at construction, regardless of which button was pressed.
 */
package com.norletor.apdatacable;

import android.content.DialogInterface;

class PositionDialogListener implements android.content.DialogInterface.OnClickListener {
  final A2AjoinNetwork network;
  private final int position;

  PositionDialogListener(A2AjoinNetwork network, int position) {
    this.network = network;
    this.position = position;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
    network.connectToHost(position);
  }
}
