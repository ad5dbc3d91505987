/*
 * Loads the device's audio files from the media store on a background thread, then shows them in
 * the owning fragment's current list. doInBackground hands off to queryAudioFiles, which builds
 * FileItem entries off the UI thread. onPostExecute passes the result to showResults, which runs
 * on the UI thread and updates the fragment's shared list, adapter, header text and loading
 * dialog. The fragment's tip views, sorter, adapter, list view and helper must be set up before
 * the task finishes, because showResults uses them without null checks.
 */
package com.valsadex.sdc.ui;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.valsadex.softdatacable.R;
import com.norletor.filemanager.filedialog.FileItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

class AudioLoadTask extends AsyncTask<Void, Integer, ArrayList<FileItem>> {
	final FileManagerFragment owner ;
	
    public AudioLoadTask(FileManagerFragment owner) {
        this.owner = owner ;
    }
    
    protected ArrayList<FileItem> queryAudioFiles(Void... params) {
    	ArrayList<FileItem> files = new ArrayList<FileItem>() ;
    	ContentResolver cr = owner.getActivity().getContentResolver() ;
    	String[] proj = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DATE_ADDED, MediaStore.Audio.Media.DISPLAY_NAME} ;
    	// The query returns rows newest first, but showResults re-sorts the list with the size
    	// sorter, so the shown order comes from that sorter.
    	Cursor cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, null, null, MediaStore.Audio.Media.DATE_ADDED + " DESC") ;
        if (cursor != null) {
        	try {
        	    // Column indexes are looked up once, before the loop, rather than for every row.
        	    int iData = cursor.getColumnIndex(MediaStore.Audio.Media.DATA) ;
        	    int dName = cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME) ;
        		// An empty cursor fails moveToFirst, so no rows are read and an empty list is
        		// returned.
        		if (cursor.moveToFirst()) {
        			do {
	        			String path = cursor.getString(iData) ;
	        			String name = cursor.getString(dName) ;
	                	File fileInfo = new File(path) ;
	                	// Rows whose path is no longer an existing regular file are skipped. Size
	                	// and modification time are read from the file itself, not from the media
	                	// store.
	                	if (fileInfo.isFile() && fileInfo.exists()) {
	                        files.add(new FileItem(name, path, 5, fileInfo.length(), fileInfo.lastModified(), false)) ;
	                	}
        			} while (cursor.moveToNext()) ;
        		}
        	}
        	catch (Exception e) {}
        	// The cursor is closed after the try whether the loop ran to the end or an exception
        	// cut it short. Items added before the exception are still returned.
        	cursor.close() ;
        }
        // The result is never null: a null cursor gives an empty list.
        return files ;
    }
    
    protected void showResults(ArrayList<FileItem> result) {
    	if (result == null) return ;
	    // The header shows the grid tip text followed by the formatted item count, for example the
	    // tip plus a count of 12 for twelve audio files.
	    String hintText = owner.gridCardsTips.getText().toString() + " " + owner.getResources().getString(R.string.displayItems, result.size()) ;
	    owner.headerCardsTips.setText(hintText) ;
	    owner.sizeSorter.setAscending(true) ;
	    Collections.sort(result, owner.sizeSorter) ;
	    // The fragment's current list is cleared and refilled in place rather than replaced, so
	    // any code holding this list object sees the audio items.
	    ArrayList<FileItem> items = owner.getCurrentList() ;
	    items.clear() ;
	    items.addAll(result) ;
	    // The searcher's path is set to "/" so that the adapter's current path points at the root
	    // for this listing.
	    owner.fileSearcher.path = "/" ;
	    owner.currentAdapter.setCurrentPath(owner.fileSearcher.path) ;
	    owner.activeListView.setSelection(0) ;
	    owner.currentAdapter.notifyDataSetChanged() ;
	    // The loading dialog is dismissed only if it is still showing, and the reference is then
	    // cleared so a later load starts without one.
	    if (owner.loadingDialog != null && owner.loadingDialog.isShowing() == true) {
	    	try {
	            owner.loadingDialog.dismiss() ;
	            owner.loadingDialog = null ;
	    	}
	    	catch(Exception e) {}
		}
	    // Popups are closed only when no items are selected, so an ongoing multi-selection keeps
	    // its menu.
	    if (owner.fileManagerHelper.selectedItems.size() <= 0) owner.dismissPopups() ;
    }
    
    @Override
    protected ArrayList<FileItem> doInBackground(Void... params) {
        return queryAudioFiles(params) ;
    }
    
    @Override
    protected void onPostExecute(ArrayList<FileItem> result) {
    	showResults(result) ;
    }
}
