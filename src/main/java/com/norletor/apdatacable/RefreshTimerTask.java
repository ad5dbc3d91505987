package com.norletor.apdatacable;

import java.util.TimerTask;

class RefreshTimerTask extends TimerTask
{
	final A2AinviteFriend inviteFriend;
	RefreshTimerTask(A2AinviteFriend paramA2ANearbyInviteFriend)
	  {
	    this.inviteFriend = paramA2ANearbyInviteFriend;
	  }
  public void run()
  {
    this.inviteFriend.uiHandler.sendEmptyMessage(1);
  }
}
