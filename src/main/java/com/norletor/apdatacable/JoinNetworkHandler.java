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
	JoinNetworkHandler(A2AjoinNetwork paramA2AJoinNetwork) { joinNetwork = paramA2AJoinNetwork; }

	public void handleMessage(Message paramMessage)
	{
	    switch (paramMessage.what)
	    {
	    case 6:
	      if (A2AjoinNetwork.scanTimer != null)
	      {
	    	  A2AjoinNetwork.scanTimer.cancel();
	    	  A2AjoinNetwork.scanTimer.purge();
	    	  A2AjoinNetwork.scanTimer = null;
	      }
	      joinNetwork.showErrorDialog(joinNetwork.getResources().getString(R.string.searchTimeout));
	      removeMessages(paramMessage.what);
	      return;
	    case 5:
	      int k = ((Bundle) paramMessage.obj).getInt("position");
	      if (k < joinNetwork.hostList.size())
	      {
	        String str = joinNetwork.getResources().getString(R.string.connTimerFired, ((DeviceInfo) joinNetwork.hostList.get(k)).getPath());
	        Toast.makeText(joinNetwork, str, Toast.LENGTH_SHORT).show();
	        joinNetwork.hostList.remove(k);
	        joinNetwork.hostAdapter.notifyDataSetChanged();
	        joinNetwork.statusText.setText(R.string.searchingNetwork);
	      }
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
	      if (A2AjoinNetwork.connectTimer != null)
	      {
	    	  A2AjoinNetwork.connectTimer.cancel();
	    	  A2AjoinNetwork.connectTimer.purge();
	    	  A2AjoinNetwork.connectTimer = null;
	      }
	      removeMessages(paramMessage.what);
	      return;
	    case 4:
	      if (A2AjoinNetwork.scanTimer != null)
	      {
	    	  A2AjoinNetwork.scanTimer.cancel();
	    	  A2AjoinNetwork.scanTimer.purge();
	    	  A2AjoinNetwork.scanTimer = null;
	      }
	      LinearLayout localLinearLayout1 = (LinearLayout)joinNetwork.findViewById(R.id.joinMainLayout);
	      LinearLayout localLinearLayout2 = (LinearLayout)joinNetwork.findViewById(R.id.joinMainInfoLayout);
	      localLinearLayout2.setVisibility(View.GONE);
	      localLinearLayout1.setVisibility(View.VISIBLE);
	      removeMessages(paramMessage.what);
	      joinNetwork.hostAdapter.notifyDataSetChanged();
	      return;
	    case 3:
	      removeMessages(paramMessage.what);
	      joinNetwork.connectNextPendingNetwork();
	      return;
	    case 1001:
	    	joinNetwork.hostList.size();
	    	removeMessages(paramMessage.what);
	      return;
	    default:
	      return;
	    }
	}
}
