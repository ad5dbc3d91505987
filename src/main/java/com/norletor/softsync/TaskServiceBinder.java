/*
 * Binder that holds the AutoSyncTaskService in its service field. onTransact defers entirely to
 * Binder's default, so no custom transaction codes are handled.
 */
package com.norletor.softsync;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

class TaskServiceBinder extends Binder {
	
	final AutoSyncTaskService service;

	TaskServiceBinder(AutoSyncTaskService parent) {
		super();
		this.service = parent;
	}
	
	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		return super.onTransact(code, data, reply, flags);
	}
}
