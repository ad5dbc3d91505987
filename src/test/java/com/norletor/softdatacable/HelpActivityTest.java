package com.norletor.softdatacable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.valsadex.sdc.ui.SdcMainUi;
import com.valsadex.softdatacable.R;
import com.valsadex.testing.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import vendorserver.VendorServer;

/** The help screens opened from the Profile tab's help row, their asset pages and the feedback mail. */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
	private VendorServer server;
	private ActivityController<SdcMainUi> main;

	@Before
	public void setUp() throws Exception {
		AppHost.phone("127.0.0.1", "350000000000001");
		server = AppHost.server();
	}

	@After
	public void tearDown() {
		Locale.setDefault(Locale.US);
		if (main != null) {
			main.pause().stop().destroy();
		}
		server.stop();
	}

	private HelpActivity openFromProfileTab() {
		main = AppHost.mainScreen();
		ShadowLooper.idleMainLooper();
		SdcMainUi ui = main.get();
		ui.findViewById(R.id.id_indicator_four).performClick();
		ShadowLooper.idleMainLooper();
		ViewPager pager = (ViewPager) ui.findViewById(R.id.id_viewpager);
		((android.support.v4.app.Fragment) pager.getAdapter().instantiateItem(pager, 3)).getView()
				.findViewById(R.id.profile_help).performClick();
		Intent next = shadowOf(ui).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(HelpActivity.class, next).setup().get();
	}

	/** Clicks the row and opens the screen it asked for. */
	private static <T extends Activity> T open(Activity from, int row, Class<T> screen) {
		from.findViewById(row).performClick();
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	/** The page the help screen loaded, which must be in the app's assets. */
	private static String page(HelpWebView help) throws Exception {
		String url = shadowOf((WebView) help.findViewById(R.id.helpWebView)).getLastLoadedUrl();
		InputStream in = help.getAssets().open(url.substring("file:///android_asset/".length()));
		in.close();
		return url.substring(url.lastIndexOf('/') + 1);
	}

	@Test
	public void helpRowsOpenTheirAssetPagesInTheLocaleFolder() throws Exception {
		HelpActivity help = openFromProfileTab();
		int[] rows = { R.id.helpHowtoPcLayout, R.id.helpHowtoPhoneLayout, R.id.helpAutoSyncLayout, R.id.helpHowtoShareLayout,
				R.id.helpHowToFaqLayout, R.id.helpAboutLayout };
		String[] pages = { "help_syncpc.html", "help_syncphone.html", "help_autosync.html", "help_superinvitation.html",
				"help_faq.html", "help_about.html" };
		for (int i = 0; i < rows.length; i++) {
			assertEquals(pages[i], page(open(help, rows[i], HelpWebView.class)));
		}
		// The progress bar goes half a second after the page has loaded.
		HelpWebView pc = open(help, R.id.helpHowtoPcLayout, HelpWebView.class);
		WebView web = (WebView) pc.findViewById(R.id.helpWebView);
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		assertEquals(View.VISIBLE, pc.findViewById(R.id.help_progressbar).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
		assertEquals(View.INVISIBLE, pc.findViewById(R.id.help_progressbar).getVisibility());
		// Back walks the page history first, then closes the screen.
		shadowOf(web).pushEntryToHistory("file:///android_asset/en/help_syncpc.html");
		shadowOf(web).pushEntryToHistory("file:///android_asset/en/help_faq.html");
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		pc.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(pc.isFinishing());
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		pc.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(pc.isFinishing());
		Locale.setDefault(Locale.CHINA);
		HelpWebView cn = open(help, R.id.helpHowtoPcLayout, HelpWebView.class);
		assertEquals("file:///android_asset/cn/help_syncpc.html",
				shadowOf((WebView) cn.findViewById(R.id.helpWebView)).getLastLoadedUrl());
		page(cn);

		assertEquals("help_whatsnew.html", page(open(help, R.id.helpWhatsNewLayout, HelpWebView.class)));

		// Rating in the store is remembered on return.
		help.findViewById(R.id.helpCommentLayout).performClick();
		Intent store = shadowOf(help).getNextStartedActivityForResult().intent;
		assertEquals("market://details?id=com.valsadex.softdatacable", store.getDataString());
		shadowOf(help).receiveResult(store, Activity.RESULT_CANCELED, null);
		assertTrue(help.getSharedPreferences("SoftDataCable", Context.MODE_PRIVATE).getBoolean("prefs_sdc_rated", false));
	}

	@Test
	public void feedbackMailCarriesTheCommentAndDeviceAndRejectsEmptyText() throws Exception {
		HelpActivity help = openFromProfileTab();
		HelpFeedback feedback = open(help, R.id.helpHowToReportIssueLayout, HelpFeedback.class);
		EditText text = (EditText) feedback.findViewById(R.id.feedbackTxt);

		text.setText("   ");
		feedback.onOptionsItemSelected(new RoboMenuItem(1));
		assertEquals(feedback.getString(R.string.issueEmptyError), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(feedback).getNextStartedActivity());

		text.setText("the PC sees no files");
		((CheckBox) feedback.findViewById(R.id.feedbackCheckLog)).setChecked(true);
		feedback.onOptionsItemSelected(new RoboMenuItem(1));
		Intent chooser = shadowOf(feedback).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("feedback@apps.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body, body.startsWith("the PC sees no files\n------\n"));
		assertTrue(body, body.contains("Phone model: " + android.os.Build.MODEL));
		assertTrue(body, body.contains("Version: " + feedback.getPackageName() + "_"));
		assertTrue(body, body.contains("File system:"));
		assertFalse(mail.getStringExtra(Intent.EXTRA_SUBJECT).isEmpty());
		assertEquals(feedback.getString(R.string.sendIssueEmail), ShadowToast.getTextOfLatestToast());
	}
}
