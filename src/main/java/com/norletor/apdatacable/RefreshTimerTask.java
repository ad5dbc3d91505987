/*
 * Posts message 1 to the invite screen's uiHandler each time the Timer fires, moving the work off
 * the Timer thread.
 */
package com.norletor.apdatacable;

import java.util.TimerTask;

class RefreshTimerTask extends TimerTask
{
	final A2AinviteFriend inviteFriend;
	RefreshTimerTask(A2AinviteFriend inviteFriend)
	  {
	    this.inviteFriend = inviteFriend;
	  }
  public void run()
  {
    this.inviteFriend.uiHandler.sendEmptyMessage(1);
  }
}
