/*
 * Ignores the reported size and posts message 32, so the handler redraws the info text from the
 * manager's sizeText on its own thread.
 */
package com.norletor.filemanager.filedialog;

class SizeUpdateCallback implements SizeCallback
{

	FileOperationManager dialog;

	SizeUpdateCallback(FileOperationManager filedialog)
	{
		dialog = filedialog;
	}

	@Override
	public void onSizeUpdated(long size)
	{
		dialog.handler.sendEmptyMessage(32);
	}
}
