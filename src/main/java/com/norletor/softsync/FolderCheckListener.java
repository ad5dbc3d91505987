/*
 * Looks through a listing returned by a Live operation for a folder whose name equals the owner's
 * deviceFolderName, and reports the outcome through fields of the owning SyncWorker. On success,
 * the first matching folder sets hasSkyDrive and skyDriveId. An error object in the result, or a
 * thrown exception, sets errorCode and errorMessage and logs them. Every path ends with the
 * owner's busy flag cleared.
 */
package com.norletor.softsync;

import com.valsadex.softdatacable.R;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;
import com.microsoft.live.LiveOperationListener;

import org.json.JSONArray;
import org.json.JSONObject;

class FolderCheckListener implements LiveOperationListener {
	final SyncWorker owner;

	FolderCheckListener(SyncWorker parent) {
		owner = parent;
	}

	@Override
	public void onComplete(LiveOperation operation) {
		JSONObject result = operation.getResult();
		if (result.has("error")) {
			JSONObject error = result.optJSONObject("error");
			String message = error.optString("message");
			String code = error.optString("code");

			owner.errorCode = 2003;
			owner.errorMessage = (code + ": " + message);
			owner.setBusy(false);
			owner.logMessage(owner.errorMessage, owner.errorCode);
		} else {
			JSONArray jsonItems = result.optJSONArray("data");

			for (int i = 0; i < jsonItems.length(); i++) {
				JSONObject jsonItemObj = jsonItems.optJSONObject(i);
				RemoteItem ri = RemoteItem.fromJson(jsonItemObj);
				// Because of the break, only the first matching folder is used. If nothing
				// matches, hasSkyDrive and skyDriveId keep whatever values they already had.
				if(ri.getType().equals("folder") && ri.getName().equals(owner.deviceFolderName)) {
					owner.hasSkyDrive = true;
					owner.skyDriveId = ri.getId();
					owner.logMessage(owner.context.getResources().getString(R.string.msFolderExist, ri.getName()), 0);
					break;
				}
			}
		}
		
		owner.setBusy(false);
	}

	@Override
	public void onError(LiveOperationException exception,
			LiveOperation operation) {
		owner.errorCode = 2003;
		owner.errorMessage = exception.getMessage();
		
		owner.setBusy(false);
		owner.logMessage(owner.errorMessage, owner.errorCode);
	}
}
