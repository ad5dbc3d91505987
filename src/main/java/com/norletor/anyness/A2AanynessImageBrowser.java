/*
 * Lets the user pick images from the device's external media store and returns their file paths to
 * the caller. On creation a background task queries the image table newest first and fills the
 * shared images list, which the grid adapter reads by position, and each ImageItem carries its own
 * selected flag. With a selection limit of one, a tap returns that image at once. Otherwise a tap
 * opens a full-screen pager, and the checkboxes drive setItemChecked, which keeps a contextual
 * action mode whose accept item returns every selected path. Ending that action mode clears all
 * selections.
 */
package com.norletor.anyness;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Images.Thumbnails;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valsadex.softdatacable.R;
import com.norletor.filemanager.filedialog.util.FileUtils;

import java.util.ArrayList;

public class A2AanynessImageBrowser extends ActionBarActivity implements AdapterView.OnItemClickListener {
	private ImageAdapter imageAdapter;
	/**
	 * Shared list that the adapter reads directly and LoadImagesTask refills in place; its order
	 * sets the grid positions used by every handler.
	 */
	private ArrayList<ImageItem> images = new ArrayList<ImageItem>();
	private DisplayImageOptions displayOptions;
	/**
	 * Current contextual bar, or null when none has been started; read together with
	 * actionModeNeedsRefresh.
	 */
	private ActionMode actionMode;
	private String action;
	private String selectionTitle;
	/**
	 * Set when the action mode is destroyed, so the next selection starts a new mode instead of
	 * reusing the finished instance.
	 */
	private boolean actionModeNeedsRefresh = false;
	/**
	 * Upper bound on checked images; onCreate lowers it to 1 for the profile action, which makes
	 * taps return immediately and keeps checkboxes hidden.
	 */
	private int maxSelection = 9;

	private ArrayList<ImageItem> getImages() {
		return images;
	}

	/**
	 * Collects the paths of every selected item in list order and hands them back under the file
	 * address extra, setting the result on the parent when this activity is embedded, then closes.
	 */
	private void returnSelectedImages() {
		ArrayList<String> paths = new ArrayList<String>();
		for (int i = 0; i < images.size(); i++) {
			if (images.get(i).isSelected()) {
				paths.add(images.get(i).getPath());
			}
		}
		Intent result_intent = new Intent();
		result_intent.putStringArrayListExtra("com.valsadex.softdatacable.fileaddr", paths);
		if (getParent() == null) {
			setResult(RESULT_OK, result_intent);
		} else {
			this.getParent().setResult(RESULT_OK, result_intent);
		}
		finish();
	}

	/**
	 * Applies one checkbox change, then recounts the whole list to enforce the limit and build the
	 * bar title. Example with maxSelection 9: checking a tenth image makes selectionCount 10, so
	 * that item is unchecked again, the grid redrawn and a toast shown, and the bar title is not
	 * updated. With three checked, the title reads "(3/9) " followed by the three file names
	 * joined by commas. Positions past the end of the list are ignored.
	 */
	protected void setItemChecked(int position, boolean checked) {
		if (position < images.size()) {
			images.get(position).setSelected(checked);
			selectionTitle = "";
			String sb = "";
			int selectionCount = 0;
			boolean showSelection = false;
			for (int i = 0; i < images.size(); i++) {
				if (images.get(i).isSelected()) {
					selectionCount++;
					// Only the first maxSelection selected names go into the title; any beyond
					// that still count toward the limit check below.
					if (selectionCount <= maxSelection) {
						if (TextUtils.isEmpty(sb)) {
							sb += FileUtils.getFileName(images.get(i).getPath());
							showSelection = true;
						} else {
							sb += ", " + FileUtils.getFileName(images.get(i).getPath());
							showSelection = true;
						}
					} else {
						showSelection = true;
					}
				}
			}
			if (selectionCount > maxSelection) {
				// Undo the change that pushed the count over the limit; the redraw resets the
				// checkbox because getView re-applies isSelected.
				images.get(position).setSelected(false);
				imageAdapter.notifyDataSetChanged();
				Toast.makeText(this, this.getResources().getString(R.string.supportImagesTxt,
						maxSelection + ""), Toast.LENGTH_SHORT).show();
			} else {
				selectionTitle = "(" + selectionCount + "/" + maxSelection + ") " + sb;
				if (showSelection == true) {
					// A finished action mode cannot be reused, so a new one is started when none
					// exists or the previous one was destroyed.
					if ((actionMode == null) || actionModeNeedsRefresh) {
						actionMode = startSupportActionMode(new ActionModeCallback());
						actionModeNeedsRefresh = false;
					}
					actionMode.setTitle(selectionTitle);
				} else {
					// Nothing is selected, so the bar is closed; finishing it runs
					// onDestroyActionMode, which clears selections and sets the refresh flag.
					if (actionMode != null) {
						actionMode.finish();
						actionMode = null;
						selectionTitle = "";
					}
				}
			}
		}
	}

	/** Called when the activity is first created. */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The indeterminate progress feature has to be requested before the content view is set;
		// its spinner stays on until LoadImagesTask posts its result.
		super.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.anyness_image_browser);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(this.getResources().getColor(R.color.appPrimaryColorDark));
		}
		Toolbar mToolbar = (Toolbar) this.findViewById(R.id.imgbrowser_main_toolbar);
		this.setSupportActionBar(mToolbar);
		getSupportActionBar().setTitle(this.getResources().getString(R.string.ImageTxt));
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setSupportProgressBarIndeterminateVisibility(true);
		// The launching intent's action picks the mode: the profile action allows exactly one
		// image.
		action = getIntent().getAction();
		if (!TextUtils.isEmpty(action)) {
			if (action.equals("com.valsadex.softdatacable.profile")) {
				maxSelection = 1;
			}
		}
		// Display Options
		displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.uil_loading)
				.showImageForEmptyUri(R.drawable.uil_loading).showImageOnFail(R.drawable.uil_loading).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		GridView gridView = (GridView) findViewById(R.id.imagebrowser_grid);
		imageAdapter = new ImageAdapter(getContentResolver());
		gridView.setAdapter(imageAdapter);
		gridView.setOnItemClickListener(this);
		// Loading runs off the main thread; the grid stays empty until onPostExecute swaps in the
		// results.
		new LoadImagesTask().execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (actionMode != null) {
			actionMode.finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Single-pick mode returns the tapped path as a one-element list. Otherwise the tap only
		// previews, passing every path and the tapped index to the pager activity without changing
		// the selection.
		if (maxSelection <= 1) {
			ArrayList<String> paths = new ArrayList<String>();
			paths.add(images.get(position).getPath());
			Intent result_intent = new Intent();
			result_intent.putStringArrayListExtra("com.valsadex.softdatacable.fileaddr", paths);
			if (getParent() == null) {
				setResult(RESULT_OK, result_intent);
			} else {
				this.getParent().setResult(RESULT_OK, result_intent);
			}
			finish();
		} else {
			ArrayList<String> allImages = new ArrayList<String>();
			for (int i = 0; i < images.size(); i++) {
				allImages.add(images.get(i).getPath());
			}
			Intent intent = new Intent(A2AanynessImageBrowser.this, A2AimageActivity.class);
			intent.putExtra("current_position", position);
			intent.putStringArrayListExtra("all_images_url", allImages);
			startActivity(intent);
		}
	}

	/**
	 * Cached child views kept in a grid cell's tag, so recycled cells skip findViewById.
	 */
	static class ViewHolder {
		ImageView imageView;
		CheckBox checkBox;
	}

	/**
	 * Binds the shared images list to grid cells by position; getItem returns null, so callers
	 * index images directly.
	 */
	private class ImageAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private ContentResolver contentResolver;

		public ImageAdapter(ContentResolver contentResolver) {
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.contentResolver = contentResolver;
		}

		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.anyness_griditem_image, parent, false);
				viewHolder = new ViewHolder();
				assert convertView != null;
				viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imagebrowser_image);
				viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.imagebrowser_checkBox);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Items start with thumbnail id -2; the first bind queries the mini thumbnail and
			// stores its id, or -1 when none exists, so later binds skip the query.
			if (images.get(position).getThumbnailId() == -2) {
				String[] mProjection = new String[] { Thumbnails._ID };
				Cursor mCursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(contentResolver,
						images.get(position).getId(), Thumbnails.MINI_KIND, mProjection);
				mCursor.moveToFirst();
				long thumbnailId = -1;
				if (mCursor.getCount() > 0) {
					thumbnailId = mCursor.getLong(mCursor.getColumnIndex(Thumbnails._ID));
				}
				images.get(position).setThumbnailId(thumbnailId);
				mCursor.close();
			}

			ViewHolder finalViewHolder = viewHolder;
			String imageUrl = images.get(position).getDisplayUri();
			// The checkbox stays hidden while the image loads and when loading fails; it is shown
			// and wired to setItemChecked only after a successful load in multi-select mode.
			ImageLoader.getInstance().displayImage(imageUrl, viewHolder.imageView, displayOptions,
					new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							finalViewHolder.checkBox.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							if (maxSelection > 1) {
								finalViewHolder.checkBox.setVisibility(View.VISIBLE);
								finalViewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										CheckBox cb = (CheckBox) v;
										setItemChecked(position, cb.isChecked());
									}
								});
							}
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								com.nostra13.universalimageloader.core.assist.FailReason failReason) {
							finalViewHolder.checkBox.setVisibility(View.GONE);
						}
					});
			// Re-apply the stored selection on every bind, since a recycled cell's checkbox may
			// still show another item's state.
			viewHolder.checkBox.setChecked(images.get(position).isSelected());
			return convertView;
		}
	}

	/**
	 * Queries the media store on a background thread and publishes the list on the main thread,
	 * where the images list is replaced.
	 */
	private class LoadImagesTask extends AsyncTask<Void, Void, ArrayList<ImageItem>> {
		protected ArrayList<ImageItem> queryImages(Void... params) {
			ArrayList<ImageItem> mImgs = new ArrayList<ImageItem>();
			ContentResolver contentResolver = getContentResolver();
			// Rows come back newest first by date_added, which fixes the grid order.
			String[] projection = new String[] { Media._ID, Media.DATA, "date_added",
					MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME };
			Cursor mCursor = contentResolver.query(Media.EXTERNAL_CONTENT_URI,
					projection, null, null, "date_added DESC");
			int idIndex = mCursor.getColumnIndex(Media._ID);
			int pathIndex = mCursor.getColumnIndex(Media.DATA);
			int dateIndex = mCursor.getColumnIndex("date_added");
			int bucketNameIndex = mCursor
					.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
			if (mCursor.moveToFirst()) {
				do {
					long id = mCursor.getLong(idIndex);
					String path = mCursor.getString(pathIndex);
					long date = mCursor.getLong(dateIndex);
					String bkname = mCursor.getString(bucketNameIndex);
					// The -2 thumbnail id is the not-yet-looked-up marker that getView checks.
					mImgs.add(new ImageItem(id, path, date, bkname, -2));
				} while (mCursor.moveToNext());
			}
			mCursor.close();
			return mImgs;
		}

		/**
		 * A null result only hides the spinner; otherwise the list is refilled in place, keeping
		 * the same list object the adapter reads.
		 */
		protected void showImages(ArrayList<ImageItem> loaded) {
			if (loaded != null) {
				ArrayList<ImageItem> items = getImages();
				items.clear();
				items.addAll(loaded);
				imageAdapter.notifyDataSetChanged();
				LinearLayout ll = (LinearLayout) findViewById(R.id.anyness_image_brower_layout);
				ll.setBackgroundColor(getResources().getColor(R.color.black));
			}
			setSupportProgressBarIndeterminateVisibility(false);
		}

		@Override
		protected ArrayList<ImageItem> doInBackground(Void... params) {
			return queryImages(params);
		}

		@Override
		protected void onPostExecute(ArrayList<ImageItem> loaded) {
			showImages(loaded);
		}
	}

	/**
	 * Supplies the single accept item, id 100, for the selection bar and resets selections when
	 * the bar closes.
	 */
	private final class ActionModeCallback implements ActionMode.Callback {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuItemCompat.setShowAsAction(
					menu.add(1, 100, 1, getResources().getString(R.string.acceptUpperTxt)),
					MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false reports that the menu was left unchanged.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case 100:
				returnSelectedImages();
				break;
			}
			// Every item click finishes the mode; after accept the activity is already finishing.
			mode.finish();
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clearing every selection keeps the list in step with the closed bar, and the flag
			// makes setItemChecked start a fresh mode next time.
			for (int i = 0; i < images.size(); i++) {
				images.get(i).setSelected(false);
			}
			imageAdapter.notifyDataSetChanged();
			actionModeNeedsRefresh = true;
		}
	}

	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return true;
	}

}
