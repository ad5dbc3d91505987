package com.norletor.softsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/** The manifest receiver: connectivity broadcasts set and cancel the hourly auto-sync alarm. */
@RunWith(RobolectricTestRunner.class)
public class SdcBcReceiverTest {

	/** The alarm the receiver set: hourly, waking, at once, starting AutoSyncTaskService. */
	static ShadowAlarmManager.ScheduledAlarm hourlyAlarm() {
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
		assertEquals(60 * 60 * 1000, alarm.interval);
		assertTrue(shadowOf(alarm.operation).isServiceIntent());
		assertEquals(AutoSyncTaskService.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		return alarm;
	}

	@Test
	public void connectivitySetsTheHourlyAlarmAndLosingItCancelsAndResetsRunningTasks() throws Exception {
		SyncRig.phone();
		Application app = RuntimeEnvironment.getApplication();
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		ShadowLooper.idleMainLooper();
		hourlyAlarm();
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		assertEquals(1, shadowOf(am).getScheduledAlarms().size());

		int id = SyncRig.task("photos", 0, 21, "/x@!@", 0, 1, 0);
		SyncDatabase db = new SyncDatabase(app).open();
		db.updateTaskResult(id, 4, 1, "1");
		db.close();
		SyncRig.network(ConnectivityManager.TYPE_WIFI, false);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(am).getNextScheduledAlarm());
		assertEquals(2, SyncRig.stored(id).getResult());
		assertEquals(11, SyncRig.errorCode(id));

	}
}
