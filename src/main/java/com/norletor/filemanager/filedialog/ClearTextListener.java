/*
 * Dialog button handler that empties the manager's create-name input, so the next create dialog
 * opens with a blank field.
 */
package com.norletor.filemanager.filedialog;

import android.content.DialogInterface;

class ClearTextListener implements DialogInterface.OnClickListener
{

	FileOperationManager dialog;

	ClearTextListener(FileOperationManager filedialog)
	{
		dialog = filedialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int id)
	{
		this.dialog.createInput.setText("");
	}
}
