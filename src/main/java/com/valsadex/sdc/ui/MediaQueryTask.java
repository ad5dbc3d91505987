/*
 * Queries the device media store for images or videos in the background and shows them as file
 * items in the fragment's current list. queryMedia reads id, path, date added and bucket name,
 * newest first, and keeps only rows whose path is an existing file. showMediaResults appends the
 * count to the grid tips, rebuilds the cached list from the paths, sorts it with the owner's size
 * sorter and refreshes the adapter. With no results it switches the owner to mode 1 and puts a
 * dismiss item at the top.
 */
package com.valsadex.sdc.ui;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.MediaColumns;
import android.provider.MediaStore.Video;

import com.valsadex.softdatacable.R;
import com.norletor.anyness.MediaImage;
import com.norletor.filemanager.filedialog.FileItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

class MediaQueryTask extends AsyncTask<Boolean, Integer, ArrayList<MediaImage>> {
	
	final FileManagerFragment owner;
	
	public MediaQueryTask(FileManagerFragment owner) {
		this.owner = owner;
	}
	
	/**
	 * params[0] picks the source: false queries external images, true queries external videos. A
	 * null cursor yields an empty list rather than null.
	 */
	protected ArrayList<MediaImage> queryMedia(Boolean... params) {
		boolean isVideo = params[0];
		ArrayList<MediaImage> images = new ArrayList<MediaImage>(); //query result
		ContentResolver resolver = owner.getActivity().getContentResolver();
		if (!isVideo) {
    		String[] columns = { Media._ID, Media.DATA, MediaColumns.DATE_ADDED, Media.BUCKET_DISPLAY_NAME };
    		// Sorted by DATE_ADDED descending so rows arrive newest first, although
    		// showMediaResults later re-sorts the items by size.
    		Cursor imagecursor = resolver.query(Media.EXTERNAL_CONTENT_URI, columns, null, null, Media.DATE_ADDED+ " DESC");
    		if (imagecursor != null) {
    			int colId = imagecursor.getColumnIndex(Media._ID);
    			int colPath = imagecursor.getColumnIndex(Media.DATA);
    			int colAdd = imagecursor.getColumnIndex(MediaColumns.DATE_ADDED);
    			int colBucket = imagecursor.getColumnIndex(Media.BUCKET_DISPLAY_NAME);
    			while (imagecursor.moveToNext()) {
    				long id = imagecursor.getLong(colId);
    				String path = imagecursor.getString(colPath);
    				long date = imagecursor.getLong(colAdd);
    				String bucketName = imagecursor.getString(colBucket);
    				//check if exists
    				File test = new File(path);
    				// Rows whose file was deleted or is not a regular file are dropped, so the
    				// count covers only files present on disk. The -2L last argument is passed
    				// identically for images and videos.
    				if (test.isFile() && test.exists()) {
    					MediaImage mimage = new MediaImage(id, path, date, bucketName, -2L);
        				images.add(mimage);
    				}
    			}
    			imagecursor.close();
    		}
		} else {
			String[] columns = { Media._ID, Media.DATA, MediaColumns.DATE_ADDED, Media.BUCKET_DISPLAY_NAME };
    		// The video branch uses the same column names for projection and sort as the image
    		// branch; only the content URI differs.
    		Cursor videocursor = resolver.query(Video.Media.EXTERNAL_CONTENT_URI, columns, null, null, Media.DATE_ADDED+ " DESC");
    		if (videocursor != null) {
    			int colId = videocursor.getColumnIndex(Video.Media._ID);
    			int colPath = videocursor.getColumnIndex(Video.Media.DATA);
    			int colAdd = videocursor.getColumnIndex(MediaColumns.DATE_ADDED);
    			int colBucket = videocursor.getColumnIndex(Media.BUCKET_DISPLAY_NAME);
    			while (videocursor.moveToNext()) {
    				long id = videocursor.getLong(colId);
    				String path = videocursor.getString(colPath);
    				long date = videocursor.getLong(colAdd);
    				String bucketName = videocursor.getString(colBucket);
    				//check if exists
    				File test = new File(path);
    				if (test.isFile() && test.exists()) {
	    				MediaImage mimage = new MediaImage(id, path, date, bucketName, -2L);
	    				images.add(mimage);
    				}
    			}
	            videocursor.close();
    		}
		}
		return images;
	}
	
	protected void showMediaResults(ArrayList<MediaImage> results) {
		if (results != null) {
			//update tips
			String searchTips = owner.gridCardsTips.getText().toString()+" "+
				owner.getResources().getString(R.string.displayItems, results.size());
			// The item count is appended to whatever text the tips view already holds.
			owner.gridCardsTips.setText(searchTips);
			//show results
			ArrayList fileItems = owner.getCurrentList(); //cached list items
			fileItems.clear();
			for (int j = 0; j < results.size(); j++) {
				FileItem fileItem = new FileItem(results.get(j).getPath());
				fileItems.add(fileItem);
			}
			// Ascending order is set before sorting so the result does not depend on the sorter's
			// previous direction.
			owner.sizeSorter.setAscending(true);
			Collections.sort(fileItems, owner.sizeSorter);
			// The search path is set to the root and passed to the adapter as its current path.
			owner.fileSearcher.path = "/";
			owner.currentAdapter.setCurrentPath(owner.fileSearcher.path);
			// For zero results the dismiss item is inserted at index 0 after sorting, so it stays
			// first in the list.
			if (results.size() == 0) {
				owner.setMode(1);
				owner.updatePageCards(1);
				//add top dismiss button
				String dismiss = owner.getString(R.string.dismissSearch);
				FileItem dismissItem = new FileItem(dismiss, "/", 
						10, null, true);
				fileItems.add(0, dismissItem);
			}
			owner.activeListView.setSelection(0);
			owner.currentAdapter.notifyDataSetChanged();
			
			if (owner.loadingDialog != null && owner.loadingDialog.isShowing()) {
				try {
					owner.loadingDialog.dismiss();
					owner.loadingDialog = null;
				} catch (Exception ex) {}
			}
		}
		// Popups are dismissed whenever nothing is selected, even when the query result was null.
		if (owner.fileManagerHelper.selectedItems.size() <= 0) {
			owner.dismissPopups();
		}
	}
	
	@Override
	protected ArrayList<MediaImage> doInBackground(Boolean... params) {
		return queryMedia(params);
	}
	
	@Override
	protected void onPostExecute(ArrayList<MediaImage> results) {
		showMediaResults(results);
	}
}
