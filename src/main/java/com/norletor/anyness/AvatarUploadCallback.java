/*
 * Handles JSON replies from an avatar upload for a profile fragment. A result of NOk closes the
 * progress dialog and shows a failure toast. Replies carrying a positive offset or size are
 * intermediate and are ignored. The final reply closes the dialog, sets the returned uuid on the
 * profile, saves the profile through the profile store and writes the uuid to shared preferences
 * under directpush_useravatar.
 */
package com.norletor.anyness;

import android.content.SharedPreferences;
import android.widget.Toast;

import com.valsadex.softdatacable.R;
import com.valsadex.upload.JsonCallback;
import com.norletor.softdatacable.GlobalConfig;

import org.json.JSONException;
import org.json.JSONObject;

class AvatarUploadCallback implements JsonCallback {
	final ProfileFragment owner;
	
	AvatarUploadCallback(ProfileFragment owner) {
		this.owner = owner;
	}
	
	@Override
	public void onResult(JSONObject json) {
		try {
			String result = json.optString("result", "");
			// Only the exact string NOk counts as failure. A missing result becomes the empty
			// string and goes down the success path.
			if(result.equals("NOk")) {
				if(owner.uploadDialog != null && owner.uploadDialog.isShowing()){
					owner.uploadDialog.dismiss();
					owner.uploadDialog = null;
				}
				Toast.makeText(owner.getActivity(), R.string.uploadAvatarFailure, Toast.LENGTH_SHORT).show();
			} else {
				int offset = json.optInt("offset");
				int size = json.optInt("size");
				
				// Only a reply without a positive offset or size completes the upload
				if(offset > 0 || size > 0) return;
				
				if(owner.uploadDialog != null && owner.uploadDialog.isShowing()){
					owner.uploadDialog.dismiss();
					owner.uploadDialog = null;
				}
				Toast.makeText(owner.getActivity(), R.string.profile_updated, Toast.LENGTH_SHORT).show();
				
				// getString throws JSONException when uuid is absent. By then the dialog is
				// already gone and the success toast has been shown, so the catch leaves the
				// profile and preferences unchanged.
				String uuid = json.getString("uuid");
				owner.profile.setUuid(uuid);
				owner.profileStore.updateContactInfo(owner.profile);
				
				SharedPreferences preferences = owner.getActivity().getSharedPreferences(GlobalConfig.getAppName(), GlobalConfig.getMode());
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("directpush_useravatar", uuid);
				editor.commit();
			}
		} catch (final JSONException e) {
			if(owner.uploadDialog != null && owner.uploadDialog.isShowing()){
				owner.uploadDialog.dismiss();
				owner.uploadDialog = null;
			}
		} catch (final Exception e){
			if(owner.uploadDialog != null && owner.uploadDialog.isShowing()){
				owner.uploadDialog.dismiss();
				owner.uploadDialog = null;
			}
		}
	}
}
