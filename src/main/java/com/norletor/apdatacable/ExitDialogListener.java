/*
 * Dialog button handler that dismisses the dialog and then calls finish() on the A2AjoinNetwork it
 * was built with, whichever button was pressed.
 */
package com.norletor.apdatacable;

import android.content.DialogInterface;

class ExitDialogListener implements android.content.DialogInterface.OnClickListener {
  final A2AjoinNetwork network;

  ExitDialogListener(A2AjoinNetwork network) {
    this.network = network;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
    network.finish();
  }
}
