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
	QrCodeTask(A2AinviteFriend paramA2ANearbyInviteFriend)
	  {
	    this.inviteFriend = paramA2ANearbyInviteFriend;
	  }
	  protected Bitmap buildQrBitmap(String[] paramArrayOfString){
	    Bitmap localBitmap = null;
	    Writer qrWriter = new QRCodeWriter();
	    try
	    {
	      String text = new DesCipher().encryptToHex(paramArrayOfString[0]);
	      int qrSize = Integer.parseInt(paramArrayOfString[1]);
	      BitMatrix matrix = qrWriter.encode(text, BarcodeFormat.QR_CODE, qrSize, qrSize);
	      localBitmap = SdcUtils.matrixToBitmap(matrix);
	    }
	    catch (Exception localException)
	    {
	      localException.printStackTrace();
	    }
	    return localBitmap;
	  }
	  protected void showQr(Bitmap paramBitmap){
	    if (paramBitmap == null)
	      return;
	    ImageView localImageView = (ImageView) this.inviteFriend.findViewById(R.id.sendme_qr_img);
	    localImageView.setImageBitmap(paramBitmap);
	    localImageView.setVisibility(View.VISIBLE);
	    localImageView.startAnimation(AnimationUtils.loadAnimation(this.inviteFriend, R.anim.help_action));
	  }
	
  protected Object doInBackground(Object[] paramArrayOfObject)
  {
	  return buildQrBitmap((String[])paramArrayOfObject);
  }
  protected void onPostExecute(Object paramObject)
  {
	  showQr((Bitmap)paramObject);
  }
}
