/*
 * Shows a search prompt whose title names the content being searched, and on OK hands the typed
 * filter and two checkbox flags to a registered SearchListener. The constructor builds the title
 * and wires both buttons. The listener is read only when OK is clicked, so setListener may be
 * called after construction as long as it comes before the tap.
 */
package com.norletor.filemanager.filedialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valsadex.softdatacable.R;

public class SearchDialog extends Dialog implements DialogInterface {

	RelativeLayout contentLayout;
	private SearchListener listener = null;

	@SuppressLint("InflateParams")
	public SearchDialog(final Context context, int location) {

		super(context, R.style.AppDialogProgressStyle);
		String title = "";

		// location selects which kind of content the title names
		switch (location) {
		case 0:
			title = context.getString(R.string.search) + " "
					+ context.getString(R.string.ReceivedFilesTxt);
			break;
		case 1:
			title = context.getString(R.string.search) + " "
					+ context.getString(R.string.FilesTxt);
			break;
		case 2:
			title = context.getString(R.string.search) + " "
					+ context.getString(R.string.AppsTxt);
			break;
		case 3:
			title = context.getString(R.string.search) + " "
					+ context.getString(R.string.menuAudio);
			break;
		case 4:
			title = context.getString(R.string.search) + " "
					+ context.getString(R.string.main_picturesTxt);
			break;
		case 5:
			title = context.getString(R.string.search) + " "
					+ context.getString(R.string.main_videosTxt);
			break;
		}

		setTitle(title);

		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated with no parent, hence the lint suppression; setContentView below attaches it to
		// the dialog.
		contentLayout = (RelativeLayout) inflater.inflate(
				R.layout.searchinput, null);

		((TextView) contentLayout.findViewById(R.id.searchok))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The dialog closes before the listener runs, so with no listener set, OK
						// behaves like cancel.
						SearchDialog.this.dismiss();
						if (listener != null) {
							boolean isCase = ((CheckBox) contentLayout
									.findViewById(R.id.searchcase)).isChecked();
							boolean isAll = ((CheckBox) contentLayout
									.findViewById(R.id.searchall)).isChecked();
							// The text is trimmed, so input of only spaces reaches onSearch as an
							// empty string.
							String filter = ((EditText) contentLayout
									.findViewById(R.id.searchedit)).getText()
									.toString().trim();
							// Argument order is filter, then the searchall flag, then the
							// searchcase flag, matching the interface.
							listener.onSearch(filter, isAll, isCase);
						}
					}
				});

		((TextView) contentLayout.findViewById(R.id.searchcancel))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						SearchDialog.this.dismiss();
					}
				});

		setContentView(contentLayout);
	}

	public void setListener(SearchListener listener) {
		this.listener = listener;
	}

	public interface SearchListener {
		public void onSearch(String filter, boolean all, boolean casesensitive);
	}

}
