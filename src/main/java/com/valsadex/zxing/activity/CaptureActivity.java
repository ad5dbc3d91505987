package com.valsadex.zxing.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.Result;
import com.norletor.softdatacable.AppConfig;
import com.valsadex.softdatacable.R;
import com.valsadex.util.DesCipher;
import com.valsadex.zxing.camera.CameraManager;

import org.json.JSONObject;

import java.io.IOException;

/**
 * The QR scanner. Camera preview frames go to DecodeThread/DecodeHandler; a decoded text is
 * handled by extra "capture_method": 2 (join a phone's hotspot) returns RESULT_OK with the conn_*
 * extras read from the DES-hex JSON {ssid, ip, port, username, avatar}; otherwise (connect a PC,
 * extra "capture_ftpaddr") ResultActivity gets "result", "width", "height" and "barcode_bitmap".
 */
public class CaptureActivity extends AppCompatActivity implements SurfaceHolder.Callback {
	/** DecodeThread mode: QR codes (with AZTEC and PDF_417 it always adds). */
	static final int DECODE_MODE_QR = 512;
	/** Help page on connecting a PC, opened in Chrome from the hint line. */
	static final String HELP_URL = "http://www.app-vendor.example/syncpc101/";

	private CameraManager cameraManager;
	private CaptureActivityHandler handler;
	private boolean hasSurface;
	private Rect cropRect;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_capture);
		TextView help = (TextView) findViewById(R.id.capture_help);
		if (getIntent().getIntExtra("capture_method", 0) == 2) {
			help.setText(R.string.captureJoinHint);
		} else {
			help.setText(R.string.capturePcHint);
			help.setOnClickListener(new ChromeLinkClickListener(this, HELP_URL));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		cameraManager = new CameraManager();
		handler = null;
		SurfaceHolder holder = ((SurfaceView) findViewById(R.id.capture_preview)).getHolder();
		if (hasSurface) {
			initCamera(holder);
		} else {
			holder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		if (handler != null) {
			handler.quitSynchronously();
			handler = null;
		}
		cameraManager.closeDriver();
		if (!hasSurface) {
			((SurfaceView) findViewById(R.id.capture_preview)).getHolder().removeCallback(this);
		}
		super.onPause();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	private void initCamera(SurfaceHolder holder) {
		if (cameraManager.isOpen()) {
			return;
		}
		try {
			cameraManager.openDriver(holder);
			if (handler == null) {
				handler = new CaptureActivityHandler(this, cameraManager, DECODE_MODE_QR);
			}
		} catch (IOException | RuntimeException e) {
			showCameraError();
		}
	}

	private void showCameraError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name);
		builder.setMessage(R.string.cameraError);
		builder.setPositiveButton(R.string.okTxt, new FinishOnClickListener(this));
		builder.setOnCancelListener(new FinishOnCancelListener(this));
		builder.show();
	}

	public CameraManager getCameraManager() {
		return cameraManager;
	}

	public Handler getHandler() {
		return handler;
	}

	/**
	 * The part of a frame that is decoded, in the frame turned upright (width = the camera's preview
	 * height): the largest centred square, where the scan box shows.
	 */
	public synchronized Rect getCropRect() {
		if (cropRect == null && cameraManager != null) {
			Camera.Size size = cameraManager.getPreviewSize();
			if (size != null) {
				int width = size.height;
				int height = size.width;
				int side = Math.min(width, height);
				int left = (width - side) / 2;
				int top = (height - side) / 2;
				cropRect = new Rect(left, top, left + side, top + side);
			}
		}
		return cropRect;
	}

	/** A code was read: hand it on as the caller asked. */
	void handleDecode(Result rawResult, Bundle bundle) {
		String text = rawResult.getText();
		if (getIntent().getIntExtra("capture_method", 0) == 2) {
			Intent data = readJoinCode(text);
			if (data == null) {
				Toast.makeText(this, R.string.captureInvalidCode, Toast.LENGTH_SHORT).show();
				handler.sendEmptyMessageDelayed(R.id.restart_preview, 1500L);
				return;
			}
			setResult(Activity.RESULT_OK, data);
			finish();
			return;
		}
		Rect crop = getCropRect();
		bundle.putInt("width", crop.width());
		bundle.putInt("height", crop.height());
		bundle.putString("result", text);
		String ftpAddr = getIntent().getStringExtra("capture_ftpaddr");
		if (ftpAddr != null) {
			bundle.putString("capture_ftpaddr", ftpAddr);
		}
		Intent intent = new Intent(this, ResultActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}

	/** The conn_* extras from a hotspot QR code (DES hex of {ssid, ip, port, username, avatar}), or null. */
	Intent readJoinCode(String text) {
		try {
			JSONObject json = new JSONObject(new DesCipher().decryptFromHex(text));
			Intent data = new Intent();
			data.putExtra("conn_ssid", json.getString("ssid"));
			data.putExtra("conn_hostip", json.getString("ip"));
			data.putExtra("conn_hostport", json.getInt("port"));
			data.putExtra("conn_remoteName", json.optString("username", null));
			data.putExtra("conn_remoteAvatar", json.optString("avatar", null));
			SharedPreferences prefs = getSharedPreferences(AppConfig.getAppName(), AppConfig.getMode());
			data.putExtra("conn_localName", prefs.getString("directpush_username", null));
			data.putExtra("conn_autoAccept", true);
			return data;
		} catch (Exception e) {
			return null;
		}
	}
}
