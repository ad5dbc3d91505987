/*
 * Dialog button handler that forwards the press to the manager's confirmOperation, passing null as
 * its argument.
 */
package com.norletor.filemanager.filedialog;

import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener
{

	FileOperationManager dialog;

	ConfirmClickListener(FileOperationManager filedialog)
	{
		dialog = filedialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int id)
	{
		this.dialog.confirmOperation(null);
	}
}
