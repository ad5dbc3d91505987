/*
 * Reacts to Universal Image Loader events for one row's avatar. Only a completed load changes the
 * row: it makes the circular image visible and hides the placeholder with the initial letter. The
 * start and failure callbacks are empty, so a failed load leaves whatever visibility
 * NearbyDeviceAdapter set.
 */
package com.norletor.apdatacable;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.RelativeLayout;

import com.norletor.widgets.CircularImageView;

class AvatarLoadListener extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener {
    final NearbyDeviceAdapter adapter;
    private final CircularImageView avatarView;
    private final RelativeLayout noPicLayout;

    AvatarLoadListener(NearbyDeviceAdapter nearbyDeviceAdapter, CircularImageView imgView, RelativeLayout rl) {
        adapter = nearbyDeviceAdapter;
        avatarView = imgView;
        noPicLayout = rl;
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        avatarView.setVisibility(View.VISIBLE);
        noPicLayout.setVisibility(View.GONE);
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
    }
}
