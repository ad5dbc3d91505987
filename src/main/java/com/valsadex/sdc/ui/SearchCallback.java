/*
 * Checks a search keyword from the search dialog and starts the search. Empty keywords and
 * keywords containing "/" are refused with a toast. For a valid keyword it creates the fragment's
 * search dialog, sets both tip views to the current section label plus the keyword, and runs a
 * SearchRunnable on a new thread with the chosen options.
 */
package com.valsadex.sdc.ui;

import android.text.TextUtils;
import android.widget.Toast;

import com.valsadex.softdatacable.R;
import com.norletor.filemanager.filedialog.SearchDialog;

class SearchCallback implements SearchDialog.SearchListener {
	final FileManagerFragment owner ;
	
	SearchCallback(FileManagerFragment owner) {
	    this.owner = owner ;
	}
	
	@Override
    public void onSearch(String keyword, boolean all, boolean caseSensitive) {
        if (TextUtils.isEmpty(keyword))
            Toast.makeText(owner.getActivity(), owner.getString(R.string.keyword_empty),
                    Toast.LENGTH_SHORT).show() ;
        else if (keyword.contains("/"))
            Toast.makeText(owner.getActivity(), owner.getString(R.string.key_word_can_not_contain),
                    Toast.LENGTH_SHORT).show() ;
        else {
            owner.createSearchDialog(keyword) ;
            String hintText = "" ;
            // The view mode picks the section label. A mode outside 0 to 5 leaves the label empty,
            // so the hint starts directly with " (".
            switch (owner.getViewMode()) {
            case 0:
            	hintText = owner.getResources().getString(R.string.ReceivedFilesTxt) ;
            	break ;
            case 2:
            	hintText = owner.getResources().getString(R.string.AppsTxt) ;
            	break ;
            case 1:
            	hintText = owner.getResources().getString(R.string.FilesTxt) ;
            	break ;
            case 3:
            	hintText = owner.getResources().getString(R.string.menuAudio) ;
            	break ;
            case 4:
            	hintText = owner.getResources().getString(R.string.main_picturesTxt) ;
            	break ;
            case 5:
            	hintText = owner.getResources().getString(R.string.main_videosTxt) ;
            	break ;
            }
            // For keyword cat, the hint reads as the section label, then the search word and "cat"
            // in quotes, inside parentheses.
            hintText += " (" + owner.getResources().getString(R.string.search) + " \"" + keyword + "\")" ;
            owner.gridCardsTips.setText(hintText) ;
            owner.headerCardsTips.setText(hintText) ;
            // Each accepted search starts its own thread, which is given the "all" and
            // case-sensitivity flags unchanged.
            new Thread(new SearchRunnable(owner, keyword, all, caseSensitive)).start() ;
        }
    }
}
