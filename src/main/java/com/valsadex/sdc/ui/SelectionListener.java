/*
 * Records the tapped index in sortDialogChoice without dismissing the dialog; the fragment reads
 * the value elsewhere.
 */
package com.valsadex.sdc.ui;

import android.content.DialogInterface;

class SelectionListener implements DialogInterface.OnClickListener {
    final FileManagerFragment fragment;

    SelectionListener(FileManagerFragment fileManagerFragment) {
        this.fragment = fileManagerFragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        this.fragment.sortDialogChoice = which;
    }
}
