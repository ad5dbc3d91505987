/*
 * Click handler that opens the SettingsPreference screen from ApDataCableGuide and then finishes
 * the guide, so the guide is not left on the back stack.
 */
package com.norletor.apdatacable;

import android.content.Intent;
import android.view.View;

import com.norletor.softdatacable.SettingsPreference;

class SettingsClickListener implements View.OnClickListener {
	final ApDataCableGuide guide;
	SettingsClickListener(ApDataCableGuide g) {
		this.guide = g;
	}
	@Override
	public void onClick(View view) {
		Intent intent = new Intent();
		intent.setClass(guide, SettingsPreference.class);
		this.guide.startActivity(intent);
		this.guide.finish();
	}
}
