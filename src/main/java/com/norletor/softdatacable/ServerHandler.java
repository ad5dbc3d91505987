/*
 * Handler that turns messages from the FTP service's UiUpdater, and the fragment's own delayed
 * codes, into calls on ServerFragment. Every message is dropped once the fragment has no activity,
 * because each case touches views or starts activities.
 */
package com.norletor.softdatacable;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.valsadex.softdatacable.R;
import com.valsadex.util.DeviceUtils;
import com.norletor.apdatacable.ApDataCableGuide;
import com.norletor.ftpservice.FTPServerService;
import com.norletor.ftpservice.UiUpdater;

class ServerHandler extends Handler {
	final ServerFragment fragment;
	ServerHandler(final ServerFragment fragment){
		 this.fragment=fragment;
	 }
	
	@Override
	public void handleMessage(Message msg) {

		if(fragment.getActivity()==null)return;
		
		switch (msg.what) {

		case UiUpdater.MSG_UPDATE:			
			// Queued duplicates are removed first, so a burst of updates collapses into one
			// refresh.
			removeMessages(UiUpdater.MSG_UPDATE);
			fragment.updateUi();
			break;

		case 1:
			removeMessages(1);
			break;
			
			
		case 3:
			removeMessages(msg.what);
			DeviceUtils.showDataToggleDialog(fragment.getActivity(), 
					fragment.getResources().getString(R.string.mobileOnContents), false,
					fragment.getResources().getString(R.string.mobileOnNotes));
			break;
		
			
		// Hotspot timeout or failure fallback, posted after 45000 ms by updateUi or at once by
		// enableHotspot. It changes nothing if a hotspot IP has appeared meanwhile.
		case 40:
			removeMessages(40);
			if(FTPServerService.getHotspotIp()==null){
				fragment.ftpAddrText.setText(R.string.noUrl);
				fragment.tipsText.setText(R.string.tips_error);
				fragment.setConnectedUi(true);
			}
			
			break;
		case 50:

			// The guide opens only when both credentials are known.
			if(fragment.ssid!=null && fragment.ssidPassword!=null){
				Intent intent = new Intent();
				intent.setClass(fragment.getActivity(), ApDataCableGuide.class);

				intent.putExtra("adc_guide_ssid", fragment.ssid);
				intent.putExtra("adc_guide_password", fragment.ssidPassword);

				fragment.startActivity(intent);
			}			
			break;
			
		case UiUpdater.MSG_SENDING:
			fragment.updateProgress(true, (Bundle) msg.obj);
			break;
		case UiUpdater.MSG_RECEIVING:
			fragment.updateProgress(false, (Bundle) msg.obj);
			break;
		// Unknown codes only clear their queued copies.
		default:
			removeMessages(msg.what);
			break;
		}
	}
}
