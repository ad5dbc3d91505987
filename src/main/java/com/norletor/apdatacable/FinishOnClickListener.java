package com.norletor.apdatacable;

import android.content.DialogInterface;

class FinishOnClickListener
  implements DialogInterface.OnClickListener
{
	final A2AinviteFriend inviteFriend;
	FinishOnClickListener(A2AinviteFriend paramA2ANearbyInviteFriend)
	  {
	    this.inviteFriend = paramA2ANearbyInviteFriend;
	  }
  public void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    paramDialogInterface.dismiss();
    this.inviteFriend.finish();
  }
}
