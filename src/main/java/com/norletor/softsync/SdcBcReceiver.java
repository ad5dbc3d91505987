/*
 * Reacts to system and app broadcasts. A connectivity change refreshes the nearby service. Accept
 * opens SdcNearbyMsgView with the message extras copied over, and block shows a toast; both cancel
 * notification 1001. Package added or removed is re-broadcast with the bare package name. Then,
 * for connectivity or Wi-Fi state changes, it cancels the hourly AutoSyncTaskService alarm and
 * resets interrupted tasks in SyncDatabase when there is no connectivity, or otherwise schedules
 * that alarm hourly starting now.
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

public class SdcBcReceiver extends BroadcastReceiver {

	/**
	 * Rebuilt on each connectivity or Wi-Fi broadcast; the same request code and target intent
	 * give a matching PendingIntent, so cancel removes an alarm set earlier.
	 */
	private PendingIntent alarmIntent;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		// A null action skips everything, including the alarm handling below.
		if(action != null) {
			if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
	            SdcUtils.updateNearbyService(context);
			} else if(action.equals("com.valsadex.softdatacable.nearby.accept")) {
				Intent aIntent = new Intent();
				aIntent.setAction("com.valsadex.softdatacable.nearby.message");
				// NEW_TASK is needed to start an activity from a receiver's context; CLEAR_TASK
				// replaces any task already holding that activity.
				aIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				aIntent.putExtra("nearbymsg_avatar", intent.getStringExtra("nearbymsg_avatar"));
				aIntent.putExtra("nearbymsg_ip", intent.getStringExtra("nearbymsg_ip"));
				aIntent.putExtra("nearbymsg_intro", intent.getStringExtra("nearbymsg_intro"));
				aIntent.putExtra("nearbymsg_username", intent.getStringExtra("nearbymsg_username"));
				aIntent.putExtra("nearbymsg_imei", intent.getStringExtra("nearbymsg_imei"));
				aIntent.putExtra("nearbymsg_whatsup", intent.getStringExtra("nearbymsg_whatsup"));
				aIntent.putExtra("nearbymsg_message", intent.getStringExtra("nearbymsg_message"));
				aIntent.setClass(context, SdcNearbyMsgView.class);
				context.startActivity(aIntent);

				NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				// Cancels notification 1001; the block branch below cancels the same id.
				nm.cancel(1001);
		    } else if(action.equals("com.valsadex.softdatacable.nearby.block")) {
		    	Toast.makeText(context, "Contact blocked", Toast.LENGTH_SHORT).show();

				NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				nm.cancel(1001);
			} else if(action.equals("android.intent.action.PACKAGE_ADDED")) {
		    	Intent aIntent = new Intent("com.valsadex.softdatacable.pkgAdded");
		    	// A data string such as package:com.example.app becomes com.example.app once the
		    	// scheme prefix is removed.
		    	aIntent.putExtra("pkgName", intent.getDataString().replace("package:", ""));
		    	context.sendBroadcast(aIntent);
			} else if(action.equals("android.intent.action.PACKAGE_REMOVED")) {
		    	Intent aIntent = new Intent("com.valsadex.softdatacable.pkgRemoved");
		    	aIntent.putExtra("pkgName", intent.getDataString().replace("package:", ""));
		    	context.sendBroadcast(aIntent);
			}
		   
			// Runs after the branch above, so a connectivity change both refreshes the nearby
			// service and reschedules or cancels the alarm.
			if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION) ||
			      action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)){

				    alarmIntent = PendingIntent.getService(context, 0, new Intent(context, AutoSyncTaskService.class), 0);
					// The extra defaults to false, so a broadcast that lacks it takes the
					// scheduling path.
					if(intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
						((AlarmManager)(context.getSystemService(Context.ALARM_SERVICE))).cancel(alarmIntent);
						try {
							SyncDatabase db = new SyncDatabase(context);
							db.open();
							// Passes 11 and the current time; any exception from opening or
							// updating the database is swallowed so the receiver still returns
							// normally.
							db.resetInterruptedTasks(11, System.currentTimeMillis());
							db.close();
						} catch(Exception e) {
							
						}
				    } else {
			            // The first run fires now on the elapsed-time clock, then hourly; WAKEUP
			            // wakes the device, and setting again with the same PendingIntent replaces
			            // the earlier schedule.
			            long firstTime = SystemClock.elapsedRealtime();
			            AlarmManager am = (AlarmManager)(context.getSystemService(Context.ALARM_SERVICE));
						am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, AlarmManager.INTERVAL_HOUR, alarmIntent);
				    }
		    }
		}
	}
}
