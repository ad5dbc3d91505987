/*
 * Forwards a dialog choice to the file manager helper with a null target, then opens the paste
 * menu for choice 2 always and for choice 3 unless the view mode is 2.
 */
package com.valsadex.sdc.ui;

import android.content.DialogInterface;

class DialogChoiceListener implements DialogInterface.OnClickListener {
    final FileManagerFragment fragment;

    DialogChoiceListener(FileManagerFragment fileManagerFragment) {
        this.fragment = fileManagerFragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        this.fragment.fileManagerHelper.handleAction(null, which);
        if (which == 2) {
            this.fragment.showPasteMenu();
        } else if (which == 3 && this.fragment.getViewMode() != 2) {
            this.fragment.showPasteMenu();
        }
    }
}
