/*
 * Builds a text-input dialog: a vertical container with an optional title label above a
 * single-line field. It returns a builder from DeviceUtils.createDialogBuilder with that container
 * as its view, and callers add buttons and a title themselves.
 */
package com.norletor.filemanager.filedialog.util;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valsadex.softdatacable.R;
import com.valsadex.util.DeviceUtils;

public class DialogBuilder
{
	public static AlertDialog.Builder createInputDialog(Context context, TextView dialogTitle, EditText editText)
	{

		final LinearLayout container = new LinearLayout(context);
		container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		container.setOrientation(LinearLayout.VERTICAL);
		// Padding values are raw pixels, so the margins shrink visually on denser screens.
		container.setPadding(30, 0, 30, 10);
		EditText input = editText;
		// A null field is replaced by a new one that only the layout holds; callers that need the
		// typed text must pass their own field.
		if (input == null)
		{
			input = new EditText(context);
		}
		input.setSingleLine();
		input.setTextColor(context.getResources().getColor(R.color.appPrimaryColor));
		if (dialogTitle != null)
		{
			// The title keeps its own text and only gets the grey colour and a wrap-content size.
			dialogTitle.setTextColor(context.getResources().getColor(R.color.grey_3));
			container.addView(dialogTitle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		container.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return DeviceUtils.createDialogBuilder(context).setView(container);
	}
}
