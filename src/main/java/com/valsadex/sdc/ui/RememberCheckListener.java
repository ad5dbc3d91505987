/*
 * Saves a checkbox's state under the given key in the private preferences file "remmeid.xml".
 * Checked writes true and unchecked removes the key, so a missing key means unchecked.
 */
package com.valsadex.sdc.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;

class RememberCheckListener implements View.OnClickListener {
	final FileManagerFragment owner ;
	private final String prefKey ;
	
	RememberCheckListener(FileManagerFragment owner, String prefKey) {
	    this.owner = owner ;
	    this.prefKey = prefKey ;
	}
	
   	@Override
    public void onClick(View view) {
        CheckBox cb = (CheckBox) view ;
        SharedPreferences preferences = owner.getActivity().getSharedPreferences("remmeid.xml", Context.MODE_PRIVATE) ;
        SharedPreferences.Editor editor = preferences.edit() ;
    	if (cb.isChecked() == true) editor.putBoolean(prefKey, true) ;
        else                        editor.remove(prefKey) ;
        // commit writes synchronously before returning, so a read right after this click sees the
        // new value.
        editor.commit() ;
    }
}
