/*
 * Answers the rename conflict dialog. Item 0 renames after adding "(2)" through
 * FileUtils.appendToBaseName, item 1 renames to the clashing path unchanged, and other items do
 * nothing.
 */
package com.norletor.filemanager.filedialog;

import android.content.DialogInterface;

import com.norletor.filemanager.filedialog.util.FileUtils;

class RenameConflictListener implements DialogInterface.OnClickListener
{

	FileOperationManager dialog;

	RenameConflictListener(FileOperationManager filedialog)
	{
		dialog = filedialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		switch (which)
		{
		case 0:
			this.dialog.newPath = FileUtils.appendToBaseName(this.dialog.newPath, "(2)");
			this.dialog.performRename();
			break;
		case 1:
			this.dialog.performRename();
			break;
		}
	}
}
