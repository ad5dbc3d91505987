/*
 * Sends empty message 11 to the owner's handler whenever the timer fires.
 */
package com.valsadex.sdc.ui;

import java.util.TimerTask;

class RefreshTimerTask extends TimerTask {

	final FileManagerFragment owner;
	
	RefreshTimerTask(FileManagerFragment owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		owner.handler.sendEmptyMessage(11);
	}

}
