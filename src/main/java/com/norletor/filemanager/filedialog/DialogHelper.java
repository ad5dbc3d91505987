package com.norletor.filemanager.filedialog;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A ProgressDialog built and shown by static factories. The callers' ProgressDialogHelper is this
 * class; the factories stand under the names the callers use.
 */
public class DialogHelper extends ProgressDialog {

	public DialogHelper(Context context) {
		super(context);
	}

	public static DialogHelper show(Context context, CharSequence title, CharSequence message,
			boolean indeterminate, boolean cancelable) {
		DialogHelper dialog = new DialogHelper(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(indeterminate);
		dialog.setCancelable(cancelable);
		dialog.show();
		return dialog;
	}

	public static DialogHelper showLoading(Context context, CharSequence title, CharSequence message,
			boolean indeterminate) {
		return show(context, title, message, indeterminate, false);
	}

	public static DialogHelper showProgressDialog(Context context, CharSequence title,
			CharSequence message, boolean indeterminate) {
		return showLoading(context, title, message, indeterminate);
	}

	public static DialogHelper showLoadingDialog(Context context, CharSequence title,
			CharSequence message, boolean indeterminate, boolean cancelable) {
		return show(context, title, message, indeterminate, cancelable);
	}
}
