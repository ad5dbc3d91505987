package com.valsadex.zxing.activity;

import android.os.Handler;
import android.os.Message;

import com.google.zxing.Result;
import com.valsadex.softdatacable.R;
import com.valsadex.zxing.camera.CameraManager;
import com.valsadex.zxing.decode.DecodeThread;

/**
 * Runs on the capture screen's thread: starts the decode thread, asks the camera for frames,
 * and passes a decoded result to the screen.
 */
public class CaptureActivityHandler extends Handler {
	private final CaptureActivity activity;
	private final DecodeThread decodeThread;
	private final CameraManager cameraManager;
	private boolean decoding;

	CaptureActivityHandler(CaptureActivity activity, CameraManager cameraManager, int decodeMode) {
		this.activity = activity;
		this.cameraManager = cameraManager;
		decodeThread = new DecodeThread(activity, decodeMode);
		decodeThread.start();
		decoding = true;
		cameraManager.startPreview();
		restartPreviewAndDecode();
	}

	@Override
	public void handleMessage(Message message) {
		if (message.what == R.id.decode_succeeded) {
			decoding = false;
			activity.handleDecode((Result) message.obj, message.getData());
		} else if (message.what == R.id.decode_failed) {
			// no code in that frame: ask for the next one
			if (decoding) {
				cameraManager.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
			}
		} else if (message.what == R.id.restart_preview) {
			decoding = true;
			restartPreviewAndDecode();
		}
	}

	private void restartPreviewAndDecode() {
		cameraManager.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
	}

	/** Stops the camera preview and the decode thread. */
	public void quitSynchronously() {
		decoding = false;
		cameraManager.stopPreview();
		Message quit = Message.obtain(decodeThread.getHandler(), R.id.quit);
		quit.sendToTarget();
		try {
			decodeThread.join(500L);
		} catch (InterruptedException e) {
			// go on
		}
		removeMessages(R.id.decode_succeeded);
		removeMessages(R.id.decode_failed);
		removeMessages(R.id.restart_preview);
	}
}
