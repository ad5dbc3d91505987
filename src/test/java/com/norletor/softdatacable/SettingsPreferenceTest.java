package com.norletor.softdatacable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.valsadex.sdc.ui.SdcMainUi;
import com.valsadex.softdatacable.R;
import com.valsadex.testing.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import vendorserver.VendorServer;

/** The settings screen, opened from the Profile tab's settings row, and its nickname dialog. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPreferenceTest {
	private VendorServer server;
	private ActivityController<SdcMainUi> main;

	@Before
	public void setUp() throws Exception {
		AppHost.phone("127.0.0.1", "350000000000001");
		server = AppHost.server();
	}

	@After
	public void tearDown() {
		if (main != null) {
			main.pause().stop().destroy();
		}
		server.stop();
	}

	private SettingsPreference openFromProfileTab() {
		main = AppHost.mainScreen();
		ShadowLooper.idleMainLooper();
		SdcMainUi ui = main.get();
		ui.findViewById(R.id.id_indicator_four).performClick();
		ShadowLooper.idleMainLooper();
		ViewPager pager = (ViewPager) ui.findViewById(R.id.id_viewpager);
		((android.support.v4.app.Fragment) pager.getAdapter().instantiateItem(pager, 3)).getView()
				.findViewById(R.id.profile_settings).performClick();
		Intent next = shadowOf(ui).getNextStartedActivity();
		assertEquals(SettingsPreference.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(SettingsPreference.class, next).setup().get();
	}

	/** Taps the row of the preference with this key, as the list does. */
	@SuppressWarnings("deprecation")
	static void tap(android.preference.PreferenceActivity screen, String key) {
		PreferenceScreen root = screen.getPreferenceScreen();
		ListAdapter rows = root.getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			if (rows.getItem(i) == screen.findPreference(key)) {
				root.onItemClick(screen.getListView(), null, i, i);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no row " + key);
	}

	/** Opens the key's dialog, fills its fields in order and presses OK. */
	@SuppressWarnings("deprecation")
	static void save(android.preference.PreferenceActivity screen, String key, String... values) {
		tap(screen, key);
		AlertDialog dialog = (AlertDialog) ((DialogPreference) screen.findPreference(key)).getDialog();
		List<EditText> edits = new ArrayList<EditText>();
		collect(dialog.getWindow().getDecorView(), edits);
		for (int i = 0; i < values.length; i++) {
			edits.get(i).setText(values[i]);
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static void collect(View v, List<EditText> out) {
		if (v instanceof EditText) {
			out.add((EditText) v);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Test
	public void profileRowOpensSettingsWhoseSummariesAndLinksFollowThePrefs() {
		SettingsPreference settings = openFromProfileTab();
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("SoftDataCable", Context.MODE_PRIVATE);
		assertEquals("8888", settings.findPreference("pref_defaultPort").getSummary());
		String[] modes = settings.getResources().getStringArray(R.array.pref_sortMode_name);
		assertEquals(modes[0], settings.findPreference("prefs_sort_mode").getSummary());

		prefs.edit().putString("prefs_sort_mode", "5").commit();
		assertEquals(modes[5], settings.findPreference("prefs_sort_mode").getSummary());
		prefs.edit().putInt("pref_defaultPort", 2121).commit();
		assertEquals("2121", settings.findPreference("pref_defaultPort").getSummary());
		ListPreference storage = (ListPreference) settings.findPreference("prefs_choose_storage");
		assertTrue(storage.getEntries().length > 0);
		prefs.edit().putString("prefs_choose_storage", String.valueOf(storage.getEntryValues()[0])).commit();
		assertTrue(storage.getSummary().toString().endsWith("(" + storage.getEntryValues()[0] + ")"));

		// The root-access box switches the server's root through AppConfig.
		tap(settings, "pref_enableRootAccess");
		assertTrue(((CheckBoxPreference) settings.findPreference("pref_enableRootAccess")).isChecked());
		assertTrue(prefs.getBoolean("pref_enableRootAccess", false));
		assertTrue(AppConfig.isRootAccess());
		tap(settings, "pref_enableRootAccess");
		assertFalse(AppConfig.isRootAccess());

		tap(settings, "pref_about");
		Intent about = shadowOf(settings).getNextStartedActivity();
		assertEquals(HelpWebView.class.getName(), about.getComponent().getClassName());
		assertEquals(settings.getString(R.string.help_about), about.getStringExtra("extra_title"));
		tap(settings, "pref_share");
		Intent share = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		assertEquals(settings.getString(R.string.shareContent),
				((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void nicknameDialogSavesLettersDigitsAndSpacesOnly() {
		SettingsPreference settings = Robolectric.buildActivity(SettingsPreference.class).setup().get();
		SharedPreferences prefs = settings.getSharedPreferences("SoftDataCable", Context.MODE_PRIVATE);
		save(settings, "pref_nickname", "  Joe 2 ");
		assertEquals("Joe 2", prefs.getString("directpush_username", null));
		assertEquals(settings.getString(R.string.nickSavedTxt), ShadowToast.getTextOfLatestToast());

		for (String bad : new String[] { "", "joe_2" }) {
			save(settings, "pref_nickname", bad);
			assertEquals("Joe 2", prefs.getString("directpush_username", null));
			AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(settings.getString(R.string.nickErrorTitle), shadowOf(error).getTitle().toString());
			error.dismiss();
		}
	}
}
