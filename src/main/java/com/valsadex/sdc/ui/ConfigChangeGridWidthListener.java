/*
 * Sizes grid thumbnails to fill the grid's measured width once a layout pass reports a positive
 * width, then unregisters itself so the work happens once; passes with zero width leave it
 * registered for the next pass.
 */
package com.valsadex.sdc.ui;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.ViewTreeObserver;

import com.valsadex.softdatacable.R;

class ConfigChangeGridWidthListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final FileManagerFragment fragment;

    ConfigChangeGridWidthListener(FileManagerFragment fileManagerFragment) {
        this.fragment = fileManagerFragment;
    }

    @Override
    @TargetApi(16)
    public void onGlobalLayout() {
        int width = this.fragment.fileGridView.getWidth();
        int spacing = this.fragment.getResources().getDimensionPixelOffset(R.dimen.multiimage_space_size);
        int imageSize = this.fragment.getResources().getDimensionPixelOffset(R.dimen.multiimage_image_size);
        // Counts whole images per row, subtracting one spacing first on an exact fit: width 1000,
        // imageSize 200 and spacing 10 give 1000%200 == 0, so (1000-10)/200 = 4 columns.
        int columns = width / imageSize;
        if (width % imageSize == 0) {
            columns = (width - spacing) / imageSize;
        }
        if (width <= 0) {
            return;
        }
        columns = Math.max(columns, 1);
        // Reuses columns to hold the per-image size, which is the width minus the gaps between
        // columns split evenly: (1000-3*10)/4 = 242.
        columns = (width - ((columns - 1) * spacing)) / columns;
        this.fragment.gridAdapter.setImageSize(columns);
        // removeOnGlobalLayoutListener exists from API 16; earlier releases only have the older
        // removeGlobalOnLayoutListener name.
        if (Build.VERSION.SDK_INT >= 16) {
            this.fragment.fileGridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        } else {
            this.fragment.fileGridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
    }
}
