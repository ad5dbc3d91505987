package com.valsadex.sdc.ui;

import android.os.Handler;
import android.os.Message;

import com.valsadex.util.DeviceUtils;

class MainUiHandler extends Handler {
	
	final SdcMainUi owner;
	
	MainUiHandler(SdcMainUi owner) {
		this.owner = owner;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 101: //on intent
			// Until owner.fragmentsReady is set, 101 retries every 200 ms. Returning skips removeMessages,
			// so the retry just queued survives.
			if (owner.fragmentsReady) {
				((FileManagerFragment) owner.fragments.get(0)).handleNearbyRequest(owner.getIntent());
			} else {
				this.sendEmptyMessageDelayed(101, 200);
				//keep the retry queued
				return;
			}
			break;
		case 102:
			DeviceUtils.showInterstitialAd(owner);
			break;
		default:
			break;
		}
		// Handled codes also clear any duplicates still queued.
		removeMessages(msg.what);
	}
}
