/*
 * Shows the access point SSID and password passed in the launching intent, with two buttons: one
 * closes the screen, the other opens the settings screen and then closes this one.
 */
package com.norletor.apdatacable;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valsadex.softdatacable.R;
import com.norletor.softdatacable.SettingsPreference;

public class ApDataCableGuide extends Activity {

	private String         ssid        = null;
	private String         password    = null;
	
	
	@Override
	public void onCreate( Bundle icicle ) {
		super.onCreate( icicle );
		
		setContentView( R.layout.apdatacableguide );
		
		Intent intent = getIntent();
		// Either extra may be absent, in which case the text shows "null" after its label.
		ssid = intent.getStringExtra( "adc_guide_ssid" );
		password = intent.getStringExtra( "adc_guide_password" );
		
		TextView tvSsid = (TextView)findViewById( R.id.guide_ssid );
		TextView tvPassword = (TextView)findViewById( R.id.guide_password );
		tvSsid.setText( this.getResources().getString( R.string.ssid ) + " " + ssid );
		tvPassword.setText( this.getResources().getString( R.string.password ) + " " + password );
		
		TextView btnDismiss = (TextView)findViewById( R.id.wallUserBtn_Dismiss );
		btnDismiss.setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView btnSettings = (TextView)findViewById( R.id.wallUserBtn_Ssid );
		btnSettings.setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass( ApDataCableGuide.this, SettingsPreference.class );
				ApDataCableGuide.this.startActivity( intent );
				// Finishing here means that going back from settings does not return to this
				// guide.
				finish();
			}
		});
	}
	
}
