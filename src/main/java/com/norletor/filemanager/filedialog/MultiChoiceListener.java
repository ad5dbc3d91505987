package com.norletor.filemanager.filedialog;

import android.content.DialogInterface;

class MultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener
{

	FileOperationManager dialog;

	MultiChoiceListener(FileOperationManager filedialog)
	{
		dialog = filedialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked)
	{
		// Item 4 is a checkbox; any other item is the chosen answer that wakes the waiting operation
		if (which != 4)
		{
			// The choice is stored before notify so the thread waiting on the fragment reads it
			// once woken.
			this.dialog.service.conflictChoice = which;
			// notify needs the fragment's monitor held, or it throws IllegalMonitorStateException.
			synchronized (this.dialog.fragment)
			{
				this.dialog.fragment.notify();
			}
			dialog.dismiss();
		}
		if (which == 4)
		{
			this.dialog.service.applyToAll = isChecked;
		}
	}
}
