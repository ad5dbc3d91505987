/*
 * Feeds the image browser's grid from its shared items list. Each cell is inflated once, and its
 * thumbnail and checkbox views are cached in an ImageViewHolder tag. Thumbnail ids are resolved on
 * first display: -2 marks an item not yet looked up, and the MediaStore mini-thumbnail query
 * stores either the found id or -1. Each bind starts an image load whose ThumbnailLoadListener
 * controls the checkbox, and the box's checked state comes from the item's selected flag.
 */
package com.norletor.anyness;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.valsadex.softdatacable.R;

class ImageGridAdapter extends BaseAdapter {
	final A2AanynessImageBrowser browser;
	private LayoutInflater inflater;
	private ContentResolver resolver;

	public ImageGridAdapter(A2AanynessImageBrowser browser, ContentResolver resolver) {
		this.browser = browser;
		inflater = (LayoutInflater) browser.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.resolver = resolver;
	}

	@Override
	public int getCount() {
		return browser.items.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Row ids are simply positions, so they are stable only while the items list keeps its
		// order.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ImageViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.anyness_griditem_image, parent, false);
			holder = new ImageViewHolder();
			assert convertView != null;
			holder.thumbnail = (ImageView) convertView.findViewById(R.id.imagebrowser_image);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.imagebrowser_checkBox);
			convertView.setTag(holder);
		} else {
			holder = (ImageViewHolder) convertView.getTag();
		}

		// Resolve the thumbnail id for items that have not been looked up yet.
		if(((MediaImage) browser.items.get(position)).getThumbnailId() == -2) {
			String[] projection = new String[] { MediaStore.Images.Thumbnails._ID };
			Cursor cursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(resolver, ((MediaImage) browser.items.get(position)).getId(), MediaStore.Images.Thumbnails.MINI_KIND, projection);
			// If the query finds no row, id stays -1, which getThumbnailUri treats as no thumbnail
			// and answers with the file path instead.
			cursor.moveToFirst();

			long id = -1;
			if (cursor.getCount() > 0) {
				int id_index = cursor.getColumnIndex(MediaStore.Images.Thumbnails._ID);
				id = cursor.getLong(id_index);
			}

			((MediaImage) browser.items.get(position)).setThumbnailId(id);
			cursor.close();
		}

		String imageUrl = ((MediaImage) browser.items.get(position)).getThumbnailUri();
		// A fresh listener per bind carries this holder and position, so a recycled cell's
		// checkbox acts on the item now shown in it.
		ImageLoader.getInstance().displayImage(imageUrl, holder.thumbnail, browser.imageOptions, new ThumbnailLoadListener(this, holder, position));
		holder.checkBox.setChecked(((MediaImage) browser.items.get(position)).isSelected());
		return convertView;
	}
}
