/*
 * Builds the rename target from the input and the file's own folder. An unchanged path does
 * nothing, and a taken name opens the conflict dialog; otherwise the manager's performRename runs
 * at once.
 */
package com.norletor.filemanager.filedialog;

import android.content.DialogInterface;

import com.valsadex.softdatacable.R;

import java.io.File;

class RenameListener implements DialogInterface.OnClickListener
{

	FileOperationManager dialog;

	RenameListener(FileOperationManager filedialog)
	{
		dialog = filedialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int id)
	{
		// Not trimmed, unlike the create name, so spaces stay in the new name.
		final String fileName = this.dialog.renameInput.getText().toString();
		// The file keeps its own folder (a search result may lie below the shown one).
		this.dialog.newPath = new File(this.dialog.currentFilePath).getParent() + "/" + fileName;
		// Renaming to the same name would be a no-op, and exists() would also falsely report a
		// conflict with the file itself.
		if (!this.dialog.newPath.equals(this.dialog.currentFilePath))
		{
			final File newFile = new File(this.dialog.newPath);
			if (newFile.exists())
			{
				this.dialog.renameConflictDialog.show();
				this.dialog.renameConflictDialog.setMessage(fileName + this.dialog.fragment.getString(R.string.existed));
			}
			else
			{
				this.dialog.performRename();
			}
		}
	}
}
