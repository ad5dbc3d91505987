package com.norletor.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.norletor.softdatacable.SettingsPreference;
import com.valsadex.softdatacable.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The settings screen's port, FTP login and hotspot dialogs, saving to the "SoftDataCable" prefs. */
@RunWith(RobolectricTestRunner.class)
public class PrefBoxTest {
	private SettingsPreference settings;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		settings = Robolectric.buildActivity(SettingsPreference.class).setup().get();
		prefs = settings.getSharedPreferences("SoftDataCable", Context.MODE_PRIVATE);
	}

	/** Taps the key's row, fills the dialog's fields in order and presses OK. */
	@SuppressWarnings("deprecation")
	private void save(String key, String... values) {
		PreferenceScreen root = settings.getPreferenceScreen();
		ListAdapter rows = root.getRootAdapter();
		int row = 0;
		while (rows.getItem(row) != settings.findPreference(key)) {
			row++;
		}
		root.onItemClick(settings.getListView(), null, row, row);
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = (AlertDialog) ((DialogPreference) settings.findPreference(key)).getDialog();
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

	/** The error dialog the last save showed, dismissed. */
	private String error() {
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(error.isShowing());
		error.dismiss();
		return shadowOf(error).getMessage().toString();
	}

	@SuppressWarnings("deprecation")
	@Test
	public void portIsSavedInRangeAndAnEmptyFieldMeansTheDefault() {
		save("pref_defaultPort", "2121");
		assertEquals(2121, prefs.getInt("pref_defaultPort", 0));
		assertEquals("2121", settings.findPreference("pref_defaultPort").getSummary());
		assertEquals(settings.getString(R.string.portSavedTxt), ShadowToast.getTextOfLatestToast());

		for (String bad : new String[] { "1024", "8080.5" }) {
			save("pref_defaultPort", bad);
			assertEquals(settings.getString(R.string.port_save_error), error());
			assertEquals(2121, prefs.getInt("pref_defaultPort", 0));
		}
		save("pref_defaultPort", "65535");
		assertEquals(65535, prefs.getInt("pref_defaultPort", 0));
		save("pref_defaultPort", "");
		assertEquals(8888, prefs.getInt("pref_defaultPort", 0));
	}

	@Test
	public void ftpLoginTurnsSecurityOnAndBothEmptyTurnItOff() {
		save("pref_security_userpwd", " pc ", "secret1");
		assertEquals("pc", prefs.getString(PrefCustomBox.userNamePrefKey, null));
		assertEquals("secret1", prefs.getString(PrefCustomBox.passwordPrefKey, null));
		assertTrue(prefs.getBoolean(PrefCustomBox.securityOnPrefKey, false));

		save("pref_security_userpwd", "pc", "");
		assertEquals(settings.getString(R.string.password_error), error());
		save("pref_security_userpwd", "p c", "secret1");
		assertEquals(settings.getString(R.string.username_error), error());
		assertTrue(prefs.getBoolean(PrefCustomBox.securityOnPrefKey, false));

		save("pref_security_userpwd", "", "");
		assertFalse(prefs.getBoolean(PrefCustomBox.securityOnPrefKey, true));
		assertEquals("", prefs.getString(PrefCustomBox.userNamePrefKey, null));
	}

	@Test
	public void hotspotNameAndKeyAreCheckedBeforeSaving() {
		save("pref_wifiHotspot", "my-ap", "abcd1234");
		assertEquals("my-ap", prefs.getString("ssid", null));
		assertEquals("abcd1234", prefs.getString("ssid_pwd", null));

		save("pref_wifiHotspot", "my ap", "abcd1234");
		assertEquals(settings.getString(R.string.username_error), error());
		save("pref_wifiHotspot", "my-ap", "abc1234");
		assertEquals(settings.getString(R.string.ssidPasswdHint), error());
		save("pref_wifiHotspot", "my-ap", "abcd-1234");
		assertEquals(settings.getString(R.string.ssidPasswdHint), error());
		assertEquals("abcd1234", prefs.getString("ssid_pwd", null));

		// Both empty clears them; the PC tab then makes new ones.
		save("pref_wifiHotspot", "", "");
		assertEquals("", prefs.getString("ssid", null));
	}
}
