/*
 * Posts message 16 with its constructor argument as arg1 to the owner's UI handler when the timer
 * fires, holding owner.timerLock while doing so.
 */
package com.valsadex.sdc.ui;

import android.os.Message;

import java.util.TimerTask;

class MessageTimerTask extends TimerTask {

	final FileManagerFragment owner;
	
	private int messageArg;
	
	public MessageTimerTask(FileManagerFragment owner, int arg) {
		this.owner = owner;
		this.messageArg = arg;
	}
	
	@Override
	public void run() {
		synchronized (owner.timerLock) {
			Message msg = owner.uiHandler.obtainMessage(16, 
														messageArg, 0);
			owner.uiHandler.sendMessage(msg);
		}
	}

}
