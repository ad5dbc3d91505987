/*
 * Polls once a second for an FTP session opened from the PC, then sets the step-two views of
 * ResultActivity to success or failure. Only message 0 does any work, and other codes just have
 * their pending copies dropped. The static ResultActivity.retryCount holds the count and goes back
 * to zero whenever polling ends.
 */
package com.valsadex.zxing.activity;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.valsadex.util.DeviceUtils;
import com.valsadex.softdatacable.R;
import com.norletor.ftpservice.FTPServerService;
import com.norletor.softdatacable.GlobalConfig;

class ConnectionCheckHandler extends Handler {

	final ResultActivity activity;

	ConnectionCheckHandler(ResultActivity activity){
		this.activity = activity;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void handleMessage(Message msg){

		switch (msg.what){
		case 0:
			// Drops other queued copies of this message so that only one polling chain runs at a
			// time.
			removeMessages(msg.what);

			if(FTPServerService.isRunning()&&FTPServerService.getSessionCounts()>0){
				ResultActivity.retryCount = 0;
				activity.stepTwoProgress.setVisibility(View.GONE);
				activity.stepTwoText.setText(R.string.step_two_success);
				activity.stepTwoText.setTextColor(activity.getResources().getColor(R.color.green_7));
				activity.stepTwoImage.setImageResource(R.drawable.connectpc_done);
				activity.stepTwoImage.setVisibility(View.VISIBLE);

				Toast.makeText(activity, R.string.scanConnectedTxt, Toast.LENGTH_LONG).show();

				activity.showTips(activity.tips, activity.helpLink);
			}
			else{
				// poll once a second, up to 10 times, for an FTP session from the PC
				if(ResultActivity.retryCount<10){
					// Counting from zero, checks run at counts 0 through 10, so a PC that never
					// connects is reported as failed after eleven checks, about eleven seconds.
					ResultActivity.retryCount++;
					sendEmptyMessageDelayed(msg.what, 1000);
				}
				else{
					ResultActivity.retryCount = 0;
					activity.stepTwoProgress.setVisibility(View.GONE);
					activity.stepTwoText.setText(R.string.step_two_fail);
					activity.stepTwoText.setTextColor(activity.getResources().getColor(R.color.red_8));
					activity.stepTwoImage.setImageResource(R.drawable.connectpc_fail);
					activity.stepTwoImage.setVisibility(View.VISIBLE);
					
					// The failure tip names a network. While the FTP server has a hotspot IP it
					// uses the saved "ssid" preference, otherwise it uses DeviceUtils.getWifiInfo
					// index 1, or "Unknown" when index 0 is null.
					String ssid = null;
					if(FTPServerService.isRunning()&&(FTPServerService.getHotspotIp()!=null)){
						ssid = activity.getSharedPreferences(GlobalConfig.getAppName(), GlobalConfig.getMode()).getString("ssid", "");
					}
					else{
						if(DeviceUtils.getWifiInfo(activity, 0)!=null){
							ssid = DeviceUtils.getWifiInfo(activity, 1);
						}
						else{
							ssid = "Unknown";
						}
					}
					activity.showTips(activity.getResources().getString(R.string.connectPcFail, ssid), activity.helpLink);
				}
			}
			break;
			
		default:
			removeMessages(msg.what);
			break;
		}
	}

}
