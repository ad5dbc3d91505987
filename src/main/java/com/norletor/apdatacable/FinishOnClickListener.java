/*
 * Dialog button handler that closes the dialog and then finishes the invite activity, leaving that
 * screen.
 */
package com.norletor.apdatacable;

import android.content.DialogInterface;

class FinishOnClickListener
  implements DialogInterface.OnClickListener
{
	final A2AinviteFriend inviteFriend;
	FinishOnClickListener(A2AinviteFriend inviteFriend)
	  {
	    this.inviteFriend = inviteFriend;
	  }
  public void onClick(DialogInterface dialog, int which)
  {
    dialog.dismiss();
    this.inviteFriend.finish();
  }
}
