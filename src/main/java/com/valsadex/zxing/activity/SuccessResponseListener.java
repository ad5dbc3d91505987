/*
 * Handles a Volley JSON reply to the connection request. A "status" of OK shows success at once if
 * an FTP session already exists, and otherwise starts one-second polling through the activity's
 * retry handler. Any other status, or a missing one, marks step two failed.
 */
package com.valsadex.zxing.activity;

import android.view.View;
import android.widget.Toast;

import com.android.volley.Response;
import com.valsadex.softdatacable.R;
import com.norletor.ftpservice.FTPServerService;

import org.json.JSONObject;

class SuccessResponseListener implements Response.Listener{

	final ResultActivity activity;

	SuccessResponseListener(ResultActivity activity){
		this.activity = activity;
	}

	@Override
	public void onResponse(Object response) {

		handleResponse((JSONObject)response);
	}

	@SuppressWarnings("deprecation")
	public void handleResponse(JSONObject jsonObj){

		String status = jsonObj.optString("status", "NOK");

		// Stored before the status check so that later tips, including those from polling, can
		// reuse it. A missing key leaves null.
		activity.helpLink = jsonObj.optString("helpLink", null);

		if(status.equals("OK")){

			// Kept on the activity so that a success found later by polling shows the same text.
			activity.tips = jsonObj.optString("tips", activity.getResources().getString(R.string.noappsdc_avlb));

			if(FTPServerService.isRunning()&&FTPServerService.getSessionCounts()>0){
				activity.stepTwoProgress.setVisibility(View.GONE);
				activity.stepTwoText.setText(R.string.step_two_success);
				activity.stepTwoText.setTextColor(activity.getResources().getColor(R.color.green_7));
				activity.stepTwoImage.setImageResource(R.drawable.connectpc_done);
				activity.stepTwoImage.setVisibility(View.VISIBLE);
				
				Toast.makeText(activity, R.string.scanConnectedTxt, Toast.LENGTH_LONG).show();
				
				activity.showTips(activity.tips, activity.helpLink);
			}
			else{
				// Schedules the first check one second from now as message 0 rather than failing
				// at once, which gives the PC time to open its session.
				activity.retryHandler.sendEmptyMessageDelayed(0, 1000);
			}
		}
		else{
			// On a rejection the server's own tips are shown only when it sends some, and
			// activity.tips is left unchanged.
			String tips = jsonObj.optString("tips", null);
			if(tips!=null){
				activity.showTips(tips, activity.helpLink);
			}

			activity.stepTwoProgress.setVisibility(View.GONE);
			activity.stepTwoText.setText(R.string.step_two_fail);
			activity.stepTwoText.setTextColor(activity.getResources().getColor(R.color.red_8));
			activity.stepTwoImage.setImageResource(R.drawable.connectpc_fail);
			activity.stepTwoImage.setVisibility(View.VISIBLE);
		}
	}

}
