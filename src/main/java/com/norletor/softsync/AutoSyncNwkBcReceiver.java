/*
 * Handles broadcasts in two stages. A connectivity change refreshes the nearby service through
 * SdcUtils. A nearby "accept" forwards the message extras to SdcNearbyMsgView, and a "block" shows
 * a toast, both cancelling notification 1001. Then, for connectivity or Wi-Fi state changes, it
 * either cancels the repeating AutoSyncTaskService alarm and resets interrupted sync tasks, or
 * schedules that alarm hourly.
 */
package com.norletor.softsync;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.widget.Toast;

import com.valsadex.util.SdcUtils;
import com.norletor.anyness.SdcNearbyMsgView;

public class AutoSyncNwkBcReceiver extends BroadcastReceiver {

	/**
	 * Rebuilt on each broadcast. Because the same request code and intent yield a matching
	 * PendingIntent, a later cancel matches the alarm set by an earlier broadcast.
	 */
	private PendingIntent syncPendingIntent;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// ***handle nearby accept/block action***
		String intentAction = intent.getAction();
		// With a null action, both the nearby handling and the sync scheduling are skipped.
		if(intentAction != null){
			if(intentAction.equals(ConnectivityManager.CONNECTIVITY_ACTION))
				SdcUtils.updateNearbyService(context);
			else if (intentAction.equals("com.valsadex.softdatacable.nearby.accept")){
				Intent idisplaymsg = new Intent();
				idisplaymsg.setAction("com.valsadex.softdatacable.nearby.message");
				// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver's
				// non-activity context, and CLEAR_TASK replaces any existing task.
				idisplaymsg.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
						Intent.FLAG_ACTIVITY_CLEAR_TASK);
				idisplaymsg.putExtra("nearbymsg_avatar", intent.getStringExtra("nearbymsg_avatar"));
	    		idisplaymsg.putExtra("nearbymsg_ip", intent.getStringExtra("nearbymsg_ip"));
	    		idisplaymsg.putExtra("nearbymsg_intro", intent.getStringExtra("nearbymsg_intro"));
	    		idisplaymsg.putExtra("nearbymsg_username", intent.getStringExtra("nearbymsg_username"));
	    		idisplaymsg.putExtra("nearbymsg_imei", intent.getStringExtra("nearbymsg_imei"));
	    		idisplaymsg.putExtra("nearbymsg_whatsup", intent.getStringExtra("nearbymsg_whatsup"));
	    		idisplaymsg.putExtra("nearbymsg_message", intent.getStringExtra("nearbymsg_message"));
	    		idisplaymsg.setClass(context, SdcNearbyMsgView.class);
	    		context.startActivity(idisplaymsg);
				NotificationManager notificationManager = (NotificationManager)
	    				context.getSystemService(Context.NOTIFICATION_SERVICE);
	    		notificationManager.cancel(1001);
			}
			else if (intentAction.equals("com.valsadex.softdatacable.nearby.block")){
				Toast.makeText(context, "Contact blocked", Toast.LENGTH_SHORT).show();
				NotificationManager notificationManager = (NotificationManager)
	    				context.getSystemService(Context.NOTIFICATION_SERVICE);
	    		notificationManager.cancel(1001);
			}			
		
		
		//***handle background syncing scheduling***
		if (intentAction.equals(ConnectivityManager.CONNECTIVITY_ACTION)
				|| intentAction.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
			syncPendingIntent = PendingIntent.getService(context, 0, new Intent(
					context, AutoSyncTaskService.class), 0);
			// WIFI_STATE_CHANGED broadcasts carry no EXTRA_NO_CONNECTIVITY, so they default to
			// false and always reach the scheduling branch.
			boolean noConnectivity = intent.getBooleanExtra(
					ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			if (noConnectivity) {
				((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
				.cancel(syncPendingIntent);
				// Any database failure is ignored, so the alarm is still cancelled when the reset
				// fails.
				try{
					SyncDatabase syncStore = new SyncDatabase(context);
					syncStore.open();
					syncStore.resetInterruptedTasks(11, System.currentTimeMillis());
					syncStore.close();
				}
				catch(Exception e1){
				}
				}
			else {

				int intervals = 60 * 60 * 1000; // 1 hour in milliseconds
				// Starting at the current elapsed time makes the first sync run immediately.
				// Setting the alarm again with the same PendingIntent replaces the earlier one, so
				// repeated broadcasts do not stack alarms spaced 3,600,000 ms apart.
				long firstRun = SystemClock.elapsedRealtime();

				((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
						.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstRun,
								intervals, syncPendingIntent);
			}
		}
		}
	}

}
