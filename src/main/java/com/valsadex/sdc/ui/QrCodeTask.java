/*
 * Builds a QR code bitmap in the background and shows it in the owner's QR layout. params[0] is
 * encrypted with DesCipher into hex text, params[1] gives the square size in pixels, and the
 * encoded matrix is turned into a bitmap. onPostExecute displays it with an animation and installs
 * a click listener that hides the layout.
 */
package com.valsadex.sdc.ui;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.valsadex.softdatacable.R;
import com.valsadex.util.DesCipher;
import com.valsadex.util.DeviceUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

class QrCodeTask extends AsyncTask<String, Integer, Bitmap> {
	
	final FileManagerFragment owner;
	
	QrCodeTask(FileManagerFragment owner) {
		this.owner = owner;
	}
	
	protected Bitmap createQrBitmap(String... params) {
		
		Bitmap bm = null;
		Writer writer = new QRCodeWriter();
		
		// A failure in encryption, size parsing or encoding is printed and yields null, and
		// showQrBitmap then leaves the layout unchanged.
		try {
			String codeStr = new DesCipher().encryptToHex(params[0]);
			int picsize = Integer.parseInt(params[1]);
			BitMatrix matrix = writer.encode(codeStr, BarcodeFormat.QR_CODE, picsize, picsize);
			bm = DeviceUtils.bitMatrixToBitmap(matrix);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bm;
	}
	
	protected void showQrBitmap(Bitmap qrbm) {
		if (qrbm != null) {
			owner.qrCodeImage.setImageBitmap(qrbm);
			owner.qrCodeLayout.setVisibility(View.VISIBLE);
			Animation anim = AnimationUtils.loadAnimation(owner.getActivity(), R.anim.help_action);
			owner.qrCodeLayout.startAnimation(anim);
			owner.qrCodeLayout.setOnClickListener(new HideQrClickListener(this));
		}
	}
	
	@Override
	protected Bitmap doInBackground(String... params) {
		return createQrBitmap(params);
	}
	
	@Override
	protected void onPostExecute(Bitmap result) {
		showQrBitmap(result);
	}

}
