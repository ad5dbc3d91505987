/*
 * Dialog button handler that only dismisses the dialog; the stored fragment reference is not used
 * by its click.
 */
package com.valsadex.sdc.ui;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {

  final FileManagerFragment phoneFragment;

  CancelClickListener(FileManagerFragment phoneFragment) {
    this.phoneFragment = phoneFragment;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
  }
}
