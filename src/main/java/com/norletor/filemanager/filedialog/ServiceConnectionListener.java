/*
 * Once the service connects, stores it on the manager and hands it the manager's handler and
 * fragment. This lets the service post progress messages back to the UI and reach the fragment.
 */
package com.norletor.filemanager.filedialog;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class ServiceConnectionListener implements ServiceConnection
{

	FileOperationManager dialog;

	ServiceConnectionListener(FileOperationManager filedialog)
	{
		dialog = filedialog;
	}

	@Override
	public void onServiceConnected(ComponentName comp, IBinder binder)
	{
		dialog.service = ((ServiceBinder) binder).getService();
		dialog.service.setHandler(dialog.handler);
		dialog.service.setFragment(dialog.fragment);
	}

	/**
	 * Nothing is reset here, so the manager keeps its last service reference.
	 */
	@Override
	public void onServiceDisconnected(ComponentName comp)
	{
	}
}
