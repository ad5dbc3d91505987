/*
 * Checks a Volley response delivered to the profile fragment and shows an internal-error toast
 * unless its status field is exactly "Ok".
 */
package com.norletor.anyness;

import android.widget.Toast;

import com.valsadex.softdatacable.R;

import org.json.JSONObject;

class StatusCallback implements com.android.volley.Response.Listener {
	final ProfileFragment owner;
	
	StatusCallback(ProfileFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onResponse(Object result) {
		checkStatus((JSONObject) result);
	}
	
	public void checkStatus(JSONObject response) {
		// A missing status defaults to NOK, so it also triggers the toast.
		String status = response.optString("status", "NOK");
		if(!status.equals("Ok")){
			Toast.makeText(owner.getActivity(), R.string.internalError, Toast.LENGTH_SHORT).show();
		}
	}
}
