/*
 * Handles taps on the action and paste popup menus by comparing the tapped view with each menu
 * item looked up in the popup's content view. Copy and cut pass the selection to the file helper
 * with action codes 12 and 13, show a cart badge with the selection count and open the paste
 * popup. The paste popup's items run codes 15 and 1001. Cancel clears the selection in the
 * fragment, in the helper and on every list entry. Direct push sends the selected entries to
 * connected peers, or starts creating a network when no peer is connected.
 */
package com.valsadex.sdc.ui;

import android.view.View;
import android.widget.Toast;

import com.valsadex.softdatacable.R;
import com.norletor.filemanager.filedialog.FileItem;

import java.util.ArrayList;

class MenuClickListener implements View.OnClickListener {
	final FileManagerFragment owner ;
	
	MenuClickListener(FileManagerFragment owner) {
	    this.owner = owner ;
	}
	
	@Override
    public void onClick(View view) {
        // Cancel is matched on either popup's cancel item, and both popups are then dismissed if
        // showing.
        if ((owner.actionPopup != null && view == owner.actionPopup.getContentView().findViewById(R.id.menu_cancel)) ||
            (owner.pastePopup != null && view == owner.pastePopup.getContentView().findViewById(R.id.menu_cancel))) {
        	owner.hideCart() ;
            owner.clearSelection() ;
            owner.fileManagerHelper.clearSelection() ;
            // Every entry is unchecked so that the adapter refresh below draws cleared checkboxes.
            for (int i = 0; i < owner.getCurrentList().size(); i++) owner.getCurrentList().get(i).setChecked(false) ;
            if (owner.actionPopup != null && owner.actionPopup.isShowing() == true) owner.actionPopup.dismiss() ;
            if (owner.pastePopup != null && owner.pastePopup.isShowing() == true) owner.pastePopup.dismiss() ;
            owner.currentAdapter.notifyDataSetChanged() ;
        }
        else if (owner.actionPopup != null && view == owner.actionPopup.getContentView().findViewById(R.id.menu_copy)) {
        	// With nothing selected, the badge is hidden and emptied. The paste menu opens in both
        	// cases.
        	if (owner.getSelectedCount() > 0) {
        		owner.fileManagerHelper.runFileAction(null, 12) ;
        		owner.cartContainer.setVisibility(View.VISIBLE) ;
        		owner.cartNumber.setText("" + owner.getSelectedCount()) ;
        	}
        	else {
        		owner.cartContainer.setVisibility(View.GONE) ;
        		owner.cartNumber.setText("") ;
        	}
        	if (owner.actionPopup.isShowing() == true) owner.actionPopup.dismiss() ;
        	owner.showPasteMenu() ;
        }
        else if (owner.actionPopup != null && view == owner.actionPopup.getContentView().findViewById(R.id.menu_cut)) {
            // In view mode 2, cut is refused with a toast, and the action popup stays open because
            // of the early return.
            if (owner.getViewMode() == 2) {
            	Toast.makeText(owner.getActivity(), owner.getString(R.string.funcNotSupported), Toast.LENGTH_SHORT).show() ;
            	return ;
            }
        	if (owner.getSelectedCount() > 0) {
                owner.fileManagerHelper.runFileAction(null, 13) ;
                owner.cartContainer.setVisibility(View.VISIBLE) ;
        	    owner.cartNumber.setText("" + owner.getSelectedCount()) ;
        	}
        	else {
        		owner.cartContainer.setVisibility(View.GONE) ;
        		owner.cartNumber.setText("") ;
        	}
            if (owner.actionPopup.isShowing() == true) owner.actionPopup.dismiss() ;
            owner.showPasteMenu() ;
        }
        else if (owner.actionPopup != null && view == owner.actionPopup.getContentView().findViewById(R.id.menu_delete)) {
        	// Delete runs only when something is selected. The popup is closed either way.
        	if (owner.getSelectedCount() > 0) owner.fileManagerHelper.runFileAction(null, 4) ;
        	if (owner.actionPopup.isShowing() == true) owner.actionPopup.dismiss() ;
        }
        else if (owner.actionPopup != null && view == owner.actionPopup.getContentView().findViewById(R.id.menu_directPush)) {
        	// The branch depends on whether any peer is connected, not on the selection. With
        	// peers present but nothing selected, only the reset steps below run.
        	if (owner.connectedUsers.size() > 0) { // push to connected users
                if (owner.getSelectedList().size() > 0) {
                    // pendingPushes is created on first use and cleared on later taps, so it holds
                    // only this tap's entries.
                    if (owner.pendingPushes == null) owner.pendingPushes = new ArrayList<FileItem>() ;
                    else owner.pendingPushes.clear() ;
                    for (int i = 0; i < owner.getSelectedList().size(); i++) {
                        int position = owner.getSelectedList().get(i).intValue() ;
                        // Selected positions at or past the list size are skipped. For example,
                        // position 7 in a 5-item list is left out.
                        if (position < owner.getCurrentList().size()) owner.pendingPushes.add(owner.getCurrentList().get(position)) ;
                    }
                    if (owner.pendingPushes != null && owner.pendingPushes.size() > 0) {
                        // Only the first entry goes through handleFileClick here, and it is then
                        // removed. Any further entries stay in pendingPushes.
                        owner.handleFileClick(owner.pendingPushes.get(0)) ;
                        owner.pendingPushes.remove(0) ;
                    }
                }
                // The cart, the selection and the check marks are reset whether or not anything
                // was pushed.
                owner.cartContainer.setVisibility(View.GONE) ;
                owner.cartNumber.setText("") ;
                owner.clearSelection() ;
                // Reset list value
                for (int i = 0; i < owner.getCurrentList().size(); i++) owner.getCurrentList().get(i).setChecked(false) ;
                owner.currentAdapter.notifyDataSetChanged() ;
                if (owner.actionPopup.isShowing() == true) owner.actionPopup.dismiss() ;
        	}
        	else {
        	    // With no peers, the first tap starts creating the network and asks the user to
        	    // tap again once connected. While creatingNetwork is set, further taps only show a
        	    // no-users toast.
        	    if (owner.creatingNetwork == false) { // create network
        	        owner.setConnectingLayout(true) ;
        	        owner.startCreateNetwork() ;
        	        Toast.makeText(owner.getActivity(), R.string.tapAgainConnected, Toast.LENGTH_SHORT).show() ;
        	    }
        	    else Toast.makeText(owner.getActivity(), R.string.noUsersConnected, Toast.LENGTH_SHORT).show() ;
        	}
        }
        else if (owner.pastePopup != null && view == owner.pastePopup.getContentView().findViewById(R.id.menu_pasteNew)) {
            // Paste-new leaves the cart and the popup as they are, unlike the plain paste below.
            owner.fileManagerHelper.runFileAction(null, 15) ;
        }
        else if (owner.pastePopup != null && view == owner.pastePopup.getContentView().findViewById(R.id.menu_paste)) {
            // Plain paste uses code 1001, then hides and empties the cart and closes the paste
            // popup.
            owner.fileManagerHelper.runFileAction(null, 1001) ;
            owner.cartContainer.setVisibility(View.GONE) ;
        	owner.cartNumber.setText("") ;
        	if (owner.pastePopup.isShowing() == true) owner.pastePopup.dismiss() ;
        }
    }
}
