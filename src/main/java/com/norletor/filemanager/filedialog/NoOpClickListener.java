/*
 * Dialog button handler that does nothing, so pressing it only closes the dialog as AlertDialog
 * buttons do by default.
 */
package com.norletor.filemanager.filedialog;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener
{

	FileOperationManager dialog;

	NoOpClickListener(FileOperationManager filedialog)
	{
		dialog = filedialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int id)
	{
	}
}
