/*
 * Closes a session's sockets on a background thread, either only the data socket or, when dataOnly
 * is false, the whole session socket.
 */
package com.norletor.ftpservice;

import android.os.AsyncTask;

class SocketCloseTask extends AsyncTask<Void, Void, Void> {

	final SessionThread session;
	private boolean dataOnly;

	public SocketCloseTask(SessionThread session, boolean dataOnly) {
		this.session = session;
		this.dataOnly = dataOnly;
	}
	
	
	@Override
	protected Void doInBackground(Void... params) {
		if (dataOnly) 
			session.closeDataSocket();
		else
			session.closeSocket();
		
		// Void result, so nothing is passed back to the caller.
		return null;
	}

}
