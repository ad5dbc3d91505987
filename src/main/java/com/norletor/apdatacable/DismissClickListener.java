/*
 * Dialog button handler that dismisses the dialog on any button and takes no further action.
 */
package com.norletor.apdatacable;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {

  final A2AjoinNetwork network;

  DismissClickListener(A2AjoinNetwork network) {
    this.network = network;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
  }
}
