/*
 * Presents a preference dialog with username and password fields, and on OK either stores both
 * values in the app's shared preferences or shows an error dialog. onCreateDialogView builds the
 * fields and prefills them from the same preferences file that onClick later writes, so both must
 * keep using AppConfig.getAppName() and AppConfig.getMode(). A blank pair is accepted and stored
 * with the security flag set to false. Any other pair must be letters and digits on both sides,
 * and is stored with the flag set to true.
 */
package com.norletor.softdatacable;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valsadex.softdatacable.R;

public class PrefCustomBox extends DialogPreference implements DialogInterface.OnClickListener 
{

	private Context context;
	
	private EditText usernameInput = null;
	private EditText passwordInput = null;
	private TextView usernameLabel = null;
	private TextView passwordLabel = null;
	private TextView authHintLabel = null;
	
	private int clickWhich;
    /**
     * Preference keys for the stored username, password and on/off flag; onClick writes all three
     * and onCreateDialogView reads the first two back.
     */
    public static String userNameKey="UserNamePref";
    public static String passwordKey="PasswordPref";
    public static String securityOnKey="SecurityOnPref";
    
	public PrefCustomBox(Context context, AttributeSet attr) 
	{
		super(context, attr);
		this.context=context;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		this.clickWhich=which;
		// Only the OK button saves; any other button leaves the stored values as they were.
		if (this.clickWhich==AlertDialog.BUTTON_POSITIVE) 
		{
			SharedPreferences.Editor editor=context.getSharedPreferences(AppConfig.getAppName(),AppConfig.getMode()).edit();
			String userName=usernameInput.getText().toString().trim();
			String password=passwordInput.getText().toString().trim();
			
			String errMsg=null;
			boolean checkFailed=false;
			// The username is checked first and the password only if it passed, so errMsg names
			// just the first bad field; matches needs the whole string to fit, so "bob_1" fails,
			// and an empty string fails too because + needs at least one character.
			if (!userName.matches("[a-zA-Z0-9]+")) 
			{
				checkFailed=true;
				errMsg=context.getResources().getString(R.string.username_error);
			}
			else
			{
				if (!password.matches("[a-zA-Z0-9]+"))
				{
					checkFailed=true;
					errMsg=context.getString(R.string.password_error);
				}
			}
			// both fields empty means security is switched off, so no error is shown
			if(checkFailed && (userName.length()!=0 || password.length()!=0))
			{
				try
				{
					// Error path: nothing is written, so the previously saved pair stays in
					// effect; e.g. username "bob" with an empty password fails the password check
					// and lands here.
					AlertDialog.Builder errBuilder=new AlertDialog.Builder(context);
					errBuilder.setTitle(context.getResources().getString(R.string.securityErrTitle));
					errBuilder.setMessage(errMsg);
					errBuilder.setPositiveButton(context.getResources().getString(R.string.okTxt),new DialogInterface.OnClickListener() 
					{
						
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
						}
					});
						
					AlertDialog errDialog=errBuilder.create();
					errDialog.show();
				}catch(Exception e){e.printStackTrace();}
			}
			else
			{
				// Reached when both fields pass, or when both are empty, since an empty pair fails
				// the username check but is exempted by the condition above.
				editor.putString(PrefCustomBox.userNameKey, userName);
				editor.putString(PrefCustomBox.passwordKey, password);
				// Trace: "" and "" store the flag as false, while "bob" and "pw1" store it as
				// true.
				if (userName.length()==0 && password.length()==0) 
				{
					editor.putBoolean(PrefCustomBox.securityOnKey, false);
				}
				else
				{
					editor.putBoolean(PrefCustomBox.securityOnKey, true); 
				}
				// commit writes synchronously, so the values are stored before the toast confirms
				// the save.
				editor.commit();
				Toast.makeText(context,context.getResources().getString(R.string.securitySaved), Toast.LENGTH_SHORT).show();
			}
			
		}
	}
	
	@Override
	protected View onCreateDialogView()
	{
		// Reads from the same file onClick writes to, so reopening the dialog shows the last saved
		// pair, or empty fields if none was saved.
		SharedPreferences sharedPreferences=context.getSharedPreferences(AppConfig.getAppName(), AppConfig.getMode());
		LinearLayout lay=new LinearLayout(context);
		lay.setOrientation(LinearLayout.VERTICAL);
		lay.setPadding(10, 10, 10, 10);
		
		//username label
		usernameLabel=new TextView(context);
		usernameLabel.setText(context.getResources().getString(R.string.username));
		usernameLabel.setPadding(0, 8, 0, 4);
		//username input
		usernameInput=new EditText(context);
		usernameInput.setSingleLine(true);
		// Selecting all text on focus lets a new value replace the old one just by typing.
		usernameInput.setSelectAllOnFocus(true);
		usernameInput.setText(sharedPreferences.getString(PrefCustomBox.userNameKey, ""));
		
		//password label
		passwordLabel=new TextView(context);
		passwordLabel.setText(context.getResources().getString(R.string.password));
		//password input
		passwordInput= new EditText(context);
		passwordInput.setSingleLine(true);
		passwordInput.setSelectAllOnFocus(true);
		passwordInput.setText(sharedPreferences.getString(PrefCustomBox.passwordKey, ""));
		
		//auth hint
		authHintLabel=new TextView(context);
		authHintLabel.setText(context.getResources().getString(R.string.comuterAuthHint));
		authHintLabel.setPadding(0, 8, 0, 4);
		authHintLabel.setTextSize(12);
		
		// Below Honeycomb the layout gets an explicit black background with white labels and a
		// yellow hint.
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB) 
		{
			lay.setBackgroundColor(Color.BLACK);
			usernameLabel.setTextColor(Color.WHITE);
			passwordLabel.setTextColor(Color.WHITE);
			authHintLabel.setTextColor(Color.YELLOW);
		}
		
		// The order of addView fixes the on-screen order: each label sits above its field, with
		// the hint last.
		lay.addView(usernameLabel);
		lay.addView(usernameInput);
		lay.addView(passwordLabel);
		lay.addView(passwordInput);
		lay.addView(authHintLabel);
		return lay;
	}
}
