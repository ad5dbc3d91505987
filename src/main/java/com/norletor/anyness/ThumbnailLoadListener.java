/*
 * Ties a grid cell's checkbox to its thumbnail load. The box is hidden while loading and on
 * failure. It is shown after a successful load only when the browser allows more than one
 * selection, and then a CheckBoxClickListener bound to this cell's position is attached.
 */
package com.norletor.anyness;

import android.graphics.Bitmap;
import android.view.View;

class ThumbnailLoadListener extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener {
	final ImageGridAdapter adapter;
	private final ImageViewHolder holder;
	private final int position;

	ThumbnailLoadListener(ImageGridAdapter adapter, ImageViewHolder holder, int position) {
		this.adapter = adapter;
		this.holder = holder;
		this.position = position;
	}

	@Override
	public void onLoadingStarted(String imageUri, View view) {
		holder.checkBox.setVisibility(View.GONE);
	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		if(adapter.browser.maxSelection > 1) {
			holder.checkBox.setVisibility(View.VISIBLE);
			holder.checkBox.setOnClickListener(new CheckBoxClickListener(this, position));
		}
	}

	@Override
	public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
		holder.checkBox.setVisibility(View.GONE);
	}
}
