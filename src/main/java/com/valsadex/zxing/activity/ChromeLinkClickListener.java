/*
 * Opens the stored url in a browser through a custom navigate scheme when its view is clicked, and
 * falls back to a fixed web page if that launch throws.
 */
package com.valsadex.zxing.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

class ChromeLinkClickListener implements View.OnClickListener{

	private final String url;

	final CaptureActivity activity;

	ChromeLinkClickListener(CaptureActivity activity, String url){
		this.activity = activity;
		this.url = url;
	}

	@Override
	public void onClick(View v) {
		String intentUri = "googlechrome://navigate?url=" + url;
		try{
			Uri httpUri = Uri.parse(intentUri);
			Intent intent = new Intent(Intent.ACTION_VIEW, httpUri);
			activity.startActivity(intent);
		}
		catch(Exception e){
			Uri httpUri = Uri.parse("http://www.app-vendor.example/syncpc101/");
			Intent intent = new Intent(Intent.ACTION_VIEW, httpUri);
			activity.startActivity(intent);
		}
	}
}
