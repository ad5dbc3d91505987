/*
 * Does the same folder lookup as the device-folder check, but takes the folder name from the
 * constructor and stores the match's id in currentFolderId instead of skyDriveId. An error object
 * in the result, or an exception, sets errorCode 2003 and a message, clears busy and logs the
 * message. Otherwise the "data" array is scanned for a folder with that exact name.
 */
package com.norletor.softsync;

import com.valsadex.softdatacable.R;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;
import com.microsoft.live.LiveOperationListener;

import org.json.JSONArray;
import org.json.JSONObject;

class FolderNameCheckListener implements LiveOperationListener {
	final SyncWorker owner;
	private final String folderName;

	FolderNameCheckListener(SyncWorker parent, String folderName) {
		owner = parent;
		this.folderName = folderName;
	}

	@Override
	public void onComplete(LiveOperation operation) {
		JSONObject result = operation.getResult();
		if (result.has("error")) {
			JSONObject error = result.optJSONObject("error");
			String message = error.optString("message");
			String code = error.optString("code");

			owner.errorCode = 2003;
			// The message joins the service's code and text as "code: message". Since optString
			// returns an empty string for a missing key, a missing part leaves that side of the
			// colon empty.
			owner.errorMessage = (code + ": " + message);
			owner.setBusy(false);
			owner.logMessage(owner.errorMessage, owner.errorCode);
		} else {
			JSONArray jsonItems = result.optJSONArray("data");

			for (int i = 0; i < jsonItems.length(); i++) {
				JSONObject jsonItemObj = jsonItems.optJSONObject(i);
				RemoteItem ri = RemoteItem.fromJson(jsonItemObj);
				if(ri.getType().equals("folder") && ri.getName().equals(folderName)) {
					owner.hasSkyDrive = true;
					owner.currentFolderId = ri.getId();
					owner.logMessage(owner.context.getResources().getString(R.string.msFolderExist, ri.getName()), 0);
					break;
				}
			}
		}
		
		// Busy is cleared here after a successful scan, whether or not a folder matched, and again
		// after the error-object branch.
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
