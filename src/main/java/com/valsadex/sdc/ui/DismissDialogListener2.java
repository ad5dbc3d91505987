package com.valsadex.sdc.ui;

import android.content.DialogInterface;

/**
 * Only closes the dialog; the button index is ignored.
 */
class DismissDialogListener2 implements DialogInterface.OnClickListener {
    final FileManagerFragment fragment;

    DismissDialogListener2(FileManagerFragment fileManagerFragment) {
        this.fragment = fileManagerFragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }
}
