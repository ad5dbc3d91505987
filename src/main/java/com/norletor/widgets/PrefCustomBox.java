/*
 * Shows a preference dialog for entering a username and password, and stores them in the app's
 * shared preferences along with a security-on flag. onCreateDialogView builds the dialog's view in
 * code. It fills both fields from the same preferences file that onClick later writes to, so the
 * fields show the saved values each time the dialog opens. onClick reads the fields that
 * onCreateDialogView creates, so it depends on the view having been built first. On the positive
 * button it validates the input, then either saves it or shows an error dialog.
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

public class PrefCustomBox extends DialogPreference implements DialogInterface.OnClickListener
{

	private EditText usernameEdit, passwordEdit;
	private TextView usernameLabel, passwordLabel, authHintLabel;

	/**
	 * These keys name the username, password and security-flag entries; onCreateDialogView reads
	 * the first two and onClick writes all three.
	 */
	public static String userNamePrefKey = "UserNamePref";
	public static String passwordPrefKey = "PasswordPref";
	public static String securityOnPrefKey = "SecurityOnPref";

	private Context context;
	/**
	 * Holds the button code from the most recent onClick; no other code in this class reads it.
	 */
	private int whichButton;

	public PrefCustomBox(Context c, AttributeSet attr)
	{

		super(c, attr);
		context = c;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{

		whichButton = which;
		// Only the positive button leads to validation and saving; any other button leaves the
		// stored values as they were.
		if (whichButton == DialogInterface.BUTTON_POSITIVE)
		{
			SharedPreferences.Editor editor = context.getSharedPreferences(AppConfig.getAppName(), AppConfig.getMode()).edit();
			// The text is trimmed before it is checked, so surrounding spaces are never stored;
			// for example, " bob " is saved as "bob".
			String username = usernameEdit.getText().toString().trim();
			String password = passwordEdit.getText().toString().trim();

			String error = null;

			// Each field must be one or more ASCII letters or digits, so an empty field also fails
			// here. The username is checked first, so when both fields are invalid only the
			// username message is shown.
			if (!username.matches("[a-zA-Z0-9]+"))
			{
				error = context.getResources().getString(R.string.username_error);
			}
			else if (!password.matches("[a-zA-Z0-9]+"))
			{
				error = context.getString(R.string.password_error);
			}

			// Both fields empty is accepted and turns security off
			if (error == null || username.length() == 0 && password.length() == 0)
			{
				// This runs when both fields pass or both are empty. If only one is empty, for
				// example username "" with password "abc1", its error stands and the error dialog
				// is shown instead.
				editor.putString(userNamePrefKey, username);
				editor.putString(passwordPrefKey, password);

				if (username.length() == 0 && password.length() == 0)
				{
					editor.putBoolean(securityOnPrefKey, false);
				}
				else
				{
					editor.putBoolean(securityOnPrefKey, true);
				}
				// commit writes the entries synchronously before the confirmation toast appears.
				editor.commit();
				Toast.makeText(context, context.getResources().getString(R.string.securitySaved), Toast.LENGTH_SHORT).show();
			}
			else
			{
				try
				{
					// Any exception while building or showing the error dialog is caught and
					// printed rather than passed to the caller.
					AlertDialog.Builder alert = SdcUtils.createDialogBuilder(context);

					alert.setTitle(context.getResources().getString(R.string.securityErrTitle));
					alert.setMessage(error);
					alert.setPositiveButton(context.getResources().getString(R.string.okTxt), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichmsg)
						{
							dialog.dismiss();
						}
					});
					alert.create().show();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected View onCreateDialogView()
	{

		// Uses the same file name and mode that onClick writes with; fields fall back to empty
		// strings when nothing has been saved yet.
		SharedPreferences mPrefs = context.getSharedPreferences(AppConfig.getAppName(), AppConfig.getMode());

		LinearLayout innerLayout = new LinearLayout(context);
		innerLayout.setOrientation(LinearLayout.VERTICAL);

		// A single dimension sets both the outer padding and the gaps above the password label and
		// the hint.
		int mpadding = context.getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
		innerLayout.setPadding(mpadding, mpadding, mpadding, mpadding);

		usernameLabel = new TextView(context);
		String usernameStr = context.getResources().getString(R.string.username);
		usernameLabel.setText(usernameStr);
		usernameLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

		usernameEdit = new EditText(context);
		usernameEdit.setSingleLine(true);
		usernameEdit.setSelectAllOnFocus(true);
		usernameEdit.setText(mPrefs.getString(userNamePrefKey, ""));
		usernameEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		usernameEdit.setTextColor(context.getResources().getColor(R.color.main_txt));

		passwordLabel = new TextView(context);
		String passwordStr = context.getResources().getString(R.string.password);
		passwordLabel.setText(passwordStr);
		passwordLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

		passwordLabel.setPadding(0, mpadding, 0, 0);

		passwordEdit = new EditText(context);
		passwordEdit.setSingleLine(true);
		passwordEdit.setSelectAllOnFocus(true);
		passwordEdit.setText(mPrefs.getString(passwordPrefKey, ""));
		passwordEdit.setTextColor(context.getResources().getColor(R.color.main_txt));

		authHintLabel = new TextView(context);
		String authHintStr = context.getResources().getString(R.string.comuterAuthHint);
		authHintLabel.setText(authHintStr);
		authHintLabel.setPadding(0, mpadding, 0, 0);
		authHintLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

		// Before Honeycomb, the dialog gets a black background, white labels and entries, and a
		// yellow hint, replacing the main_txt colour set above.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			innerLayout.setBackgroundColor(Color.BLACK);
			usernameLabel.setTextColor(Color.WHITE);
			passwordLabel.setTextColor(Color.WHITE);
			authHintLabel.setTextColor(Color.YELLOW);
			usernameEdit.setTextColor(context.getResources().getColor(R.color.colorWhite));
			passwordEdit.setTextColor(context.getResources().getColor(R.color.colorWhite));
		}

		// Views are stacked top to bottom in the order they are added.
		innerLayout.addView(usernameLabel);
		innerLayout.addView(usernameEdit);

		innerLayout.addView(passwordLabel);
		innerLayout.addView(passwordEdit);

		innerLayout.addView(authHintLabel);

		return innerLayout;
	}

}
