/*
 * A preference dialog that edits a Wi-Fi network name and password. onCreateDialogView lays out
 * both fields, filled from the app's shared preferences, plus two notes. When the positive button
 * is pressed, onClick checks the values. Values that pass are stored under "ssid" and "ssid_pwd"
 * and a toast confirms it. A rejected pair opens an alert with the first failing rule's message
 * and leaves the stored values as they were. The one rejected input that is still saved is both
 * fields empty, which clears the stored pair.
 */
package com.norletor.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valsadex.softdatacable.R;
import com.valsadex.util.SdcUtils;
import com.norletor.softdatacable.AppConfig;

public class PrefWifiBox extends DialogPreference implements DialogInterface.OnClickListener {
	/**
	 * The context given at construction. It is used for preferences, resources, the toast and the
	 * alert.
	 */
	private Context context;
	private TextView ssidLabel, securityModeLabel, passwordLabel, passwordHintLabel;
	private EditText ssidInput, passwordInput;

	private int which;

	public PrefWifiBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.which = which;
		String error = null;
		if (this.which == DialogInterface.BUTTON_POSITIVE) {
			SharedPreferences.Editor editor = context.getSharedPreferences(
					AppConfig.getAppName(), AppConfig.getMode()).edit();
			// Both values are trimmed before any rule runs, so leading and trailing spaces neither
			// fail the checks nor get stored.
			String su = this.ssidInput.getText().toString().trim();
			String sp = this.passwordInput.getText().toString().trim();
			// The rules run in order and the first failure wins. The name must be one or more
			// letters, digits or hyphens. The password must be one or more letters or digits, and
			// at least 8 characters long. For example, "home-net" with "abc123" fails only the
			// length rule, while a password of "pass word1" fails the character rule.
			if (!su.matches("[a-zA-Z0-9-]+")) {
				error = context.getResources().getString(R.string.username_error);
			} else if (!sp.matches("[a-zA-Z0-9]+")) {
				error = context.getString(R.string.ssidPasswdHint);
			} else if (sp == null || sp.length() < 8) {
				error = context.getString(R.string.ssidPasswdHint);
			}
			// An empty name with an empty password is saved despite the error, which erases the
			// stored network. An empty name with a non-empty password is still rejected.
			if (error == null || (su.length() == 0 && sp.length() == 0)) {
				editor.putString("ssid", su);
				editor.putString("ssid_pwd", sp);
				editor.commit();
				Toast.makeText(
						context,
						context.getResources().getString(R.string.securitySaved),
						Toast.LENGTH_SHORT).show();
			} else {
				// A failure while building or showing the alert is only printed, so the click
				// handler does not throw from here.
				try {
					AlertDialog.Builder builder = SdcUtils
							.createDialogBuilder(context);
					builder.setTitle(
								context.getResources().getString(R.string.securityErrTitle));
					builder.setMessage(error);
					builder.setPositiveButton(
					    	context.getResources().getString(
									R.string.okTxt),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected View onCreateDialogView() {
		SharedPreferences prefs = context.getSharedPreferences(AppConfig.getAppName(), AppConfig.getMode());
		LinearLayout containter = new LinearLayout(this.context);
		containter.setOrientation(LinearLayout.VERTICAL);
		int padding = this.context.getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
		containter.setPadding(padding, padding, padding, padding);
		
		this.ssidLabel = new TextView(this.context);
		this.ssidLabel.setText(this.context.getResources().getString(R.string.ssid));
		this.ssidLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		
		this.ssidInput = new EditText(this.context);
		this.ssidInput.setSingleLine(true);
		this.ssidInput.setSelectAllOnFocus(true);
		// Empty when nothing has been saved yet.
		this.ssidInput.setText(prefs.getString("ssid", ""));
		this.ssidInput.setTextColor(this.context.getResources().getColor(R.color.main_txt));
		this.ssidInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		
		this.securityModeLabel = new TextView(this.context);
		this.securityModeLabel.setText(this.context.getResources().getString(R.string.ssidSecurityMode));
		this.securityModeLabel.setPadding(0, padding, 0, 0);
		this.securityModeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		
		this.passwordHintLabel = new TextView(this.context);
		this.passwordHintLabel.setText(this.context.getResources().getString(R.string.ssidPasswdHint));
		this.passwordHintLabel.setPadding(0, padding, 0, 0);
		this.passwordHintLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		
		this.passwordLabel = new TextView(this.context);
		this.passwordLabel.setText(this.context.getResources().getString(R.string.password));
		this.passwordLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		
		this.passwordInput = new EditText(this.context);
		this.passwordInput.setSingleLine(true);
		this.passwordInput.setSelectAllOnFocus(true);
		this.passwordInput.setTextColor(this.context.getResources().getColor(R.color.main_txt));
		this.passwordInput.setText(prefs.getString("ssid_pwd", ""));
		this.passwordInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		
		// Before Honeycomb the dialog uses a black background, white labels, a yellow hint and
		// colorWhite inputs, replacing the main_txt colour set above.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			containter.setBackgroundColor(Color.BLACK);
			this.ssidLabel.setTextColor(Color.WHITE);
			this.securityModeLabel.setTextColor(Color.WHITE);
			this.passwordLabel.setTextColor(Color.WHITE);
			this.passwordHintLabel.setTextColor(Color.YELLOW);
			this.ssidInput.setTextColor(context.getResources().getColor(R.color.colorWhite));
			this.passwordInput.setTextColor(context.getResources().getColor(R.color.colorWhite));
		}
		// The order of addView sets the order on screen: name, then password, then the
		// security-mode note and the password hint below the inputs.
		containter.addView(this.ssidLabel);
		containter.addView(this.ssidInput);
		containter.addView(this.passwordLabel);
		containter.addView(this.passwordInput);
		containter.addView(this.securityModeLabel);
		containter.addView(this.passwordHintLabel);
		return containter;
	}
}
