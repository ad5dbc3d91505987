/*
 * Hides the help view's progress bar when it receives message 0, and drops any other message code.
 */
package com.norletor.softdatacable;

import android.os.Handler;
import android.os.Message;
import android.view.View;

/***
 * Handler，当helpView progress bar完成时会使用此hander来隐藏progress bar
 */
class HelpHideHandler extends Handler{
	final HelpWebView helpView;

	HelpHideHandler(HelpWebView hw){
		this.helpView=hw;
	}
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
		{
			// Removes any further queued 0 messages, so repeated 100% reports end up hiding the
			// bar only once.
			removeMessages(0);
			helpView.progressBar.setVisibility(View.INVISIBLE); 
		}
		break;
		default:
		{
			// Other codes have no action; pending copies are just removed.
			removeMessages(msg.what);
		}	
		break;	
		}
	}
}
