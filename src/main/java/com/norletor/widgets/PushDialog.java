/*
 * Builds a dialog with up to two buttons and an optional local HTML page. The builder stores
 * button labels, listeners and a file path, and create() inflates the push layout, wires the
 * buttons and loads the page into the layout's WebView. A button without a label is hidden along
 * with the divider between the buttons. Clicks go to the stored DialogInterface listeners with the
 * dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE.
 */
package com.norletor.widgets;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valsadex.softdatacable.R;

/**
 * 自定义dialog
 * 
 */
public class PushDialog extends Dialog {

	public PushDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class PushDialogBuilder {
		private Context context;
		private String positiveText;
		private String negativeText;
		private OnClickListener positiveListener, negativeListener;
		/**
		 * Read only when no web path is set.
		 */
		private View contentView;

		private String webPath;

		public PushDialogBuilder(Context context) {
			this.context = context;
		}

		public PushDialogBuilder setNegativeButton(int negativeButtonText, OnClickListener listener) {
			// The cast to String holds only for unstyled string resources.
			this.negativeText = (String) context.getText(negativeButtonText);
			this.negativeListener = listener;
			return this;
		}

		public PushDialogBuilder setPositiveButton(int positiveButtonText, OnClickListener listener) {
			this.positiveText = (String) context.getText(positiveButtonText);
			this.positiveListener = listener;
			return this;
		}

		public PushDialogBuilder setWebPath(String path) {
			this.webPath = path;
			return this;
		}

		@SuppressLint("InflateParams")
		public PushDialog create() {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The click handlers capture this final reference, so clicks report the same dialog
			// that create() returns.
			final PushDialog dialog = new PushDialog(context, R.style.Dialog);
			View layout = inflater.inflate(R.layout.softpushdialog, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			if (positiveText != null) {
				((TextView) layout.findViewById(R.id.pushPositiveButton)).setText(positiveText);
				if (positiveListener != null) {
					layout.findViewById(R.id.pushPositiveButton).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
						}
					});
				}
			} else {
				layout.findViewById(R.id.pushPositiveButton).setVisibility(View.GONE);
				// A missing button on either side hides the divider between the buttons.
				layout.findViewById(R.id.dialogBtnVerticalDivider).setVisibility(View.GONE);
			}
			if (negativeText != null) {
				((TextView) layout.findViewById(R.id.pushNegativeButton)).setText(negativeText);
				if (negativeListener != null) {
					layout.findViewById(R.id.pushNegativeButton).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
						}
					});
				}
			} else {
				layout.findViewById(R.id.pushNegativeButton).setVisibility(View.GONE);
				layout.findViewById(R.id.dialogBtnVerticalDivider).setVisibility(View.GONE);
			}
			if (webPath != null) {
				WebView webView = (WebView) layout.findViewById(R.id.pushWebView);
				// The transparent background lets the dialog's own background show behind the
				// page.
				webView.setBackgroundColor(Color.TRANSPARENT);
				webView.setWebViewClient(new WebViewClient() {

					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						view.loadUrl(url);
						return true;
					}
				});
				webView.loadUrl("file://" + webPath);
				webView.invalidate();
			} else if (contentView != null) {
				((LinearLayout) layout.findViewById(R.id.pushcontent)).removeAllViews();
				((LinearLayout) layout.findViewById(R.id.pushcontent)).addView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			dialog.setContentView(layout);
			return dialog;
		}
	}
}
