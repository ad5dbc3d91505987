/*
 * Button handler for the file-operation progress dialog that turns presses into service calls and
 * manager state changes.
 */
package com.norletor.filemanager.filedialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.valsadex.softdatacable.R;

class ProgressDialogListener implements DialogInterface.OnClickListener
{

	FileOperationManager dialog;

	ProgressDialogListener(FileOperationManager filedialog)
	{
		dialog = filedialog;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which)
	{
		// Neutral button hides the dialog and keeps running; negative button cancels
		switch (which)
		{
		case DialogInterface.BUTTON_NEUTRAL:
			// hide keeps the dialog object and its progress state, so later progress messages
			// still update it and it can be shown again.
			dialog.inBackground = true;
			((Dialog) dialogInterface).hide();
			dialog.service.runInBackground(true);
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			dialog.service.cancel();
			Toast.makeText(dialog.fragment.getActivity(), dialog.fragment.getString(R.string.cancelOperation), Toast.LENGTH_SHORT).show();
			dialogInterface.dismiss();
			// Cleared after the cancel so the manager accepts a new operation.
			dialog.operationRunning = false;
			break;
		}
	}
}
