/*
 * Copies changed shared preferences into the owning fragment's fields and reloads the listing when
 * the change affects it. Changes to the sort mode or to hidden files reload the current path. A
 * storage change moves to the received-files directory and, if that directory differs from before,
 * makes it the new home path.
 */
package com.valsadex.sdc.ui;

import android.content.SharedPreferences;

import com.norletor.filemanager.filedialog.util.FileUtils;

class PrefChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
	final FileManagerFragment owner ;
	
	PrefChangeListener(FileManagerFragment owner) {
	    this.owner = owner ;
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPref, String key) {
	    if (key.equals("pref_keepMobileDataConnection") == true) owner.keepMobileData = sharedPref.getBoolean(key, false) ;
	    else if (key.equals("prefs_sort_mode") == true) {
	    	try {
	            // An unparsable sort value keeps the previous sortMode, but the current path is
	            // still reloaded.
	            owner.sortMode = Integer.parseInt(sharedPref.getString("prefs_sort_mode", "0")) ;
	    	}
	    	catch (Exception e) {}
	        owner.navigateTo(owner.getCurrentPath()) ;
	    }
	    else if (key.equals("pref_dpSilentMode") == true) owner.silentMode = sharedPref.getBoolean(key, false) ;
	    else if (key.equals("pref_dpShowHiddenFiles") == true) {
	    	owner.showHiddenFiles = sharedPref.getBoolean(key, false) ;
	        owner.navigateTo(owner.getCurrentPath()) ;
	    }
	    else if (key.equals("prefs_choose_storage") == true) {
	    	// The previous path is kept to detect whether the storage choice actually moved the
	    	// directory.
	    	String oldPath = owner.currentPath ;
	    	owner.currentPath = FileUtils.getReceivedFilesDir(owner.getActivity()) ;
	    	// View mode 0 navigates straight to the new directory. Other modes switch to page 0
	    	// instead.
	    	if (owner.getViewMode() == 0) owner.navigateTo(owner.currentPath) ;
	    	else owner.switchPage(0, true) ; 
	    	// When the directory changed, the fragment is flagged to show its new-directory notice
	    	// and homePath follows the new location.
	    	if (oldPath.equals(owner.currentPath) == false) {
	    	    owner.newDirNoticePending = true ;
	    	    owner.homePath = owner.currentPath ;
	    	}
	    }
	}
}
