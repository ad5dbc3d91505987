/*
 * Shows the app's settings screen from an XML preference resource, backed by a SharedPreferences
 * file named after the app, and keeps the summaries for the port, sort mode and storage choice in
 * step with the stored values. onCreate fills the storage list from the device's external storage
 * directories and preselects the saved one. The change listener is live only between onResume and
 * onPause; it refreshes summaries and copies the root-access flag into AppConfig. Clicks on the
 * about, library, privacy and share entries open a help web view or a share chooser, and
 * setContentView wraps every content layout under a toolbar.
 */
package com.norletor.softdatacable;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.valsadex.softdatacable.R;
import com.valsadex.util.SdcUtils;
import com.norletor.filemanager.filedialog.util.FileUtils;

import java.io.File;
import java.util.ArrayList;

public class SettingsPreference extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
		Preference.OnPreferenceClickListener {
	private SharedPreferences preferences;
	public static String securityPasswordKey = "pref_security_userpwd";
	public static String shareKey = "pref_share";
	public static String aboutKey = "pref_about";
	public static String notificationIconKey = "pref_notificationIcon";
	public static String keepAwakeKey = "pref_keepPhoneAwake";
	public static String autoDeleteKey = "pref_autoDeleteFile";
	private Toolbar toolbar;

	/**
	 * Sends a plain-text ACTION_SEND intent through a chooser, so the user picks the target app;
	 * the subject and body come from string resources.
	 */
	private void shareApp() {
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		String sharingSub = getString(R.string.shareSubject);
		String sharingBody = getString(R.string.shareContent);
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, sharingSub);
		sharingIntent.putExtra(Intent.EXTRA_TEXT, sharingBody);
		startActivity(Intent.createChooser(sharingIntent, getString(R.string.shareTitle)));
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// toolbar is assigned only by the setContentView override below, so it is null unless that
		// override ran during super.onCreate.
		if (toolbar != null) {
			toolbar.setTitle(R.string.btn_settings_txt);
			toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
		}
		PreferenceManager prefMgr = getPreferenceManager();
		// The name and mode must be set before getSharedPreferences is called, so that this screen
		// reads and writes the same file that AppConfig.getAppName names.
		prefMgr.setSharedPreferencesName(AppConfig.getAppName());
		prefMgr.setSharedPreferencesMode(AppConfig.getMode());
		preferences = prefMgr.getSharedPreferences();
		addPreferencesFromResource(R.layout.settingspreference);
		Preference portPref = findPreference("pref_defaultPort");
		portPref.setSummary(preferences.getInt("pref_defaultPort", 8888) + "");
		ListPreference sortModePref = (ListPreference) findPreference("prefs_sort_mode");

		// 读取失败时使用默认排序方式
		int index = 0;
		try {
			index = Integer.parseInt(preferences.getString("prefs_sort_mode", "0"));
		} catch (Exception e) {

		}

		// Sort-mode values are stored as strings of digits, and the number indexes the display
		// names; for example, a stored "2" shows the third entry of pref_sortMode_name.
		if (index <= 5) {
			String[] valueArray = getResources().getStringArray(R.array.pref_sortMode_name);
			sortModePref.setSummary(valueArray[index]);
		}
		Preference sharePreference = findPreference(shareKey);
		sharePreference.setOnPreferenceClickListener(this);
		Preference libraryPref = findPreference("pref_library");
		libraryPref.setOnPreferenceClickListener(this);
		Preference privacyPolicy = findPreference("pref_pp");
		privacyPolicy.setOnPreferenceClickListener(this);
		Preference aboutPref = findPreference(aboutKey);
		aboutPref.setOnPreferenceClickListener(this);
		// 存储位置选择设置

		String deafultPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		// The saved storage path, or the primary external storage path when none is stored; this
		// string also becomes the summary text below.
		String storageSummary = preferences.getString("prefs_choose_storage", deafultPath);
		ArrayList<String> listPath = SdcUtils.getExternalStorageDirs(SettingsPreference.this);
		ListPreference storageListPref = (ListPreference) findPreference("prefs_choose_storage");
		ArrayList<String> entries = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();
		// Each directory becomes one entry label showing free/total space and one value holding
		// its path; the two lists stay index-aligned because every branch adds to both or to
		// neither.
		for (int pathIndex = 0; pathIndex < listPath.size(); pathIndex++) {
			File sdCard = new File(listPath.get(pathIndex));
			try {
				// Comparing canonical paths lets a symlinked or differently spelled form of the
				// primary storage still be labeled as device storage.
				if (sdCard.getCanonicalPath().equals(Environment.getExternalStorageDirectory().getCanonicalPath())) {
					entries.add(getResources().getString(R.string.deviceStorageTxt) + "\n(" + FileUtils.formatSize(sdCard.getFreeSpace()) + "/"
							+ FileUtils.formatSize(sdCard.getTotalSpace()) + ")");
					values.add(listPath.get(pathIndex));
				} else if (listPath.size() > 2) {
					if (listPath.get(pathIndex).contains("/Android/data/com.valsadex.softdatacable")) {
						entries.add(getResources().getString(R.string.externalSdWriteTxt) + "\n(" + FileUtils.formatSize(sdCard.getFreeSpace())
								+ "/" + FileUtils.formatSize(sdCard.getTotalSpace()) + ")");
						values.add(listPath.get(pathIndex));
					} else {
						continue;
					}
				} else {
					entries.add(getResources().getString(R.string.externalSdWriteTxt) + "\n(" + FileUtils.formatSize(sdCard.getFreeSpace()) + "/"
							+ FileUtils.formatSize(sdCard.getTotalSpace()) + ")");
					values.add(listPath.get(pathIndex));
				}
			} catch (Exception ex) {
				continue;
			}
		}

		String[] entriesStr = new String[entries.size()];
		String[] valuesStr = new String[values.size()];
		entries.toArray(entriesStr);
		values.toArray(valuesStr);
		storageListPref.setEntries(entriesStr);
		storageListPref.setEntryValues(valuesStr);
		int chooseIndex = -1;
		// Finds the saved path among the offered values; if it is not among them, no value is
		// preselected, but the summary below still shows the saved path.
		for (int itemIndex = 0; itemIndex < values.size(); itemIndex++) {
			if (storageSummary.equals(values.get(itemIndex))) {
				chooseIndex = itemIndex;
				break;
			}
		}

		// 设置默认选项
		if (chooseIndex > -1) {
			storageListPref.setValueIndex(chooseIndex);
		}
		storageListPref.setSummary(getResources().getString(R.string.chooseStorageSumTxt) + "\n(" + storageSummary + ")");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the registration in onResume, so summaries are only updated while the screen
		// is in the foreground.
		preferences.unregisterOnSharedPreferenceChangeListener(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onPreferenceClick(Preference pref) {
		try {
			// The about and share entries return true; the library and privacy entries open the
			// same HelpWebView with a different extra_title and then fall through to return false,
			// as does any exception.
			if (pref.getKey().equals(aboutKey)) {
				Intent i = new Intent();
				i.setClass(this, HelpWebView.class);
				i.putExtra("extra_title", getResources().getString(R.string.help_about));
				startActivity(i);
				return true;
			} else if (pref.getKey().equals(shareKey)) {
				shareApp();
				return true;
			} else if (pref.getKey().equals("pref_library")) {
				Intent intent = new Intent();
				intent.setClass(this, HelpWebView.class);
				intent.putExtra("extra_title", getResources().getString(R.string.pref_libraryTitle));
				startActivity(intent);

			} else if (pref.getKey().equals("pref_pp")) {
				Intent intent = new Intent();
				intent.setClass(this, HelpWebView.class);
				intent.putExtra("extra_title", getResources().getString(R.string.pref_ppTitle));
				startActivity(intent);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		preferences.registerOnSharedPreferenceChangeListener(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Each branch redoes for one key what onCreate did at startup, so a changed value is
		// reflected without reopening the screen.
		if (key.equals("prefs_sort_mode")) {
			ListPreference sortModePref = (ListPreference) findPreference("prefs_sort_mode");
			int index = 0;
			try {
				index = Integer.parseInt(sharedPreferences.getString("prefs_sort_mode", "0"));
			} catch (Exception e) {

			}
			if (index <= 5) {
				String[] valueArray = getResources().getStringArray(R.array.pref_sortMode_name);
				sortModePref.setSummary(valueArray[index]);
			}
		} else if (key.equals("pref_defaultPort")) {
			Preference portPref = findPreference("pref_defaultPort");
			portPref.setSummary(sharedPreferences.getInt("pref_defaultPort", 8888) + "");
		} else if (key.equals("prefs_choose_storage")) {
			String path = Environment.getExternalStorageDirectory().getAbsolutePath();
			// Only the summary is refreshed here; the entries built in onCreate stay as they were.
			String storageSummary = sharedPreferences.getString(key, path);
			ListPreference storageListPref = (ListPreference) findPreference("prefs_choose_storage");
			storageListPref.setSummary(getResources().getString(R.string.chooseStorageSumTxt) + "\n(" + storageSummary + ")");
		} else if (key.equals("pref_enableRootAccess")) {
			// 设置应用根目录取或不取ROOT权限
			AppConfig.setRootAccess(sharedPreferences.getBoolean(key, false));
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void setContentView(int layoutResID) {
		// Inflated against a throwaway LinearLayout with attachToRoot false, so the root's layout
		// params resolve without adding it anywhere; the real parent is the window set at the end.
		ViewGroup contentView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.sdc_settings_activity, new LinearLayout(this), false);
		toolbar = (Toolbar) contentView.findViewById(R.id.settings_actionbar);
		toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(getResources().getColor(R.color.appPrimaryColorDark));
		}

		ViewGroup contentWrapper = (ViewGroup) contentView.findViewById(R.id.settings_content_wrapper);
		// The requested layout goes inside the wrapper, below the toolbar, so every layout the
		// base class sets gets the same frame.
		LayoutInflater.from(this).inflate(layoutResID, contentWrapper, true);
		getWindow().setContentView(contentView);
	}
}
