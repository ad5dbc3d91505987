/*
 * Builds a dialog builder whose view is a vertical column holding an optional label above a
 * single-line text field, at least three fifths of the screen wide. Callers pass in the views, so
 * they keep references to read the field later. The caller is responsible for showing the returned
 * builder.
 */
package com.norletor.filemanager.filedialog.util;

import android.app.AlertDialog.Builder;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.valsadex.softdatacable.R;
import com.valsadex.util.SdcUtils;

public class InputDialogs {
	
	static public Builder buildInputDialog(final Context context, TextView tv, EditText et_input){
		Builder inputDialog;
		LinearLayout layout = new LinearLayout(context);
		LayoutParams params;
		
		layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(30, 0, 30, 10);
		
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		// On a 1080-pixel-wide display this is 648; the padding above is in raw pixels, not dp.
		int width = (metrics.widthPixels * 3) / 5;	
		
		layout.setMinimumWidth(width);
		
		if(et_input == null)
			et_input = new EditText(context);
		et_input.setSingleLine();
		et_input.setTextColor(context.getResources().getColor(R.color.appPrimaryColor));
		// With no label, only the input field is added.
		if(tv != null){
			tv.setTextColor(context.getResources().getColor(R.color.grey_3));
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layout.addView(tv, params);
		}
		params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layout.addView(et_input, params);						
		
		inputDialog = SdcUtils.createDialogBuilder(context)
							.setView(layout);
		return inputDialog;
	}
}
