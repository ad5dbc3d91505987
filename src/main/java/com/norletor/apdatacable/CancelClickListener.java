/*
 * Dialog button handler that closes the dialog it was clicked in and does nothing else, whichever
 * button was pressed.
 */
package com.norletor.apdatacable;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {

  final A2AjoinNetwork network;

  CancelClickListener(A2AjoinNetwork network) {
    this.network = network;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Dismissing is the whole action, so no scan, connect or finish follows a click.
    dialog.dismiss();
  }
}
