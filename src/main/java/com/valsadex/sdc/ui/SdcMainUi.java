/*
 * Hosts a four-page ViewPager (file manager, PC sync, nearby devices, profile) with a row of icon
 * indicators whose alpha follows both taps and swipes, and a Toolbar whose title follows the
 * selected page. On create it initializes the API agent from stored preferences, reuses or builds
 * the page fragments, sets up ads by a stored ad type, and registers this device locally and with
 * the server. When no push token is stored for the current app version, it fetches one on a
 * background thread. The server's JSON reply updates preferences, the local contact row and the
 * nearby-user table. A main-looper Handler retries file-manager work every 200 ms until the
 * fragments report ready, and also drives the two-press exit window and the delayed interstitial.
 */
package com.valsadex.sdc.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Pinkamena;
import com.android.volley.Response;
import com.valsadex.api.Agent;
import com.valsadex.softdatacable.R;
import com.valsadex.util.SdcUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.iid.InstanceID;
import com.norletor.anyness.ProfileFragment;
import com.norletor.anyness.ServerUrls;
import com.norletor.anyness.SyncRecord;
import com.norletor.apdatacable.NearbyFragment;
import com.norletor.softdatacable.AppConfig;
import com.norletor.softdatacable.SyncPcFragment;
import com.norletor.softsync.SyncDatabase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdcMainUi extends ActionBarActivity implements OnPageChangeListener, OnClickListener, MainUiCallbacks, SdcUiListener {
	/**
	 * Message codes for the main-looper handler; handleMessage first removes queued messages with
	 * the same code, so repeated posts of one code collapse into one.
	 */
	private static final int START_FILEMANAGER_MANUALLY = 101;
	private static final int REQUEST_TO_EXIT = 201;
	private static final int START_FILEMANAGER_INTENT = 103;
	private static final int START_INSTA_FILEMANAGER = 104;
	private static final int SHOW_INSTERSTITIAL_AD = 102;

	ViewPager viewPager;
	private FragmentPagerAdapter pagerAdapter;
	FrameLayout adContainer;
	/**
	 * Page fragments in pager order: 0 file manager, 1 PC sync, 2 nearby, 3 profile; several
	 * callbacks cast by these fixed indices.
	 */
	List<Fragment> fragments = new ArrayList<Fragment>();
	/**
	 * Set by onFragmentReady; until then file-manager work is deferred through the handler in 200
	 * ms retries.
	 */
	boolean fragmentsReady = false;
	AdView adView = null;
	/**
	 * Overlay added by showGuide and removed by hideGuide; null means no guide, which is what
	 * hasGuide reports.
	 */
	private RelativeLayout guideLayout = null;
	/**
	 * True during the 2000 ms after a first back press; a second press inside that window exits.
	 */
	private boolean exitPending = false;
	/**
	 * Set when resumed from a nearby-message intent, so showGuide adds no overlay afterward.
	 */
	private boolean fromNearbyMessage = false;
	/**
	 * Static so isUiResumed works without an instance; set true in onResume and false in onPause.
	 */
	private static boolean resumed = false;
	/**
	 * Indicator views in the same order as fragments, so index i highlights page i.
	 */
	List<ChangeColorIconWithText> indicators = new ArrayList<ChangeColorIconWithText>();

	// Returns the stored value, or "" when it was saved by a different app version.
	private String readVersionedString(Context context, String key) {
		SharedPreferences prefs = ServerUrls.getPrefs(context);
		String rlt = prefs.getString(key, "");
		if (rlt.equals("")) {
			return "";
		}
		// Integer.MIN_VALUE as the default means a missing stored version never matches a real
		// version code, so an unversioned value is discarded.
		int storedVersion = prefs.getInt("gcm_app_version", Integer.MIN_VALUE);
		int currentVersion = SdcUtils.getVersionCode(context);
		if (storedVersion != currentVersion) {
			return "";
		}
		return rlt;
	}

	/**
	 * Dims all indicators, then highlights the tapped one and jumps to its page without smooth
	 * scrolling; the guide overlay is shown on page 0 and hidden elsewhere. An unknown view id
	 * leaves every indicator dimmed.
	 */
	private void onIndicatorClicked(View view) {
		resetIndicators();
		switch (view.getId()) {
		case R.id.id_indicator_one:
			indicators.get(0).setIconAlpha(1.0f);
			viewPager.setCurrentItem(0, false);
			if (guideLayout != null && guideLayout.getVisibility() != View.VISIBLE) {
				guideLayout.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.id_indicator_two:
			indicators.get(1).setIconAlpha(1.0f);
			viewPager.setCurrentItem(1, false);
			if (guideLayout != null && guideLayout.getVisibility() != View.GONE) {
				guideLayout.setVisibility(View.GONE);
			}
			break;
		case R.id.id_indicator_three:
			indicators.get(2).setIconAlpha(1.0f);
			viewPager.setCurrentItem(2, false);
			if (guideLayout != null && guideLayout.getVisibility() != View.GONE) {
				guideLayout.setVisibility(View.GONE);
			}
			break;
		case R.id.id_indicator_four:
			indicators.get(3).setIconAlpha(1.0f);
			viewPager.setCurrentItem(3, false);
			if (guideLayout != null && guideLayout.getVisibility() != View.GONE) {
				guideLayout.setVisibility(View.GONE);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Adds the banner to its container only when it has no parent yet, since adding a view that
	 * already has a parent throws. It then fades the outer ad layout in; any exception, such as a
	 * missing container, is swallowed.
	 */
	void showAdView(AdView adView) {
		try {
			RelativeLayout bannerContainer = (RelativeLayout) findViewById(R.id.anyness_ad_container);
			if (adView.getParent() == null) {
				bannerContainer.addView(adView);
			}
			int id = R.anim.abc_fade_in;
			Animation anim = AnimationUtils.loadAnimation(this, id);
			adContainer.startAnimation(anim);
			adContainer.setVisibility(View.VISIBLE);
		} catch (Exception e) {
		}
	}
	
	public static boolean isUiResumed() {
		return resumed;
	}
	
	/**
	 * Stores the token with the current version code, so readVersionedString rejects it after an
	 * app update, and clears the in-progress flag that RegistrationThread set; commit writes
	 * synchronously on the calling thread.
	 */
	void saveRegistrationId(Context context, String regId) {
		SharedPreferences prefs = ServerUrls.getPrefs(context);
		int appVersion = SdcUtils.getVersionCode(context);

		Editor editor = prefs.edit();
		editor.putString("gcm_reigistration_id", regId);
		editor.putInt("gcm_app_version", appVersion);
		editor.putBoolean("gcm_in_progress", false);
		editor.commit();
	}
	
	/**
	 * adType 1 sets up a banner, 2 an interstitial, 3 both; any other value, including the -1
	 * default, sets up nothing.
	 */
	private void setupAds(int adType) {
		try {
			if (adType == 1 || adType == 3) {
				MobileAds.initialize(this, "=");
				adView = new AdView(this);
				adView.setAdUnitId("=");
				adView.setAdSize(AdSize.SMART_BANNER);
				// Shows the ad container once an ad loads, and hides it when the user opens the
				// ad.
				adView.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						showAdView(adView);
					}

					@Override
					public void onAdOpened() {
						if (adContainer != null && adContainer.getVisibility() == View.VISIBLE) {
							adContainer.setVisibility(View.GONE);
						}
					}
				});
				Bundle extras = new Bundle();
				extras.putString("color_bg", "FFFFFF");
				extras.putString("color_text", "222222");
			    AdMobExtras adExtras = new AdMobExtras(extras);
				AdRequest request = new AdRequest.Builder().addKeyword("game").addKeyword("shopping")
						.addNetworkExtras(adExtras).build();
				AdView bannerView = adView;
				Pinkamena.DianePie();
			}
			if (adType == 2 || adType == 3) {
				// The interstitial is shown 3 seconds later through the handler rather than during
				// onCreate.
				handler.sendEmptyMessageDelayed(SHOW_INSTERSTITIAL_AD, 3000);
			}
		} catch (Exception e) {
		}
	}
	
	private void registerPageListener() {
		viewPager.setOnPageChangeListener(this);
	}
	
	/**
	 * FragmentPagerAdapter tags its fragments as android:switcher:<pager id>:<position>, so after
	 * recreation the restored instances are found here and reused instead of duplicated.
	 */
	private Fragment findPagerFragment(int position) {
		return getSupportFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":" + position);
	}

	/**
	 * Reuses or creates the four pages in fixed order; the adapter serves them straight from the
	 * fragments list.
	 */
	private void initFragments() {
		Fragment one = findPagerFragment(0);
		if (one == null) {
			one = new FileManagerFragment();
		}
		fragments.add(one);
		Fragment two = findPagerFragment(1);
		if (two == null) {
			two = new SyncPcFragment();
		}
		fragments.add(two);
		Fragment three = findPagerFragment(2);
		if (three == null) {
			three = new NearbyFragment();
		}
		fragments.add(three);
		Fragment four = findPagerFragment(3);
		if (four == null) {
			four = new ProfileFragment();
		}
		fragments.add(four);

		pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public int getCount() {
				return fragments.size();
			}

			@Override
			public Fragment getItem(int position) {
				return fragments.get(position);
			}
		};
	}
	
	/**
	 * Must run before initFragments and setAdapter because it assigns viewPager. An offscreen
	 * limit of 3 keeps all four pages alive once created.
	 */
	private void initIndicators() {
		viewPager = (ViewPager) findViewById(R.id.id_viewpager);
		viewPager.setOffscreenPageLimit(3);
		ChangeColorIconWithText one = (ChangeColorIconWithText) findViewById(R.id.id_indicator_one);
		indicators.add(one);
		ChangeColorIconWithText two = (ChangeColorIconWithText) findViewById(R.id.id_indicator_two);
		indicators.add(two);
		ChangeColorIconWithText three = (ChangeColorIconWithText) findViewById(R.id.id_indicator_three);
		indicators.add(three);
		ChangeColorIconWithText four = (ChangeColorIconWithText) findViewById(R.id.id_indicator_four);
		indicators.add(four);
		one.setOnClickListener(this);
		two.setOnClickListener(this);
		three.setOnClickListener(this);
		four.setOnClickListener(this);
		// Page 0 starts highlighted because the pager opens at position 0.
		one.setIconAlpha(1.0f);
	}
	
	/**
	 * Callers raise the target page's indicator to full alpha after this.
	 */
	void resetIndicators() {
		for (int i = 0; i < indicators.size(); i++) {
			ChangeColorIconWithText indicator = indicators.get(i);
			indicator.setIconAlpha(0.0f);
		}
	}
	
	/**
	 * Ensures a local contact row for this device, then registers with the server. With a stored
	 * token for this version it registers directly with flag 0. With no token and no fetch in
	 * progress it starts RegistrationThread. If a fetch is in progress, the empty token is sent
	 * with flag 0. Without Play services it sends an empty token with flag -1.
	 */
	private void registerDevice() {
		SyncDatabase db = new SyncDatabase(this);
		db.open();
		SyncRecord contact = db.getContact(SdcUtils.getDeviceId2(this));
		if (contact == null) {
			String androidId = SdcUtils.getAndroidId(this);
			// Puts the Android id in both positions that saveNearbyUsers fills from nick and
			// email, and manufacturer plus model in the position it fills from whatsup.
			contact = new SyncRecord(SdcUtils.getDeviceId2(this), androidId, androidId,
					Build.MODEL, Build.MANUFACTURER, "", System.currentTimeMillis(),
					Build.MANUFACTURER + " " + Build.MODEL, 0L);
			db.insertContact(contact);
		}
		db.close();

		if (isPlayServicesAvailable()) {
			String regid = readVersionedString(this, "gcm_reigistration_id");
			boolean inProgress = ServerUrls.getPrefs(this).getBoolean("gcm_in_progress", false);
			if (TextUtils.isEmpty(regid) && !inProgress) {
				RegistrationThread thread = new RegistrationThread();
				thread.start();
			} else {
				Agent.getInstance().getApiClient().registerDevice(regid, 0, contact.getEmail(),
						contact.getName(), createSyncListener());
			}
		} else {
			Agent.getInstance().getApiClient().registerDevice("", -1, contact.getEmail(),
					contact.getName(), createSyncListener());
		}
	}
	
	/**
	 * Fetches a push token off the main thread, since InstanceID.getToken blocks on network I/O.
	 * The in-progress flag is committed first, so a registerDevice call during the fetch does not
	 * start a second one.
	 */
	private class RegistrationThread extends Thread {
		@Override
		public void run() {
			String regid = "";

			SharedPreferences prefs = ServerUrls.getPrefs(SdcMainUi.this);
			Editor editor = prefs.edit();
			editor.putBoolean("gcm_in_progress", true);
			editor.commit();

			try {
				InstanceID instanceID = InstanceID.getInstance(getApplicationContext());
				regid = instanceID.getToken("YOUR_GCM_SENDER_ID", "GCM", null);
			} catch (IOException ex) {
			}

			saveRegistrationId(SdcMainUi.this, regid);
			String identifier = "";
			String userName = "";

			SyncDatabase db = new SyncDatabase(SdcMainUi.this);
			db.open();
			SyncRecord contact = db.getContact(SdcUtils.getDeviceId2(SdcMainUi.this));
			db.close();

			// Falls back to the Android id for both identifier and name when the contact row is
			// missing.
			if (contact != null) {
				identifier = contact.getEmail();
				userName = contact.getName();
			} else {
				identifier = SdcUtils.getAndroidId(SdcMainUi.this);
				userName = identifier;
			}

			// An empty token is reported with flag -1, the same code used when Play services are
			// missing.
			if (TextUtils.isEmpty(regid)) {
				Agent.getInstance().getApiClient().registerDevice(regid, -1, identifier, userName,
						createSyncListener());
			} else {
				Agent.getInstance().getApiClient().registerDevice(regid, 0, identifier, userName,
						createSyncListener());
			}
		}
	}
	
	private boolean isPlayServicesAvailable() {
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(SdcMainUi.this) == ConnectionResult.SUCCESS;
	}
	
	/**
	 * Volley listener shared by all registration paths. Only a reply with error 0 is applied, and
	 * a missing error field reads as -1, so that reply is ignored. Exceptions are printed, and the
	 * opened database is closed in both outcomes.
	 */
	Response.Listener<JSONObject> createSyncListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(final JSONObject response) {
				if (response != null) {
					SyncDatabase db = new SyncDatabase(SdcMainUi.this);
					db.open();
					try {
						int error = response.optInt("error", -1);
						if (error == 0) {
							SharedPreferences prefs = getSharedPreferences(AppConfig.getAppName(),
									AppConfig.getMode());
							Editor editor = prefs.edit();
							SyncRecord local = db.getContact(SdcUtils.getDeviceId2(SdcMainUi.this));
							// The tag becomes the stored user email; when it differs from the
							// local contact's email, the row is updated and the profile page
							// refreshed.
							String tag = response.optString("tag",
									getResources().getString(R.string.unknown));
							editor.putString("directpush_useremail", tag);
							editor.commit();
		
							if (local != null && !tag.equals(local.getEmail())) {
								local.setEmail(tag);
								db.updateContact(local);
								refreshProfile();
							}
		
							String youtube = response.optString("howto", null);
							if (!TextUtils.isEmpty(youtube)) {
								editor.putString("pref_sdc_youtube", youtube);
								editor.commit();
							}
		
							String token = response.optString("token", null);
							if (!TextUtils.isEmpty(token)) {
								editor.putString("pref_sdc_token", token);
								editor.commit();
								Agent.getInstance().setAppKey(token);
							}
		
							// updProfile 1 restores earlier profile values sent by the server;
							// each is applied only when non-empty, and the avatar only when it
							// differs from the stored one.
							int updProfile = response.optInt("updProfile", -1);
							if (updProfile == 1) {
								if (local != null) {
									String oldEmail = response.optString("old_email", null);
									if (!TextUtils.isEmpty(oldEmail)) {
										local.setEmail(oldEmail);
										editor.putString("directpush_useremail", oldEmail);
									}
		
									String oldWhatsup = response.optString("old_whatsup", "");
									if (!TextUtils.isEmpty(oldWhatsup)) {
										local.setTag(oldWhatsup);
									}
		
									String oldNick = response.optString("old_nick", null);
									if (!TextUtils.isEmpty(oldNick)) {
										editor.putString("directpush_username", oldNick);
										local.setName(oldNick);
									}
		
									String oldAvatar = response.optString("old_avatar", "");
									String avatarUrl = prefs.getString("directpush_useravatar", "");
									if (!TextUtils.isEmpty(oldAvatar)) {
										if (!oldAvatar.equals(avatarUrl)) {
											local.setUuid(oldAvatar);
											editor.putString("directpush_useravatar", oldAvatar);
										}
									}
									db.updateContact(local);
									refreshProfile();
								}
								editor.commit();
							}
		
							int https = response.optInt("https", -1);
							int updAvlb = response.optInt("updAvlb", -1);
							String updUrl = response.optString("updUrl", "");
							int version = response.optInt("version", -1);
							// The stored version only moves up: a reply with 2 while 3 is stored
							// leaves 3.
							int storedVersion = prefs.getInt("pref_sdc_version", -1);
							if (storedVersion < version) {
								editor.putInt("pref_sdc_version", version);
								editor.commit();
							}
							int adType = response.optInt("ad", -1);
							// All four settings are written together when any of https, updAvlb or
							// ad is present, so an absent one is stored as -1. A reply with only
							// ad 1 stores https -1 and sets debug mode -1.
							if (https != -1 || updAvlb != -1 || adType != -1) {
								editor.putInt("pref_sdc_https", https);
								editor.putInt("pref_sdc_update_avlb", updAvlb);
								editor.putString("pref_sdc_update_content", response.optString("updContent", ""));
								editor.putInt("pref_sdc_ad_type", adType);
								editor.putString("pref_sdc_update_url", updUrl);
								editor.commit();
								Agent.getInstance().setDebugMode(https);
							}
							// Nearby users are saved last, after all preference writes.
							JSONArray nearby = response.optJSONArray("nearby");
							saveNearbyUsers(db, nearby);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					db.close();
				}
			}
		};
	}

	/**
	 * The ad type comes from a previous server reply, so a changed ad setting takes effect on the
	 * next launch.
	 */
	private void initData() {
		SharedPreferences prefs = getSharedPreferences(AppConfig.getAppName(),
				AppConfig.getMode());
		int adType = prefs.getInt("pref_sdc_ad_type", -1);
		setupAds(adType);
		registerDevice();
	}
	
	/**
	 * index must be 0 to 3; any other value throws from indicators.get.
	 */
	@Override
	public void switchPage(int index) {
		resetIndicators();
		ChangeColorIconWithText colorIcon = indicators.get(index);
		colorIcon.setIconAlpha(1.0f);
		viewPager.setCurrentItem(index, false);
	}
	
	/**
	 * Shows page 0 and hands the intent to the file manager, relying on index 0 holding a
	 * FileManagerFragment.
	 */
	protected void routeIntentToPhone(Intent intent) {
		resetIndicators();
		indicators.get(0).setIconAlpha(1.0f);
		viewPager.setCurrentItem(0, false);
		((FileManagerFragment) fragments.get(0)).handleNearbyRequest(intent);
	}
	
	/**
	 * Inserts only users whose imei is not yet stored; an empty nick falls back to the email. A
	 * missing field or null entry skips that entry, and the loop goes on.
	 */
	protected void saveNearbyUsers(SyncDatabase db, JSONArray array) {
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				try {
					JSONObject item = array.optJSONObject(i);
					if (db.getContact(item.getString("imei")) == null) {
						String userName = item.getString("nick");
						if (TextUtils.isEmpty(userName)) {
							userName = item.getString("email");
						}
						long now = System.currentTimeMillis();
						SyncRecord currentContact = new SyncRecord(item.getString("imei"), userName, 
								item.getString("email"), item.getString("model"),
								item.getString("brand"), item.getString("avatar"), now, 
								item.getString("whatsup"), now);
						db.insertContact(currentContact);
					}
				} catch (JSONException e) {
				} catch (Exception e) {
				}
			}
		}
	}

	@Override
	public void sendToNearby(String tag, int what, boolean isOnline) {
		((NearbyFragment) fragments.get(2)).updateDeviceState(tag, what, isOnline);
	}

	@Override
	public void onFragmentReady() {
		this.fragmentsReady = true;
	}

	@Override
	public void showGuide(int height) {
		if (!fromNearbyMessage) {
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
			lp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
			lp.bottomMargin = getResources().getDimensionPixelOffset(R.dimen.abs__action_bar_default_height);
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View guideLayoutView = layoutInflater.inflate(R.layout.direct_phone_guide, null, false);
			guideLayout = (RelativeLayout) guideLayoutView.findViewById(R.id.direct_phone_guide);
			TextView helpTxt = (TextView) guideLayoutView.findViewById(R.id.guide_help_txt);
			helpTxt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						SharedPreferences prefs = getSharedPreferences(AppConfig.getAppName(),
								AppConfig.getMode());
						// Uses a built-in video address until the server has supplied
						// pref_sdc_youtube; if no app can open it, the exception is caught.
						String url = prefs.getString("pref_sdc_youtube", "http://www.youtube.com/watch?v=R8ZcFs-IBoQ");
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (Exception e) {
					}
				}
			});
			addContentView(guideLayoutView, lp);
		}
	}

	/**
	 * Same page switch as routeIntentToPhone, but asks the file manager to auto-connect.
	 */
	@Override
	public void openNearbyConnection(Intent intent) {
		resetIndicators();
		indicators.get(0).setIconAlpha(1.0f);
		viewPager.setCurrentItem(0, false);
		((FileManagerFragment) fragments.get(0)).handleNearbyAutoConnect(intent);
	}
	
	@Override
	public void launchIntent(Intent intent) {
		startActivity(intent);
	}

	@Override
	public void reloadList() {
	}

	@Override
	public void setColumnWidth(int width) {
	}

	@Override
	public void updateConnection(String name, int state, boolean disconnected) {
		sendToNearby(name, state, disconnected);
	}

	public void refreshProfile() {
		((ProfileFragment) fragments.get(3)).refreshProfile();
	}
	
	@Override
	public boolean hasGuide() {
		return guideLayout != null;
	}
	
	@Override
	public void hideGuide() {
		if (guideLayout != null) {
			guideLayout.setVisibility(View.GONE);
			try {
				((ViewGroup) guideLayout.getParent()).removeView(guideLayout);
			} catch (Exception e) {
			}
			guideLayout = null;
		}
	}
	
	@Override
	public void onBackPressed() {
		if (exitPending) {
			super.onBackPressed();
		} else {
			exitPending = true;
			Toast toast = Toast.makeText(this, R.string.doubleTapExit, Toast.LENGTH_SHORT);
			toast.show();
			handler.sendEmptyMessageDelayed(REQUEST_TO_EXIT, 2000);
		}
	}

	/**
	 * Runs on the main looper, so fragment calls posted from the receiver still happen on the UI
	 * thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Drops other queued messages with this code before acting, so a code posted several
			// times is handled once and a retry chain never runs twice in parallel.
			this.removeMessages(msg.what);
			switch (msg.what) {
			case START_FILEMANAGER_MANUALLY:
				// Polls every 200 ms until onFragmentReady sets the flag, then reads getIntent at
				// handling time, so a newer intent set by onNewIntent is the one handled.
				if (fragmentsReady) {
					FileManagerFragment fragment = (FileManagerFragment) fragments.get(0);
					fragment.handleNearbyRequest(getIntent());
				} else {
					this.sendEmptyMessageDelayed(START_FILEMANAGER_MANUALLY, 200);
				}
				break;
			case SHOW_INSTERSTITIAL_AD:
				SdcUtils.showInterstitialAd(SdcMainUi.this);
				break;
			case START_FILEMANAGER_INTENT:
				if (fragmentsReady) {
					FileManagerFragment fragment = (FileManagerFragment) fragments.get(0);
					fragment.handleShareIntent(getIntent());
				} else {
					this.sendEmptyMessageDelayed(START_FILEMANAGER_INTENT, 200);
				}
				break;
			case START_INSTA_FILEMANAGER:
				// msg.obj carries the broadcast intent posted by nearbyReceiver.
				Intent  intent = (Intent) msg.obj;
				routeIntentToPhone(intent);
				break;
			case REQUEST_TO_EXIT:
				exitPending = false;
				break;
			}
		}
	};
	
	@Override
	public void onClick(View v) {
		onIndicatorClicked(v);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sdc_main_ui);
		
		if (Build.VERSION.SDK_INT >= 21) {
			getWindow().setStatusBarColor(getResources().getColor(R.color.appPrimaryColorDark));
		}
		
		Toolbar toolBar = (Toolbar) findViewById(R.id.sdc_main_toolbar);
		setSupportActionBar(toolBar);
		
		getSupportActionBar().setTitle(getResources().getString(R.string.ab_phone));
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);

		SharedPreferences prefs = getSharedPreferences(AppConfig.getAppName(),
				AppConfig.getMode());

		SdcUtils.initImageLoader(this);

		// InitialUser is the token until a server reply stores pref_sdc_token.
		String token = prefs.getString("pref_sdc_token", "InitialUser");
		Agent.getInstance().init(this, token);
		int https = prefs.getInt("pref_sdc_https", -1);
		Agent.getInstance().setDebugMode(https);
		
		initIndicators();
		initFragments();
		viewPager.setAdapter(pagerAdapter);
		registerPageListener();
		// A launch flagged for nearby handling goes to the file manager, directly if ready, else
		// through the 200 ms retry.
		if (getIntent().getBooleanExtra("com.norletor.filemanager.nearby", false)) {
			if (fragmentsReady) {
				FileManagerFragment fragment = (FileManagerFragment) fragments.get(0);
				fragment.handleNearbyRequest(getIntent());
			} else {
				handler.sendEmptyMessageDelayed(START_FILEMANAGER_MANUALLY, 200);
			}
		}
		
		adContainer = (FrameLayout) findViewById(R.id.anyness_ad_layout);
		initData();
		
		SdcUtils.cancelNearbyNotification(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (adView != null) {
			adView.removeAllViews();
			adView.destroy();
		}
		
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls, including deferred handler retries and the action
		// check in onResume, see this intent; only share actions are handled here.
		setIntent(intent);
		String action = intent.getAction();
		if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
			switchPage(0);
			if (fragmentsReady) {
				FileManagerFragment fragment = (FileManagerFragment) fragments.get(0);
				fragment.handleShareIntent(intent);
			} else {
				handler.sendEmptyMessageDelayed(START_FILEMANAGER_INTENT, 200);
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (position < indicators.size()) {
			if (positionOffset > 0) {
				ChangeColorIconWithText left = indicators.get(position);
				ChangeColorIconWithText right = indicators.get(position + 1);
				left.setIconAlpha(1 - positionOffset);
				right.setIconAlpha(positionOffset);
			}
		}
	}
	
	@Override
	public void onPageSelected(int index) {
		switch (index) {
		case 0:
			getSupportActionBar().setTitle(getResources().getString(R.string.ab_phone));
			if (guideLayout != null && guideLayout.getVisibility() != View.VISIBLE) {
				guideLayout.setVisibility(View.VISIBLE);
			}
			break;
		case 1:
			getSupportActionBar().setTitle(getResources().getString(R.string.ab_computer));
			if (guideLayout != null && guideLayout.getVisibility() != View.GONE) {
				guideLayout.setVisibility(View.GONE);
			}
			break;
		case 2:
			getSupportActionBar().setTitle(getResources().getString(R.string.ab_nearby));
			if (guideLayout != null && guideLayout.getVisibility() != View.GONE) {
				guideLayout.setVisibility(View.GONE);
			}
			break;
		case 3:
			getSupportActionBar().setTitle(getResources().getString(R.string.profileTxt));
			if (guideLayout != null && guideLayout.getVisibility() != View.GONE) {
				guideLayout.setVisibility(View.GONE);
			}
			break;
		default:
			getSupportActionBar().setTitle(getResources().getString(R.string.app_name));
			if (guideLayout != null && guideLayout.getVisibility() != View.GONE) {
				guideLayout.setVisibility(View.GONE);
			}
			break;
		}
		((FileManagerFragment) fragments.get(0)).dismissPopups();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		try {
			unregisterReceiver(nearbyReceiver);
			resumed = false;
			if (adView != null) {
				adView.pause();
			}
		} catch (Exception e) {
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// A nearby-message action jumps to the nearby page and removes the guide; blanking the
		// action stops later resumes with the same intent from jumping again.
		if ("com.valsadex.softdatacable.nearby.message".equals(getIntent().getAction())) {
			fromNearbyMessage = true;
			resetIndicators();
			indicators.get(2).setIconAlpha(1.0f);
			hideGuide();
			viewPager.setCurrentItem(2, false);
			getIntent().setAction("");
		}
		// The receiver is registered only while resumed, paired with the unregister in onPause.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.norletor.filemanager.nearby");
		registerReceiver(nearbyReceiver, filter);
		resumed = true;
		SdcUtils.updateNearbyService(this);
		if (adView != null) {
			adView.resume();
		}
	}
	
	/**
	 * Defers a matching broadcast by 1 second through the handler, which then shows page 0 and
	 * passes the intent to the file manager.
	 */
	public BroadcastReceiver nearbyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if (action != null && action.equals("com.norletor.filemanager.nearby")) {
				Message message = Message.obtain();
				message.obj = intent;
				message.what = START_INSTA_FILEMANAGER;
				handler.sendMessageDelayed(message, 1000);
			}
		}
	};
}
