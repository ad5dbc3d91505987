/*
 * Forwards each received broadcast to A2AgcmIntentService by retargeting the same intent at that
 * service in this package, then reports OK as the broadcast result.
 */
package com.norletor.anyness;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class A2AgcmBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		ComponentName comp = new ComponentName(context.getPackageName(), A2AgcmIntentService.class.getName());
		context.startService(intent.setComponent(comp));
		setResultCode(Activity.RESULT_OK);
	}
}
