/*
 * Draws the shared video bitmap centered over a loaded video thumbnail, or shows the movie icon
 * when no bitmap arrives.
 */
package com.norletor.filemanager.filedialog;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

class IconOverlayListener extends SimpleImageLoadingListener {

	final FileItemAdapter adapter;

	IconOverlayListener(FileItemAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		// draw video icon on thumb
		try {
			ImageView imageView;
			Canvas canvas;

			if (loadedImage == null) 
				((ImageView) view).setImageDrawable(adapter.movieIcon);
			else {
				// copy with true yields a mutable bitmap, which Canvas requires; the loaded one
				// may be immutable or shared by the memory cache.
				loadedImage = loadedImage.copy(loadedImage.getConfig(), true);

				if (loadedImage != null) {
					imageView = (ImageView) view;
					canvas = new Canvas(loadedImage);
					// Centered offsets: a 96x96 thumbnail and a 32x32 overlay give x = y = 32.
					int x = (canvas.getWidth() - adapter.videoBitmap.getWidth()) / 2;
					int y = (canvas.getHeight() - adapter.videoBitmap.getHeight()) / 2;
					Paint paint = new Paint();
					canvas.drawBitmap(adapter.videoBitmap, x, y, paint);
					imageView.setImageBitmap(loadedImage);
				}
			}
		} catch (java.lang.Exception e) {
		}
	}
}
