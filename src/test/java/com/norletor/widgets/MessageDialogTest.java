package com.norletor.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.valsadex.softdatacable.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's own dialogs: MessageDialog (confirmations, connect requests) and PushDialog (a web page). */
@RunWith(RobolectricTestRunner.class)
public class MessageDialogTest {

	private static class Answer implements DialogInterface.OnClickListener {
		DialogInterface dialog;
		int which;

		@Override
		public void onClick(DialogInterface dialog, int which) {
			this.dialog = dialog;
			this.which = which;
		}
	}

	@Test
	public void messageDialogShowsWhatIsSetAndAnswersWithItself() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Answer yes = new Answer();
		Answer no = new Answer();
		final View[] ticked = new View[1];
		MessageDialog dialog = new MessageDialog.MessageDialogBuilder(activity, "meid-1").setTitle("Connect?")
				.setMessage("bob wants to connect").setPositiveButton(R.string.yesTxt, yes)
				.setNegativeButton(R.string.cancelTxt, no).setCheckBox(true, R.string.okTxt)
				.setCheckBoxListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ticked[0] = v;
					}
				}).create();
		dialog.show();
		assertEquals("meid-1", dialog.getText());
		assertEquals("Connect?", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
		assertEquals("bob wants to connect", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
		CheckBox box = (CheckBox) dialog.findViewById(R.id.noAdTips);
		assertEquals(View.VISIBLE, box.getVisibility());
		box.performClick();
		assertSame(box, ticked[0]);
		dialog.findViewById(R.id.positiveButton).performClick();
		assertSame(dialog, yes.dialog);
		assertEquals(DialogInterface.BUTTON_POSITIVE, yes.which);
		dialog.findViewById(R.id.negativeButton).performClick();
		assertEquals(DialogInterface.BUTTON_NEGATIVE, no.which);

		// Only a message and one button: no title row, no second button, no divider, no box.
		MessageDialog plain = new MessageDialog.MessageDialogBuilder(activity).setMessage("done")
				.setPositiveButton(R.string.okTxt, yes).create();
		assertEquals(View.GONE, plain.findViewById(R.id.dialogTitleLayout).getVisibility());
		assertEquals(View.GONE, plain.findViewById(R.id.negativeButton).getVisibility());
		assertEquals(View.GONE, plain.findViewById(R.id.dialogBtnVerticalDivider).getVisibility());
		assertEquals(View.GONE, plain.findViewById(R.id.noAdTips).getVisibility());
	}

	@Test
	public void pushDialogShowsItsAssetPageAndClosesOnItsButton() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Answer close = new Answer();
		PushDialog dialog = new PushDialog.PushDialogBuilder(activity).setWebPath("/android_asset/en/nearby_not_found.html")
				.setNegativeButton(R.string.cancelTxt, close).create();
		dialog.show();
		activity.getAssets().open("en/nearby_not_found.html").close();
		WebView page = (WebView) dialog.findViewById(R.id.pushWebView);
		assertEquals("file:///android_asset/en/nearby_not_found.html", shadowOf(page).getLastLoadedUrl());
		assertEquals(View.GONE, dialog.findViewById(R.id.pushPositiveButton).getVisibility());
		dialog.findViewById(R.id.pushNegativeButton).performClick();
		assertSame(dialog, close.dialog);
		assertEquals(DialogInterface.BUTTON_NEGATIVE, close.which);
	}
}
