/*
 * Lets the user set a network port in a preference dialog and stores it as an int under portKey in
 * the app's shared preferences. onCreateDialogView shows the saved port in a numeric field. On OK,
 * onClick parses the trimmed text and accepts 1025 to 65535. A blank field stores
 * AppConfig.defaultPort, and any other bad value shows an error dialog without writing.
 */
package com.norletor.softdatacable;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.preference.DialogPreference;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valsadex.softdatacable.R;

public class PrefPortBox extends DialogPreference implements DialogInterface.OnClickListener 
{
	//client defined port
	private EditText portInput = null;
	private TextView portLabel = null;
	private TextView portHintLabel = null;
	
	private Context context;
	
	private int clickWhich;
    
	/**
	 * Key under which the port is stored as an int; it is read with getInt, so it must be written
	 * with putInt.
	 */
	public static String portKey="pref_defaultPort";
	
    public PrefPortBox(Context context, AttributeSet attr) {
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
			String portStr=portInput.getText().toString().trim();
			
			// Stays 0 when parsing fails, e.g. for "" or a number too large for int, so such input
			// counts as out of range below.
			int portInt=0;
			try
			{
				portInt=Integer.parseInt(portStr);
			}
			catch(Exception e){}
			
			String errMsg=null;
			boolean checkFailed=false;
			// The accepted range is 1025 to 65535; e.g. "80" and "70000" both fail, while "8080"
			// passes.
			if (portInt<=1024 || portInt>65535) 
			{
				checkFailed=true;
				errMsg=context.getResources().getString(R.string.port_save_error);
			}
			
			// A blank field fails the range check but is exempt here, so it falls through to be
			// saved as the default port instead of being reported.
			if(checkFailed && portStr.length()!=0)
			{
				try 
				{
					AlertDialog.Builder errBuilder=new AlertDialog.Builder(context);
					errBuilder.setTitle(context.getResources().getString(R.string.portErrTitle));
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
				// Blank input stores AppConfig.defaultPort; otherwise the validated number is
				// stored.
				editor.putInt(PrefPortBox.portKey, portStr.length()==0 ? AppConfig.defaultPort : portInt);
				editor.commit();
				Toast.makeText(context, context.getResources().getString(R.string.portSavedTxt), Toast.LENGTH_SHORT).show();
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
		
		portLabel=new TextView(context);
		portLabel.setText(context.getResources().getString(R.string.newPortTxt));
		portLabel.setPadding(0, 8, 0, 4);
		
		portInput=new EditText(context);
		portInput.setSingleLine(true);
		// Numeric keyboard with the decimal flag; a typed "8080.5" makes parseInt throw, which
		// leaves 0 and shows the error.
		portInput.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
		portInput.setSelectAllOnFocus(true);
		// 8888 is shown when no port has been stored yet, while a blank save in onClick stores
		// AppConfig.defaultPort.
		String portTxt=Integer.toString(sharedPreferences.getInt(PrefPortBox.portKey, 8888));
		portInput.setText(portTxt);
		
		portHintLabel=new TextView(context);
		// The hint reuses the range error text, so the limits are visible before saving.
		portHintLabel.setText(context.getResources().getString(R.string.port_save_error));
		portHintLabel.setPadding(0,8,0,4);
		portHintLabel.setTextSize(12);
		
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB) 
		{
			lay.setBackgroundColor(Color.BLACK);
			portLabel.setTextColor(Color.WHITE);
			portHintLabel.setTextColor(Color.YELLOW);
		}
		
		lay.addView(portLabel);
		lay.addView(portInput);
		lay.addView(portHintLabel);
		return lay;
	}
}
