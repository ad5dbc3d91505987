/*
 * Computes the thumbnail size for the file grid from its current width and hands it to the grid
 * adapter, detaching itself after the first layout pass with a usable width.
 */
package com.valsadex.sdc.ui;

import android.os.Build;
import android.view.ViewTreeObserver;

import com.valsadex.softdatacable.R;

class GridWidthListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final FileManagerFragment fragment;

    GridWidthListener(FileManagerFragment fileManagerFragment) {
        this.fragment = fileManagerFragment;
    }

    @Override
    public void onGlobalLayout() {
        int imageSize = this.fragment.getResources().getDimensionPixelOffset(R.dimen.multiimage_image_size);
        int spacing = this.fragment.getResources().getDimensionPixelOffset(R.dimen.multiimage_space_size);
        // A zero width means the grid has not been measured yet; returning keeps the listener
        // attached so a later pass retries.
        if (this.fragment.fileGridView.getWidth() <= 0) {
            return;
        }
        // Holds a column count at first: width 1080, imageSize 200 and spacing 10 give 5, since
        // 1080%200 is 80; an exact multiple drops one spacing before dividing so the gaps still
        // fit.
        int width = this.fragment.fileGridView.getWidth() / imageSize;
        if (this.fragment.fileGridView.getWidth() % imageSize == 0) {
            width = (this.fragment.fileGridView.getWidth() - spacing) / imageSize;
        }
        width = Math.max(width, 1);
        // Now holds the image size: (1080 - 10*4)/5 = 208 pixels, with any remainder left unused.
        width = (this.fragment.fileGridView.getWidth() - (spacing * (width - 1))) / width;
        this.fragment.gridAdapter.setImageSize(width);
        if (Build.VERSION.SDK_INT >= 16) {
            this.fragment.fileGridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        } else {
            this.fragment.fileGridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
    }
}
