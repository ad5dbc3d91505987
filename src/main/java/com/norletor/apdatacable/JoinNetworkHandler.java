/*
 * Handles UI events for A2AjoinNetwork, keyed by msg.what: 6 reports a search timeout, 5 drops a
 * host whose connect timer fired, 4 shows the host list, and 3 connects to the next pending
 * network. Each named case also removes queued messages with the same code, so a burst is handled
 * once. The scan and connect timers are static fields of A2AjoinNetwork, and each is cancelled,
 * purged and nulled before it is dropped or replaced.
 */
package com.norletor.apdatacable;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valsadex.softdatacable.R;

import java.util.Timer;

class JoinNetworkHandler extends Handler
{
	final A2AjoinNetwork joinNetwork;
	JoinNetworkHandler(A2AjoinNetwork joinNetwork) { this.joinNetwork = joinNetwork; }

	public void handleMessage(Message msg)
	{
	    switch (msg.what)
	    {
	    case 6:
	      if (A2AjoinNetwork.scanTimer != null)
	      {
	    	  A2AjoinNetwork.scanTimer.cancel();
	    	  A2AjoinNetwork.scanTimer.purge();
	    	  A2AjoinNetwork.scanTimer = null;
	      }
	      joinNetwork.showErrorDialog(joinNetwork.getResources().getString(R.string.searchTimeout));
	      removeMessages(msg.what);
	      return;
	    case 5:
	      int position = ((Bundle) msg.obj).getInt("position");
	      // The bound check skips the removal if the list no longer holds that index.
	      if (position < joinNetwork.hostList.size())
	      {
	        String text = joinNetwork.getResources().getString(R.string.connTimerFired, ((DeviceInfo) joinNetwork.hostList.get(position)).getUsername());
	        Toast.makeText(joinNetwork, text, Toast.LENGTH_SHORT).show();
	        joinNetwork.hostList.remove(position);
	        joinNetwork.hostAdapter.notifyDataSetChanged();
	        joinNetwork.statusText.setText(R.string.searchingNetwork);
	      }
	      // With no hosts left, a fresh scan is scheduled 120 s later through DelayedMessageTask,
	      // replacing any scan timer still pending.
	      if (joinNetwork.hostList.size() <= 0)
	      {
	    	  if (A2AjoinNetwork.scanTimer != null)
	    	  {
	    		  A2AjoinNetwork.scanTimer.cancel();
	    		  A2AjoinNetwork.scanTimer.purge();
	    		  A2AjoinNetwork.scanTimer = null;
	    	  }
	    	  A2AjoinNetwork.scanTimer = new Timer();
	        A2AjoinNetwork.scanTimer.schedule(new DelayedMessageTask(joinNetwork, DelayedMessageTask.TYPE_SCAN, 0), 120000L);
	      }
	      // The connect timer has fired, so it is discarded whether or not a host was removed.
	      if (A2AjoinNetwork.connectTimer != null)
	      {
	    	  A2AjoinNetwork.connectTimer.cancel();
	    	  A2AjoinNetwork.connectTimer.purge();
	    	  A2AjoinNetwork.connectTimer = null;
	      }
	      removeMessages(msg.what);
	      return;
	    case 4:
	      if (A2AjoinNetwork.scanTimer != null)
	      {
	    	  A2AjoinNetwork.scanTimer.cancel();
	    	  A2AjoinNetwork.scanTimer.purge();
	    	  A2AjoinNetwork.scanTimer = null;
	      }
	      // Swaps the info panel for the main panel holding the host list.
	      LinearLayout mainLayout = (LinearLayout)joinNetwork.findViewById(R.id.joinMainLayout);
	      LinearLayout infoLayout = (LinearLayout)joinNetwork.findViewById(R.id.joinMainInfoLayout);
	      infoLayout.setVisibility(View.GONE);
	      mainLayout.setVisibility(View.VISIBLE);
	      removeMessages(msg.what);
	      joinNetwork.hostAdapter.notifyDataSetChanged();
	      return;
	    case 3:
	      removeMessages(msg.what);
	      joinNetwork.connectNextPendingNetwork();
	      return;
	    case 1001:
	    	// Only clears queued copies of this code.
	    	joinNetwork.hostList.size();
	    	removeMessages(msg.what);
	      return;
	    default:
	      return;
	    }
	}
}
