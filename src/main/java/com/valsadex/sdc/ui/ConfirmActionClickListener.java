/*
 * Dialog button handler that dismisses the dialog, then stops all of the fragment's transfers and
 * resets its connection state.
 */
package com.valsadex.sdc.ui;

import android.content.DialogInterface;

class ConfirmActionClickListener implements DialogInterface.OnClickListener {

  final FileManagerFragment phoneFragment;

  ConfirmActionClickListener(FileManagerFragment phoneFragment) {
    this.phoneFragment = phoneFragment;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
    phoneFragment.stopAllTransfers();
    // Runs after stopAllTransfers, so the connection state is reset only once the transfers have
    // been told to stop.
    phoneFragment.setConnectionState(-1, 0, "");
  }
}
