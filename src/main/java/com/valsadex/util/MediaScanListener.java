package com.valsadex.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

class MediaScanListener implements MediaScannerConnection.MediaScannerConnectionClient {
	private MediaScannerConnection scanner;
	private String filePath;
	
	public MediaScanListener(Context context, String filePath) {
		this.filePath=filePath;
	    scanner = new MediaScannerConnection(context, this);
	    scanner.connect();
	}
	
	@Override
	public void onMediaScannerConnected() {
	    try {
	    	scanner.scanFile(filePath, null);
	    }
	    catch (Exception e) {
	    	e.printStackTrace();
	    }
	}
	
	@Override
	public void onScanCompleted(String path, Uri uri) {
	    scanner.disconnect();
	}
}
