/*
 * Shows a pager page's progress bar while its image loads, and hides it when loading completes or
 * fails.
 */
package com.norletor.anyness;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ProgressBar;

class PageImageLoadListener extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener {
	final ImagePagerAdapter adapter;
    private final ProgressBar progressBar;

    PageImageLoadListener(ImagePagerAdapter adapter, ProgressBar progressBar) {
        this.adapter = adapter;
    	this.progressBar = progressBar;
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
    	progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
    	progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
    	// Every failure type reaches the default branch, so the progress bar is hidden whatever
    	// the reason.
    	switch (failReason.getType()) {
    		default:
    			progressBar.setVisibility(View.GONE);
    	}
    }
}
