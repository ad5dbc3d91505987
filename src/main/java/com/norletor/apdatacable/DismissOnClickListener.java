/*
 * Dialog button handler that only closes the dialog, leaving the invite screen open.
 */
package com.norletor.apdatacable;

import android.content.DialogInterface;

class DismissOnClickListener
  implements DialogInterface.OnClickListener
{
	final A2AinviteFriend inviteFriend;
	DismissOnClickListener(A2AinviteFriend inviteFriend)
  {
    this.inviteFriend = inviteFriend;
  }

  public void onClick(DialogInterface dialog, int which)
  {
    dialog.dismiss();
  }
}
