/*
 * Runs the chosen long-press menu entry. The menu position goes to the fragment's file helper as
 * the action code, and the fragment is reached through the FileLongClickListener that built the
 * menu.
 */
package com.valsadex.sdc.ui;

import android.content.DialogInterface;
import android.view.View;

class ContextMenuClickListener implements DialogInterface.OnClickListener {
	final FileLongClickListener owner ;
	
	ContextMenuClickListener(FileLongClickListener owner) {
	    this.owner = owner ;
	}
	
	@Override
    public void onClick(DialogInterface dialog, int which) {
        owner.owner.fileManagerHelper.runFileAction(null, which) ;
        // Positions 2 and 3 show the cart badge with a count of 1 for the single pressed item and
        // open the paste menu. Position 3 does this only outside view mode 2.
        if (which == 2) {
        	owner.owner.cartContainer.setVisibility(View.VISIBLE) ;
        	owner.owner.cartNumber.setText("1") ;
        	owner.owner.showPasteMenu() ;
        }
        else if (which == 3) {
            if (owner.owner.getViewMode() != 2) {
        	    owner.owner.cartContainer.setVisibility(View.VISIBLE) ;
        	    owner.owner.cartNumber.setText("1") ;
        	    owner.owner.showPasteMenu() ;
            }
        }
    }
}
