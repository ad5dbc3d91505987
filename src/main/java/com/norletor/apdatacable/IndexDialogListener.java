/*
 * Dialog button handler that dismisses the dialog and asks A2AjoinNetwork to connect to the host
 * at the list position fixed when the listener was created; the clicked button index plays no
 * part.
 */
package com.norletor.apdatacable;

import android.content.DialogInterface;

class IndexDialogListener implements android.content.DialogInterface.OnClickListener {
  final A2AjoinNetwork network;
  private final int position;


  IndexDialogListener(A2AjoinNetwork network, int position) {
    this.network = network;
    this.position = position;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
    network.connectToHost(position);
  }
}
