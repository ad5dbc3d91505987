package com.valsadex.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Toast;

import com.valsadex.softdatacable.R;

/**
 * Opens the data usage screen, else the general settings, else shows a toast; then dismisses.
 */
class EnableDataListener implements DialogInterface.OnClickListener {
	private final Context context;

	EnableDataListener(Context context) {
		this.context = context;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		try {
			Intent mobileNet = new Intent();
			mobileNet.setComponent(new ComponentName("com.android.settings",
					"com.android.settings.Settings$DataUsageSummaryActivity"));
			context.startActivity(mobileNet);
		} catch (Exception ex) {
			try {
				context.startActivity(new Intent(Settings.ACTION_SETTINGS));
			} catch (Exception e) {
				Toast.makeText(context, R.string.checkDataSettings, Toast.LENGTH_SHORT).show();
			}
		}
		dialog.dismiss();
	}
}
