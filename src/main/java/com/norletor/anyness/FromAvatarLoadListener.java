/*
 * Handles image loader callbacks for the avatar on the user's own (outgoing) message rows. Once a
 * bitmap has loaded, it shows the circular avatar view and hides the initial-letter placeholder.
 * NearbyMsgAdapter creates one for each outgoing row that has an avatar.
 */
package com.norletor.anyness;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.RelativeLayout;

import com.norletor.widgets.CircularImageView;

class FromAvatarLoadListener extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener {
	
	private final CircularImageView avatarView;
	private final RelativeLayout placeholderLayout;
	final NearbyMsgAdapter adapter;
	
	FromAvatarLoadListener(NearbyMsgAdapter adapter, CircularImageView avatar, RelativeLayout placeholder) {
		super();
		this.adapter = adapter;
		this.avatarView = avatar;
		this.placeholderLayout = placeholder;
	}

	@Override
	public void onLoadingStarted(String imageUri, View view) {
	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		avatarView.setVisibility(View.VISIBLE);
		placeholderLayout.setVisibility(View.GONE);
	}

	/**
	 * A failed load changes no visibility, so the row keeps whatever state its views already had.
	 */
	@Override
	public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
	}

}
