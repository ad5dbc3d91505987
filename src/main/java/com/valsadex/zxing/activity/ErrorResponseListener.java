/*
 * Handles a failed Volley request by setting the step-two views to the failure state and showing
 * the noappsdc_avlb tip with no help link.
 */
package com.valsadex.zxing.activity;

import android.view.View;

import com.android.volley.VolleyError;
import com.android.volley.Response;
import com.valsadex.softdatacable.R;

class ErrorResponseListener implements Response.ErrorListener {

	final ResultActivity activity;

	ErrorResponseListener(ResultActivity activity){
		this.activity = activity;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onErrorResponse(VolleyError error) {

		// Shows the same failure views as the other failure paths, but here the request error ends
		// the flow before this listener's success counterpart can start any polling.
		activity.stepTwoProgress.setVisibility(View.GONE);
		activity.stepTwoText.setText(R.string.step_two_fail);
		activity.stepTwoText.setTextColor(activity.getResources().getColor(R.color.red_8));
		activity.stepTwoImage.setImageResource(R.drawable.connectpc_fail);
		activity.stepTwoImage.setVisibility(View.VISIBLE);

		activity.showTips(activity.getResources().getString(R.string.noappsdc_avlb), null);
	}

}
