/*
 * Click listener that closes the settings screen by finishing the SettingsPreference activity it
 * was built with.
 */
package com.norletor.softdatacable;

import android.view.View;

class SettingsBackListener implements View.OnClickListener
{
	final SettingsPreference settingsActivity;

	SettingsBackListener(SettingsPreference sp)
	{
		this.settingsActivity = sp;
	}

	@Override
	public void onClick(View arg0)
	{
		settingsActivity.finish();
	}
}
