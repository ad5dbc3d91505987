/*
 * Dialog button handler that cancels the bound service's running operation and clears the
 * manager's running flag so a new operation can start.
 */
package com.norletor.filemanager.filedialog;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnClickListener
{

	FileOperationManager dialog;

	CancelListener(FileOperationManager filedialog)
	{
		dialog = filedialog;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i)
	{
		dialog.service.cancel();
		dialog.operationRunning = false;
	}
}
