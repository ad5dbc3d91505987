/*
 * Loads every external-storage image from MediaStore off the main thread, newest first by
 * DATE_ADDED. Each row is wrapped in a MediaImage with thumbnail id -2, so the grid adapter
 * resolves thumbnails later. Back on the main thread, the result replaces the browser's item list
 * contents in place and the grid is refreshed. The layout background turns black, and the
 * indeterminate progress indicator is hidden whatever the result.
 */
package com.norletor.anyness;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.LinearLayout;

import com.valsadex.softdatacable.R;

import java.util.ArrayList;

class LoadImagesTask extends AsyncTask<Void, Void, ArrayList> {
	final A2AanynessImageBrowser browser;

	public LoadImagesTask(A2AanynessImageBrowser browser) {
		this.browser = browser;
	}

	protected ArrayList queryImages(Void... params) {
		ArrayList items = new ArrayList();

		ContentResolver resolver = browser.getContentResolver();
		String[] projections = {
				MediaStore.Images.Media._ID,
				MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.DATE_ADDED,
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
		Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
				projections, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");

		// Column indexes are looked up once before the loop rather than per row.
		int id_index = cursor.getColumnIndex(MediaStore.Images.Media._ID);
		int data_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
		int date_index = cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);
		int bucket_index = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);

		if (cursor.moveToFirst()) {
			do {
				long id = cursor.getLong(id_index);
				String path = cursor.getString(data_index);
				long dateAdded = cursor.getLong(date_index);
				String bucketName = cursor.getString(bucket_index);

				// -2 is the marker ImageGridAdapter checks before querying for a mini thumbnail.
				items.add(new MediaImage(id, path, dateAdded, bucketName, -2));
			} while(cursor.moveToNext());
		}

		cursor.close();
		return items;
	}

	protected void showImages(ArrayList result) {
		if(result != null) {
			ArrayList items = browser.getItems();
			// Clearing and refilling, rather than swapping in a new list, keeps the instance
			// returned by getItems that the grid reads from.
			items.clear();
			items.addAll(result);
			browser.imageAdapter.notifyDataSetChanged();
			
			LinearLayout layout = (LinearLayout) browser.findViewById(R.id.anyness_image_brower_layout);
			layout.setBackgroundColor(browser.getResources().getColor(R.color.black));
		}
		// This also runs for a null result, so the indicator stops either way.
		browser.setSupportProgressBarIndeterminateVisibility(false);
	}

	@Override
	protected ArrayList doInBackground(Void... params) {
		return queryImages(params);
	}

	@Override
	protected void onPostExecute(ArrayList result) {
		showImages(result);
	}
}
