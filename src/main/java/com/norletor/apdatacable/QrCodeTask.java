/*
 * Builds a QR code image off the main thread and shows it on the invite screen. doInBackground
 * takes params[0] as the text and params[1] as the side length in pixels, given as a decimal
 * string. It encrypts the text to hex with DesCipher, encodes it as a square ZXing QR matrix and
 * converts that to a Bitmap. onPostExecute then displays and animates the Bitmap.
 */
package com.norletor.apdatacable;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.valsadex.softdatacable.R;
import com.valsadex.util.DesCipher;
import com.valsadex.util.SdcUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

class QrCodeTask extends AsyncTask
{
	final A2AinviteFriend inviteFriend;
	QrCodeTask(A2AinviteFriend inviteFriend)
	  {
	    this.inviteFriend = inviteFriend;
	  }
	  protected Bitmap buildQrBitmap(String[] params){
	    Bitmap bitmap = null;
	    Writer qrWriter = new QRCodeWriter();
	    try
	    {
	      String text = new DesCipher().encryptToHex(params[0]);
	      int qrSize = Integer.parseInt(params[1]);
	      BitMatrix matrix = qrWriter.encode(text, BarcodeFormat.QR_CODE, qrSize, qrSize);
	      bitmap = SdcUtils.matrixToBitmap(matrix);
	    }
	    catch (Exception e)
	    {
	      e.printStackTrace();
	    }
	    return bitmap;
	  }
	  protected void showQr(Bitmap bitmap){
	    if (bitmap == null)
	      return;
	    ImageView qrImage = (ImageView) this.inviteFriend.findViewById(R.id.sendme_qr_img);
	    qrImage.setImageBitmap(bitmap);
	    qrImage.setVisibility(View.VISIBLE);
	    qrImage.startAnimation(AnimationUtils.loadAnimation(this.inviteFriend, R.anim.help_action));
	  }
	
  protected Object doInBackground(Object[] params)
  {
	  return buildQrBitmap((String[])params);
  }
  protected void onPostExecute(Object result)
  {
	  showQr((Bitmap)result);
  }
}
