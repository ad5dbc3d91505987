/*
 * Builds a styled message dialog from a dialog layout. The builder collects a title, button labels
 * and listeners, a message and check box settings, and create() shows or hides each part of a
 * freshly inflated layout to match. Parts left unset are hidden, except the message area, which
 * keeps the layout's own content when neither a message nor a custom view is given. Button clicks
 * are forwarded to the stored DialogInterface listeners together with the dialog and the matching
 * button constant. Text given to the builder travels into the dialog and is read back through
 * getText().
 */
package com.norletor.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valsadex.softdatacable.R;
import com.valsadex.util.ListTagHandler;

/**
 * 自定义dialog
 * 
 */
public class MessageDialog extends Dialog {

	/**
	 * Value carried by the dialog for its caller; nothing in create() displays it.
	 */
	private String text = null;

	public MessageDialog(Context context, int theme, String text) {
		super(context, theme);
		this.text = text;
	}

	/**
	 * Setters only store values and nothing touches a view until create(), so every setter must be
	 * called first; each create() inflates a new layout and returns a new dialog.
	 */
	public static class MessageDialogBuilder {
		private Context context;
		private String positiveText;
		private String negativeText;
		private String message;
		/**
		 * Defaults to false, so a message is set as plain text unless this is true.
		 */
		private boolean html = false;
		private String title;
		private String text = null;

		/**
		 * -1 means no resource was given; the value is read only when checkBoxChecked is true.
		 */
		private int checkBoxTextRes = -1;
		private boolean checkBoxChecked = false;
		private OnClickListener positiveListener, negativeListener, imageListener;
		private View.OnClickListener checkBoxListener;
		private View customView;
		/**
		 * -1 marks that no second message is shown.
		 */
		private int secondMessageRes = -1;
		/**
		 * -1 marks that no image is shown.
		 */
		private int imageRes = -1;

		public MessageDialogBuilder(Context context) {
			this.context = context;
		}
		
		public MessageDialogBuilder(Context context, String text) {
			this.context = context;
			this.text = text;
		}

		/**
		 * The label is looked up once, when this is called. The cast to String holds only for
		 * unstyled resources, since getText returns a styled CharSequence for styled ones.
		 */
		public MessageDialogBuilder setPositiveButton(int positiveButtonText, OnClickListener listener) {
			this.positiveText = (String) context.getText(positiveButtonText);
			this.positiveListener = listener;
			return this;
		}

		public MessageDialogBuilder setCheckBoxListener(View.OnClickListener listener) {
			this.checkBoxListener = listener;
			return this;
		}

		public MessageDialogBuilder setMessage(String message) {
			this.message = message;
			return this;
		}

		/**
		 * The checked flag decides whether the check box is shown at all; create() does not apply
		 * it to the box's checked state.
		 */
		public MessageDialogBuilder setCheckBox(boolean checked, int checkBoxText) {
			this.checkBoxChecked = checked;
			this.checkBoxTextRes = checkBoxText;
			return this;
		}

		public MessageDialog create() {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The click handlers below capture this final reference, so every click reports the
			// same dialog that create() returns.
			final MessageDialog dialog = new MessageDialog(context, R.style.Dialog, text);
			View layout = inflater.inflate(R.layout.dialog, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// TextUtils.isEmpty treats null and "" alike, so either one hides both the title bar
			// and its divider.
			if (TextUtils.isEmpty(title)) {
				layout.findViewById(R.id.dialogTitleLayout).setVisibility(View.GONE);
				layout.findViewById(R.id.dialogTitleDivider).setVisibility(View.GONE);
			} else {

				layout.findViewById(R.id.dialogTitleLayout).setVisibility(View.VISIBLE);
				layout.findViewById(R.id.dialogTitleDivider).setVisibility(View.VISIBLE);
				((TextView) layout.findViewById(R.id.title)).setText(title);
			}
			if (positiveText != null) {
				((TextView) layout.findViewById(R.id.positiveButton)).setText(positiveText);
				// A labelled button with no listener is still shown, but clicking it does nothing,
				// not even dismissing the dialog.
				if (positiveListener != null) {
					layout.findViewById(R.id.positiveButton).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
						}
					});
				}
			} else {
				// The single vertical divider is hidden whenever either button is missing, so a
				// lone remaining button has no divider beside it.
				layout.findViewById(R.id.positiveButton).setVisibility(View.GONE);
				layout.findViewById(R.id.dialogBtnVerticalDivider).setVisibility(View.GONE);
			}
			if (negativeText != null) {
				((TextView) layout.findViewById(R.id.negativeButton)).setText(negativeText);
				if (negativeListener != null) {
					layout.findViewById(R.id.negativeButton).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
						}
					});
				}
			} else {
				layout.findViewById(R.id.negativeButton).setVisibility(View.GONE);
				layout.findViewById(R.id.dialogBtnVerticalDivider).setVisibility(View.GONE);
			}
			// A message takes precedence over a custom view; the custom view replaces the content
			// area's children only when no message was set.
			if (message != null) {
				// Html.fromHtml hands any tag it does not handle itself to the ListTagHandler.
				if (html) {
					((TextView) layout.findViewById(R.id.message)).setText(Html.fromHtml(message, null, new ListTagHandler()));
				} else {
					((TextView) layout.findViewById(R.id.message)).setText(message);
				}
			} else if (customView != null) {
				((LinearLayout) layout.findViewById(R.id.content)).removeAllViews();
				((LinearLayout) layout.findViewById(R.id.content)).addView(customView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			if (secondMessageRes != -1) {
				TextView secondMessage = (TextView) layout.findViewById(R.id.secondMessage);
				secondMessage.setText(secondMessageRes);
				secondMessage.setVisibility(View.VISIBLE);
			} else {
				layout.findViewById(R.id.secondMessage).setVisibility(View.GONE);
			}

			if (checkBoxChecked) {
				CheckBox checkBox = ((CheckBox) layout.findViewById(R.id.noAdTips));
				checkBox.setText(checkBoxTextRes);
				checkBox.setVisibility(View.VISIBLE);
				if (checkBoxListener != null) {
					// This listener receives the clicked check box view, not the dialog or a
					// button constant.
					layout.findViewById(R.id.noAdTips).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							checkBoxListener.onClick(v);
						}
					});
				}
			} else {
				layout.findViewById(R.id.noAdTips).setVisibility(View.GONE);
			}

			if (imageRes != -1) {
				ImageView dialogImg = (ImageView) layout.findViewById(R.id.dialogImg);
				dialogImg.setImageResource(imageRes);
				dialogImg.setVisibility(View.VISIBLE);
				if (imageListener != null) {
					layout.findViewById(R.id.dialogImg).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// Image clicks report BUTTON_POSITIVE, so a listener shared with the
							// positive button cannot tell the two apart.
							imageListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
						}
					});
				}
			} else {
				ImageView dialogImg = (ImageView) layout.findViewById(R.id.dialogImg);
				// Clearing the resource drops any image the layout set before the view is hidden.
				dialogImg.setImageResource(0);
				dialogImg.setVisibility(View.GONE);
			}

			// The layout was already added with addContentView; this call makes it the only
			// content view.
			dialog.setContentView(layout);
			return dialog;
		}

		public MessageDialogBuilder setNegativeButton(int negativeButtonText, OnClickListener listener) {
			this.negativeText = (String) context.getText(negativeButtonText);
			this.negativeListener = listener;
			return this;
		}

		public MessageDialogBuilder setTitle(String titleText) {
			this.title = titleText;
			return this;
		}
	}

	/**
	 * Returns the text given to the builder, or null when the one-argument builder constructor was
	 * used.
	 */
	public String getText() {
		return text;
	}
}
