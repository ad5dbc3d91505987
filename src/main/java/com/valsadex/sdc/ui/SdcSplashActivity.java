/*
 * Forwards straight to SdcMainUi and finishes itself, so Back from the main screen does not return
 * here.
 */
package com.valsadex.sdc.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

public class SdcSplashActivity extends ActionBarActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, SdcMainUi.class);
		startActivity(intent);
		finish();
	}
}
