/*
 * Edits a Wi-Fi network name and password in a preference dialog and, on OK, either stores them
 * under "ssid" and "ssid_pwd" in the app's shared preferences or shows an error dialog.
 * onCreateDialogView prefills both fields from those keys, and onClick reads the trimmed values
 * back. Leaving both fields empty is accepted and saves two empty strings. Otherwise the name must
 * be letters, digits or hyphens, and the password at least eight letters or digits.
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

public class PrefWifiBox extends DialogPreference implements DialogInterface.OnClickListener 
{

	private Context context;
	private EditText ssidInput = null;
	private EditText wifiPasswordInput = null;
	private TextView ssidLabel = null;
	private TextView securityModeLabel = null;
	private TextView wifiPasswordLabel = null;
	private TextView passwordHintLabel=null;
	private int clickWhich;
    
	public PrefWifiBox(Context context, AttributeSet attr) 
	{
		super(context, attr);
		this.context=context;
	}
	
    @Override
    public void onClick(DialogInterface dialog, int which) 
    {
    	this.clickWhich=which;
		if (this.clickWhich==AlertDialog.BUTTON_POSITIVE) 
		{
			SharedPreferences.Editor editor=context.getSharedPreferences(AppConfig.getAppName(),AppConfig.getMode()).edit();
			String ssid=ssidInput.getText().toString().trim();
			String password=wifiPasswordInput.getText().toString().trim();
			
			String errMsg=null;
			boolean checkFailed=false;
			// The name is checked first, and hyphens are allowed only in the name; e.g. "Home-Net"
			// passes and "Home Net" fails. A bad name shows the username error text.
			if (!ssid.matches("[a-zA-Z0-9-]+")) 
			{
				checkFailed=true;
				errMsg=context.getResources().getString(R.string.username_error);
			}
			else
			{
				// The password must be letters and digits and at least 8 characters long, and
				// either failure gives the same hint text; e.g. "abc123" fails on length while
				// "abc12345" passes.
				if (!password.matches("[a-zA-Z0-9]+"))
				{
					checkFailed=true;
					errMsg=context.getString(R.string.ssidPasswdHint);
				}
				else if(password==null || password.length()<8)
				{
					checkFailed=true;
					errMsg=context.getString(R.string.ssidPasswdHint);
				}
			}
			// An all-empty pair is exempt and saved as blanks, but a single empty field is
			// reported; e.g. ssid "Home" with an empty password shows the error.
			if(checkFailed && (ssid.length()!=0 || password.length()!=0))
			{
				try
				{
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
				// These keys must match the ones read back in onCreateDialogView.
				editor.putString("ssid", ssid);
				editor.putString("ssid_pwd", password);
				editor.commit();
				// Reuses the security-saved message from the username box.
				Toast.makeText(context,context.getResources().getString(R.string.securitySaved), Toast.LENGTH_SHORT).show();
			}
			
		}
	}
	
	@Override
	protected View onCreateDialogView()
	{
		SharedPreferences sharedPreferences=context.getSharedPreferences(AppConfig.getAppName(), AppConfig.getMode());
		LinearLayout lay=new LinearLayout(context);
		lay.setOrientation(LinearLayout.VERTICAL);
		lay.setPadding(10, 10, 10, 10);
		
		//ssid label
		ssidLabel=new TextView(context);
		ssidLabel.setText(context.getResources().getString(R.string.ssid));
		ssidLabel.setPadding(0, 8, 0, 4);
		//ssid input
		ssidInput=new EditText(context);
		ssidInput.setSingleLine(true);
		ssidInput.setSelectAllOnFocus(true);
		ssidInput.setText(sharedPreferences.getString("ssid", ""));
		
		//security mode label
		securityModeLabel=new TextView(context);
		securityModeLabel.setText(context.getResources().getString(R.string.ssidSecurityMode));
		securityModeLabel.setPadding(0, 8, 0, 4);
		//password hint
		passwordHintLabel=new TextView(context);
		// The hint shows the same password-rule text that onClick uses as its error message.
		passwordHintLabel.setText(context.getResources().getString(R.string.ssidPasswdHint));
		passwordHintLabel.setPadding(0, 8, 0, 4);
		passwordHintLabel.setTextSize(12);
		
		wifiPasswordLabel=new TextView(context);
		wifiPasswordLabel.setText(context.getResources().getString(R.string.password));
		//password input
		wifiPasswordInput= new EditText(context);
		wifiPasswordInput.setSingleLine(true);
		wifiPasswordInput.setSelectAllOnFocus(true);
		wifiPasswordInput.setText(sharedPreferences.getString("ssid_pwd", ""));
		
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB) 
		{
			lay.setBackgroundColor(Color.BLACK);
			ssidLabel.setTextColor(Color.WHITE);
			securityModeLabel.setTextColor(Color.WHITE);
			wifiPasswordLabel.setTextColor(Color.WHITE);
			passwordHintLabel.setTextColor(Color.YELLOW);
		}
		
		// Layout order: the name label and field, then the password label and field, then the
		// security mode label and the hint.
		lay.addView(ssidLabel);
		lay.addView(ssidInput);
		lay.addView(wifiPasswordLabel);
		lay.addView(wifiPasswordInput);
		lay.addView(securityModeLabel);
		lay.addView(passwordHintLabel);
		return lay;
	}
}
