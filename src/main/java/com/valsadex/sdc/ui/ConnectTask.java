/*
 * Connects to a server off the UI thread through the owner's connectToServer, passing the four
 * string parameters, the wait flag and the remote name, then reacts to the integer result.
 */
package com.valsadex.sdc.ui;

import android.os.AsyncTask;

import com.valsadex.softdatacable.R;

class ConnectTask extends AsyncTask<String, Integer, Integer> {
	
	final FileManagerFragment owner;
	
	private boolean awaitReply;
	
	private String remoteName;
	
	public ConnectTask(FileManagerFragment owner, boolean await, String remoteName) {
		this.owner = owner;
		this.awaitReply = await;
		this.remoteName = remoteName;
	}
	
	protected Integer connectInBackground(String... params) {
		// When waiting for a reply, a one-second pause comes first; an interrupt just ends the
		// pause early.
		if (awaitReply) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {}
		}
		return owner.connectToServer(params[0], params[1], params[2], params[3], awaitReply, remoteName);
	}
	
	protected void showConnectResult(Integer connectResult) {
		// Result 0 shows the connecting layout and schedules message 1 as a timeout: 45 s while
		// the peer still has to accept, 10 s otherwise. -1 reports failure with state 14, and
		// other values change nothing.
		switch (connectResult) {
		case 0:
			owner.setConnectingLayout(true);
			if (!awaitReply) {
				String msgText = owner.getResources().getString(R.string.waitingTxt)+" "+owner.remoteName+" "+
					owner.getResources().getString(R.string.acceptConnTxt);
				owner.setConnectionState(12, 1, msgText);
				//timeout for accept
				owner.handler.sendEmptyMessageDelayed(1, 45000);
    		} else {
    			owner.handler.sendEmptyMessageDelayed(1, 10000);
    		}
			break;
		case -1:
			owner.setConnectionState(14, 
									0, owner.getResources().getString(R.string.connectionFailure));
			break;
		default:
			break;
		}
	}
	
	@Override
	protected Integer doInBackground(String... params) {
		return connectInBackground(params);
	}
	
	@Override
	protected void onPostExecute(Integer v) {
		showConnectResult(v);
	}
}
