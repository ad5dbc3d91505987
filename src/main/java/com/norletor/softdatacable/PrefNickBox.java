/*
 * Lets the user edit a nickname in a preference dialog and, on OK, saves it under
 * "directpush_username" in the app's shared preferences if it passes the check, otherwise shows an
 * error dialog. onCreateDialogView prefills the field from that key, and onClick reads the trimmed
 * text back. Unlike the username and Wi-Fi boxes, an empty value is never saved here.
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

public class PrefNickBox extends DialogPreference implements DialogInterface.OnClickListener 
{
	//client device nick name input
	private EditText nickInput;
	private TextView nickLabel;
	private TextView nickHintLabel;
	
	private Context context;
	private int clickWhich;
    
    public PrefNickBox(Context context, AttributeSet attr) 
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
			String nick=nickInput.getText().toString().trim();
			
			String errMsg=null;
			boolean checkFailed=false;
			// Trimmed text is not null, so this reduces to a length test: a non-empty nick goes on
			// to the pattern check, and an empty one fails directly.
			if (nick != null && (nick == null || nick.length()>0)) 
			{
				// Letters, digits and spaces are allowed; e.g. "My Phone 2" passes and "phone-2"
				// fails. Leading and trailing spaces were already removed by trim.
				if(!nick.matches("[a-zA-Z0-9 ]+"))
				{
					checkFailed=true;
					errMsg=context.getResources().getString(R.string.username_error);
				}
			}
			else
			{
				checkFailed=true;
				errMsg=context.getResources().getString(R.string.username_error);
			}

			// On failure nothing is written, so the old nickname stays; the message reuses the
			// username error text.
			if(checkFailed)
			{
				try 
				{
					AlertDialog.Builder errBuilder=new AlertDialog.Builder(context);
					errBuilder.setTitle(context.getResources().getString(R.string.nickErrorTitle));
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
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
			else
			{
				// This is the same key onCreateDialogView reads, so the two must change together.
				editor.putString("directpush_username", nick);
				editor.commit();
				Toast.makeText(context, context.getResources().getString(R.string.nickSavedTxt), Toast.LENGTH_SHORT).show();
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
		
		//nick name label
		nickLabel=new TextView(context);
		nickLabel.setText(context.getResources().getString(R.string.newNickName));
		nickLabel.setPadding(0, 8, 0, 4);
		
		nickInput=new EditText(context);
		nickInput.setSingleLine(true);
		nickInput.setSelectAllOnFocus(true);
		// Shows an empty field if no nickname has been saved yet.
		nickInput.setText(sharedPreferences.getString("directpush_username", ""));		
		//hint label
		nickHintLabel=new TextView(context);
		nickHintLabel.setText(context.getResources().getString(R.string.nickNameHint));
		nickHintLabel.setPadding(0,8,0,4);
		nickHintLabel.setTextSize(12);
		
		// Below Honeycomb the layout gets a black background with a white label and a yellow hint.
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB) 
		{
			lay.setBackgroundColor(Color.BLACK);
			nickLabel.setTextColor(Color.WHITE);
			nickHintLabel.setTextColor(Color.YELLOW);
		}
		
		lay.addView(nickLabel);
		lay.addView(nickInput);
		lay.addView(nickHintLabel);
		
		return lay;
	}
}
