/*
 * Watches page-load progress in the help WebView and, once a load reaches 100, asks the view's
 * handler to hide the progress bar half a second later.
 */
package com.norletor.softdatacable;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

/****
 * 决定帮助节目的progress bar何时隐藏
 *
 */
class HelpChromeClient extends WebChromeClient
{
	final HelpWebView helpView;
	HelpChromeClient(HelpWebView hw){
		this.helpView=hw;
	}
	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		// Progress values below 100 do nothing.
		if(newProgress == 100) {  
			helpView.handler.sendEmptyMessageDelayed(0, 500);//loading结束500毫秒后，隐藏progress bar  
		}  		
	}
}
