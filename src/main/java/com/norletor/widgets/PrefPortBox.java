/*
 * A preference dialog for choosing the default port. onCreateDialogView builds a label, a numeric
 * field filled from the app's shared preferences, and a notice of the allowed range. When the
 * positive button is pressed, onClick checks the field. A port in range, or an empty field, is
 * written under portKey and a toast confirms it. Anything else opens a separate alert and nothing
 * is saved.
 */
package com.norletor.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.preference.DialogPreference;
import android.text.InputType;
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

public class PrefPortBox extends DialogPreference implements DialogInterface.OnClickListener {
	private int which;
	/**
	 * Key of the int port value. It is read when the dialog is built and written when the dialog
	 * is confirmed, both in the preferences file named by AppConfig.
	 */
	public static String portKey = "pref_defaultPort";
	
	private Context context;
	private TextView portLabel, portErrorLabel;
	private EditText portInput;
	
	public PrefPortBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.which = which;
		// Only the positive button runs the check and the save; any other button writes nothing.
		if (this.which == DialogInterface.BUTTON_POSITIVE) {
			SharedPreferences.Editor editor = context.getSharedPreferences(
					AppConfig.getAppName(), AppConfig.getMode()).edit();
			String p = portInput.getText().toString().trim();
			// If parsing fails, nport stays 0, which the range check below rejects. This happens
			// for text such as "80.5", which the decimal input flag allows, and for an empty
			// field.
			int nport = 0;
			try {
				nport = Integer.parseInt(p);
			} catch (Exception e) {
			}
			String error = null;
			// Ports 1025 to 65535 pass. For example, "1024" and "80" both produce the error, while
			// "8080" is saved.
			if (nport <= 1024 || nport > 65535) {
				error = context.getResources().getString(R.string.port_save_error);
			}
			// An empty field is saved too, as the default port.
			if (error == null || p.length() == 0) {
				editor.putInt(portKey, p.length() == 0 ? AppConfig.defaultPort : nport);
				editor.commit();
				Toast.makeText(
						context,
						context.getResources().getString(R.string.portSavedTxt),
						Toast.LENGTH_SHORT).show();
			} else {
				// A failure while building or showing the alert is only printed, so the click
				// handler does not throw from here.
				try {
					AlertDialog.Builder builder = SdcUtils
							.createDialogBuilder(context);
					builder.setTitle(context.getResources().getString(R.string.portErrTitle));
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
		
		this.portLabel = new TextView(this.context);
		this.portLabel.setText(this.context.getResources().getString(R.string.newPortTxt));
		this.portLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		
		this.portInput = new EditText(this.context);
		this.portInput.setSingleLine(true);
		// Digits and a decimal point can be typed, but onClick reads the field as plain text and
		// parses it as an int.
		this.portInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		this.portInput.setSelectAllOnFocus(true);
		// Shows 8888 when no port has been saved yet.
		String port = Integer.toString(prefs.getInt(portKey, 8888));
		this.portInput.setText(port);
		this.portInput.setTextColor(this.context.getResources().getColor(R.color.main_txt));
		this.portInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		
		this.portErrorLabel = new TextView(this.context);
		// The range notice is always shown, not only after a rejected save.
		this.portErrorLabel.setText(this.context.getResources().getString(R.string.port_save_error));
		this.portErrorLabel.setPadding(0, padding, 0, 0);
		this.portErrorLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		
		// Before Honeycomb the dialog gets a black background and light text, replacing the
		// main_txt colour set on the field above.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			containter.setBackgroundColor(Color.BLACK);
			this.portLabel.setTextColor(Color.WHITE);
			this.portErrorLabel.setTextColor(Color.YELLOW);
			this.portInput.setTextColor(context.getResources().getColor(R.color.colorWhite));
		}
		containter.addView(this.portLabel);
		containter.addView(this.portInput);
		containter.addView(this.portErrorLabel);
		return containter;
	}
}
