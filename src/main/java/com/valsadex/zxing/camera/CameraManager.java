package com.valsadex.zxing.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

/**
 * Opens the back camera on android.hardware.Camera, runs its preview on the capture screen's
 * surface and hands single preview frames (NV21) to a handler: message.what as requested,
 * arg1/arg2 the preview width/height, obj the frame bytes.
 */
public class CameraManager {
	/** Preferred preview size: the supported size closest to this many pixels. */
	private static final int WANTED_PIXELS = 1280 * 720;

	private Camera camera;
	private boolean previewing;
	private int previewWidth;
	private int previewHeight;
	private final FrameCallback frameCallback = new FrameCallback();

	public synchronized boolean isOpen() {
		return camera != null;
	}

	public synchronized Camera getCamera() {
		return camera;
	}

	/**
	 * Opens the camera and sets it to preview on the holder's surface, portrait (turned 90 degrees).
	 */
	public synchronized void openDriver(SurfaceHolder holder) throws IOException {
		if (camera == null) {
			Camera opened;
			try {
				opened = Camera.open();
			} catch (RuntimeException e) {
				throw new IOException("camera unavailable", e);
			}
			if (opened == null) {
				throw new IOException("no back camera");
			}
			camera = opened;
			Camera.Parameters parameters = camera.getParameters();
			Camera.Size best = findPreviewSize(parameters.getSupportedPreviewSizes());
			if (best != null) {
				parameters.setPreviewSize(best.width, best.height);
				try {
					camera.setParameters(parameters);
				} catch (RuntimeException e) {
					// keep the camera's own preview size
				}
			}
			Camera.Size size = camera.getParameters().getPreviewSize();
			previewWidth = size.width;
			previewHeight = size.height;
			camera.setDisplayOrientation(90);
		}
		camera.setPreviewDisplay(holder);
	}

	private static Camera.Size findPreviewSize(List<Camera.Size> sizes) {
		Camera.Size best = null;
		if (sizes == null) return null;
		for (Camera.Size s : sizes) {
			if (best == null || Math.abs(s.width * s.height - WANTED_PIXELS)
					< Math.abs(best.width * best.height - WANTED_PIXELS)) {
				best = s;
			}
		}
		return best;
	}

	public synchronized void closeDriver() {
		if (camera != null) {
			stopPreview();
			camera.release();
			camera = null;
		}
	}

	public synchronized void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	public synchronized void stopPreview() {
		if (camera != null && previewing) {
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			frameCallback.setHandler(null, 0);
			previewing = false;
		}
	}

	/** Asks for one preview frame, delivered to handler as message {@code what}. */
	public synchronized void requestPreviewFrame(Handler handler, int what) {
		if (camera != null && previewing) {
			frameCallback.setHandler(handler, what);
			camera.setOneShotPreviewCallback(frameCallback);
		}
	}

	/**
	 * The preview size in camera orientation (landscape). A new object each call: the decoder swaps
	 * its width and height in place.
	 */
	public synchronized Camera.Size getPreviewSize() {
		if (camera == null) return null;
		return camera.new Size(previewWidth, previewHeight);
	}

	private final class FrameCallback implements Camera.PreviewCallback {
		private Handler handler;
		private int what;

		synchronized void setHandler(Handler handler, int what) {
			this.handler = handler;
			this.what = what;
		}

		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			Handler target;
			int message;
			synchronized (this) {
				target = handler;
				message = what;
				handler = null;
			}
			if (target != null && data != null) {
				Message.obtain(target, message, previewWidth, previewHeight, data).sendToTarget();
			}
		}
	}
}
