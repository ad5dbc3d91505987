package com.norletor.filemanager.filedialog;

/**
 * Told the size of a file or folder once it has been counted (the properties dialog).
 */
public interface SizeCallback
{

	void onSizeUpdated(long size);
}
