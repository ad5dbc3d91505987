/*
 * Opens a context-menu dialog for a long-pressed list entry. It turns the adapter position into an
 * index in the fragment's current list, stores that entry's path, index and name in the file
 * helper, and shows the fragment's popup adapter as the menu. ContextMenuClickListener then runs
 * the chosen entry using the selection stored here.
 */
package com.valsadex.sdc.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import com.valsadex.softdatacable.R;
import com.valsadex.util.DeviceUtils;

class FileLongClickListener implements AdapterView.OnItemLongClickListener {
	final FileManagerFragment owner ;
	
	FileLongClickListener(FileManagerFragment owner) {
	    this.owner = owner ;
	}
	
	@Override
	public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
	    if (owner.headerOffset == 1 && parent != owner.fileGridView) position-- ; // the grid hands on positions past its header row
	    // An out-of-range index, such as -1 from pressing the header row, returns false, so the
	    // long press is not consumed.
	    if (position >= owner.getCurrentList().size() || position < 0) return false ;
	    
	    String fileName = owner.getCurrentList().get(position).getPath() ;
        // Entries of file type 10 get no menu, and the press is not consumed.
        if (owner.getCurrentList().get(position).getFileType() == 10) return false ;
        
        owner.fileManagerHelper.setSelectedName(fileName) ;
        owner.fileManagerHelper.setSelectedIndex(position) ;
        owner.fileManagerHelper.setSelectedFileName(owner.getCurrentList().get(position).getFileName()) ;
        // App info is stored only in view mode 2, where the entries are apps.
        if (owner.getViewMode() == 2)
            owner.fileManagerHelper.setSelectedInfo(owner.getCurrentList().get(position).getInfo()) ;
        
        AlertDialog.Builder dialog = DeviceUtils.createDialogBuilder(owner.getActivity()) ;
        
        String title = owner.getCurrentList().get(position).getFileName() ;
        // Directories get a localized directory suffix in the title, and entries in view mode 2
        // get " (App)".
        if (owner.getCurrentList().get(position).isDirectory()) title += " (" + owner.getResources().getString(R.string.directoryTxt) + ")" ;
        else if (owner.getViewMode() == 2) title += " (App)" ;
        dialog.setTitle(title) ;
        
        // Show popup menu on long click
        dialog.setAdapter(owner.popupAdapter, new ContextMenuClickListener(this)) ;
        AlertDialog d = dialog.create() ;
        // Touching outside the dialog closes it without running any action.
        d.setCanceledOnTouchOutside(true) ;
        d.show() ;
		
		// Returning true consumes the long press, so the list does not also deliver a normal item
		// click.
		return true ;
	}
}
