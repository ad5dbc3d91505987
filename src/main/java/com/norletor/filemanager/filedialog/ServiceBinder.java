package com.norletor.filemanager.filedialog;

import android.os.Binder;

/**
 * The in-process binder of FileOperationService; ServiceConnectionListener takes the service from
 * it.
 */
public class ServiceBinder extends Binder
{

	private final FileOperationService service;

	ServiceBinder(FileOperationService service)
	{
		this.service = service;
	}

	public FileOperationService getService()
	{
		return service;
	}
}
