package com.norletor.apdatacable;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valsadex.softdatacable.R;

import java.util.Timer;

class JoinNetworkHandler extends Handler
{
	final A2AjoinNetwork joinNetwork;
	JoinNetworkHandler(A2AjoinNetwork paramA2AJoinNetwork) { joinNetwork = paramA2AJoinNetwork; }

	public void handleMessage(Message paramMessage)
	{
	    switch (paramMessage.what)
	    {
	    case 6:
	      if (joinNetwork.searchTimer != null)
	      {
	    	  joinNetwork.searchTimer.cancel();
	    	  joinNetwork.searchTimer.purge();
	    	  joinNetwork.searchTimer = null;
	      }
	      joinNetwork.showErrorMessage(joinNetwork.getResources().getString(R.string.searchTimeout));
	      removeMessages(paramMessage.what);
	      return;
	    case 5:
	      int k = ((Bundle) paramMessage.obj).getInt("position");
	      if (k < joinNetwork.devices.size())
	      {
	        String str = joinNetwork.getResources().getString(R.string.connTimerFired) + " " + ((NearbyDevice) joinNetwork.devices.get(k)).getName();
	        Toast.makeText(joinNetwork, str, 0).show();
	        joinNetwork.devices.remove(k);
	        joinNetwork.deviceAdapter.notifyDataSetChanged();
	        TextView localTextView = joinNetwork.statusText;
	        localTextView.setText(R.string.searchingNetwork);
	      }
	      if (joinNetwork.devices.size() <= 0)
	      {
	    	  if (joinNetwork.searchTimer != null)
	    	  {
	    		  joinNetwork.searchTimer.cancel();
	    		  joinNetwork.searchTimer.purge();
	    		  joinNetwork.searchTimer = null;
	    	  }
	    	  joinNetwork.searchTimer = new Timer();
	        Timer localTimer = joinNetwork.searchTimer;
	        DelayedMessageTask localDelayedMessageTask = new DelayedMessageTask(joinNetwork, 1, 0);
	        localTimer.schedule(localDelayedMessageTask, 120000L);
	      }
	      if (joinNetwork.connTimer != null)
	      {
	    	  joinNetwork.connTimer.cancel();
	    	  joinNetwork.connTimer.purge();
	    	  joinNetwork.connTimer = null;
	      }
	      removeMessages(paramMessage.what);
	      return;
	    case 4:
	      if (joinNetwork.searchTimer != null)
	      {
	    	  joinNetwork.searchTimer.cancel();
	    	  joinNetwork.searchTimer.purge();
	    	  joinNetwork.searchTimer = null;
	      }
	      LinearLayout localLinearLayout1 = (LinearLayout)joinNetwork.findViewById(R.id.joinMainLayout);
	      LinearLayout localLinearLayout2 = (LinearLayout)joinNetwork.findViewById(R.id.joinMainInfoLayout);
	      localLinearLayout2.setVisibility(8);
	      localLinearLayout1.setVisibility(0);
	      removeMessages(paramMessage.what);
	      joinNetwork.deviceAdapter.notifyDataSetChanged();
	      return;
	    case 3:
	      removeMessages(paramMessage.what);
	      joinNetwork.startSearch();
	      return;
	    case 1001:
	    	joinNetwork.devices.size();
	    	removeMessages(paramMessage.what);
	      return;
	    default:
	      return;
	    }
	}
}
