package com.valsadex.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Image loader downloader that also serves "appicon://<package name>": the installed app's icon
 * as a PNG stream. Other schemes go to the stock downloader.
 */
public class AppIconImageDownloader extends BaseImageDownloader {
	private static final String SCHEME = "appicon://";

	public AppIconImageDownloader(Context context) {
		super(context);
	}

	@Override
	protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
		if (imageUri == null || !imageUri.startsWith(SCHEME)) {
			return super.getStreamFromOtherSource(imageUri, extra);
		}
		try {
			Drawable icon = context.getPackageManager().getApplicationIcon(imageUri.substring(SCHEME.length()));
			Bitmap bitmap;
			if (icon instanceof BitmapDrawable) {
				bitmap = ((BitmapDrawable) icon).getBitmap();
			} else {
				int w = Math.max(1, icon.getIntrinsicWidth());
				int h = Math.max(1, icon.getIntrinsicHeight());
				bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				icon.setBounds(0, 0, w, h);
				icon.draw(canvas);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			return new ByteArrayInputStream(out.toByteArray());
		} catch (Exception e) {
			throw new IOException("no icon for " + imageUri);
		}
	}
}
