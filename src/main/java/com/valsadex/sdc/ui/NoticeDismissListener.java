/*
 * Closes a dialog when its button is pressed and does nothing else; the fragment reference it
 * holds is not used.
 */
package com.valsadex.sdc.ui;

import android.content.DialogInterface;

class NoticeDismissListener implements DialogInterface.OnClickListener {
    final FileManagerFragment fragment;

    NoticeDismissListener(FileManagerFragment fileManagerFragment) {
        this.fragment = fileManagerFragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }
}
