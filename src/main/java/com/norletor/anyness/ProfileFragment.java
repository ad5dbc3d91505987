/*
 * Shows and edits this device's own profile. onActivityCreated opens a SyncDatabase, loads the
 * record keyed by the device id (or builds a placeholder), fills the text rows and loads the
 * avatar through the shared ImageLoader. The nickname, device and whatsup rows start an editor
 * activity with request code 200; its result updates the record, the store and the server. The
 * avatar row starts an image picker with code 100; the picked file goes to a square crop, and the
 * crop is uploaded through Agent, with uploadCallback reporting back. The click, result and
 * refresh paths all use profile and profileStore, so onActivityCreated must run before them, and
 * onDestroy closes the store.
 */
package com.norletor.anyness;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.andexert.library.RippleView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valsadex.api.Agent;
import com.valsadex.upload.JsonCallback;
import com.valsadex.util.SdcUtils;
import com.valsadex.sdc.multi_image_selector.MultiImageSelectorActivity;
import com.valsadex.softdatacable.R;
import com.norletor.softdatacable.AppConfig;
import com.norletor.softdatacable.HelpActivity;
import com.norletor.softdatacable.HelpFeedback;
import com.norletor.softdatacable.SettingsPreference;
import com.norletor.softsync.SyncDatabase;
import com.norletor.widgets.CircularImageView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends Fragment implements View.OnClickListener {
	/**
	 * Opened in onActivityCreated, then closed and set to null in onDestroy; refreshProfile treats
	 * null as not ready.
	 */
	SyncDatabase profileStore = null;
	/**
	 * The record being shown and edited; a refresh replaces it only when the store returns a
	 * record, so a null lookup keeps the current copy.
	 */
	SyncRecord profile;
	/**
	 * Local path of the most recent cropped image, set just before that file is uploaded.
	 */
	private String avatarPath;
	/**
	 * Created lazily by showUploadDialog and set to null whenever the upload callback dismisses
	 * it, so the next upload builds a fresh dialog.
	 */
	ProgressDialog uploadDialog;
	/**
	 * Built in onActivityCreated and also used for the cropped preview; refreshProfile builds it
	 * only while it is still null.
	 */
	private DisplayImageOptions avatarOptions;

	/**
	 * Receives upload replies for the avatar file. A result of NOk dismisses the dialog and shows
	 * the failure toast. Otherwise offset and size are read with optInt, which gives 0 when
	 * absent, and the upload counts as finished only when both are at most zero. For example,
	 * offset 4096 with size 20000 leaves the dialog showing, while offset 0 with size 0 stores the
	 * returned uuid as the new avatar id.
	 */
	private JsonCallback uploadCallback = new JsonCallback(){
		@Override
		public void onResult(JSONObject jsobj) {
			try {
				if (jsobj.optString("result", "").equals("NOk")) {
					if (uploadDialog != null && uploadDialog.isShowing()) {
						uploadDialog.dismiss();
						uploadDialog = null;
					}
					Toast.makeText(getActivity(), R.string.uploadAvatarFailure, Toast.LENGTH_SHORT).show();
					return;
				}
				else {
					int offset = jsobj.optInt("offset");
					int size = jsobj.optInt("size");
					
					if (offset <= 0 && size <= 0) {
						if (uploadDialog != null && uploadDialog.isShowing()) {
							uploadDialog.dismiss();
							uploadDialog = null;
						}
						Toast.makeText(getActivity(), R.string.profile_updated, Toast.LENGTH_SHORT).show();
						
						// getString throws JSONException when uuid is absent; that branch only
						// dismisses the dialog, so nothing is stored.
						String uuid = jsobj.getString("uuid");
						profile.setUuid(uuid);	//Set new avatar url for storage
						profileStore.updateContactInfo(profile);
	
						SharedPreferences pref = getActivity().getSharedPreferences(AppConfig.getAppName(), AppConfig.getMode());
						SharedPreferences.Editor editor = pref.edit();
						// The avatar id is kept in the app's shared preferences next to
						// directpush_username, which is written on nickname edits.
						editor.putString("directpush_useravatar", uuid);								
						editor.commit();
					}
					
				}
			} catch (JSONException e) {
				if (uploadDialog != null && uploadDialog.isShowing()) {
					uploadDialog.dismiss();
					uploadDialog = null;
				}
			}
			catch (Exception e) {
				if (uploadDialog != null && uploadDialog.isShowing()) {
					uploadDialog.dismiss();
					uploadDialog = null;
				}
			}

		}
	};
		
    /**
     * Writes the crop to a new file in the app cache, named from the device id and the current
     * time so each crop gets its own name. The result is square and at most 512 by 512. Starting
     * the crop with this fragment routes the result to its onActivityResult under
     * Crop.REQUEST_CROP.
     */
    private void cropAvatar(Uri uri) {
        Uri destUri = Uri.fromFile(new File(getActivity().getCacheDir(), SdcUtils.getDeviceId2(getActivity()) + "_" + System.currentTimeMillis() + ".jpg"));
        com.soundcloud.android.crop.Crop.of(uri, destUri).asSquare().withMaxSize(512, 512).start(getActivity().getApplicationContext(), this);
    }
    
    /**
     * One dialog is reused across uploads; it is not cancelable, so it stays up until
     * uploadCallback dismisses it.
     */
    private void showUploadDialog() {
        if (uploadDialog == null) {
        	uploadDialog = new ProgressDialog(getActivity());
        	uploadDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        	uploadDialog.setCancelable(false);
        }
        if (!uploadDialog.isShowing()) {
        	uploadDialog.setMessage(this.getResources().getString(R.string.uploadAvatarTxt));
        	uploadDialog.show();  	
        }
    }
    
    /**
     * Opens the overflow menu anchored on the activity's more button.
     */
    private void showMoreMenu() {
    	PopupMenu popupMenu = new PopupMenu(getActivity(), getActivity().findViewById(R.id.sdc_main_ab_more));
    	try {
	    	// Reflection reaches the popup's private mPopup helper and calls
	    	// setForceShowIcon(true) so item icons are drawn. If the field is absent, the loop
	    	// just ends; if the lookup throws, the exception is printed. In both cases the menu
	    	// still shows, without icons.
	    	for (Field field : popupMenu.getClass().getDeclaredFields()) {
	    		if ("mPopup".equals(field.getName())) {
	    			field.setAccessible(true);
	    			Object menuPopupHelper  = field.get(popupMenu);
	    			Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
	    			Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
	    			setForceIcons.invoke(menuPopupHelper, true);
	    			break;
	    		}
	    	}
    	}catch (Exception e) {
    		e.printStackTrace();
    	}
    	
        getActivity().getMenuInflater().inflate(R.menu.popupmenu_profile, popupMenu.getMenu());
    	//Register the menu event monitor of PopupMenu
        popupMenu.setOnMenuItemClickListener(new MoreMenuListener());
        popupMenu.show();
    }
    
    /**
     * Re-reads the stored profile and redraws the fields and avatar. It returns quietly when the
     * view, the store or the attachment is missing, so calls before onActivityCreated or after
     * onDestroy do nothing.
     */
    public void refreshProfile() {
    	View contentView = getView();
    	if (contentView == null)
    		return;
    	
    	if (profileStore == null)
    		return;
    	
    	if (!isAdded())
    		return;
    	
		String deviceId = SdcUtils.getDeviceId2(getActivity());
		SyncRecord storedProfile = profileStore.getContact(deviceId);
		if (storedProfile != null)
			profile = storedProfile;
		
		TextView textNickname = (TextView) contentView.findViewById(R.id.profile_nicknameTxt);
		TextView textTag = (TextView) contentView.findViewById(R.id.profile_tagTxt);
		TextView textDevice = (TextView) contentView.findViewById(R.id.profile_deviceTxt);
		TextView textWhatsup = (TextView) contentView.findViewById(R.id.profile_whatsupTxt);

		textNickname.setText(profile.getName());
		// Only a value starting with # is shown as the tag; any other value, null included, shows
		// the unknown text.
		if (profile.getEmail() != null && profile.getEmail().startsWith("#")) {
			textTag.setText(profile.getEmail());
		}
		else {
			textTag.setText(getResources().getString(R.string.unknown));
		}
		// Avoids repeating the summary when the title already begins with it: summary "Alpha" with
		// title "Alpha 3" shows "Alpha 3", not "Alpha Alpha 3".
		String strDevice = profile.getSummary() + " " + profile.getTitle();
		if (profile.getTitle().startsWith(profile.getSummary()))
			strDevice = profile.getTitle();
		textDevice.setText(strDevice);
		textWhatsup.setText(profile.getTag());
		
		CircularImageView imgAvatar = (CircularImageView) contentView.findViewById(R.id.profile_avatarImg);
		
		String avatarUrl;
		// Without a uuid the avatar is a local drawable picked by SdcUtils.randomAvatarResource;
		// otherwise the server URL is built from the uuid and the email.
		if (TextUtils.isEmpty(profile.getUuid())) {
			avatarUrl = "drawable://" + SdcUtils.randomAvatarResource();
		}
		else {
			avatarUrl = ServerUrls.buildAvatarUrl(profile.getUuid(), profile.getEmail());
		}
		
		// The fallback images for an empty URI and for a failed load are each picked once here, so
		// later loads reuse them.
		if (avatarOptions == null) {
			avatarOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.avatar_image_loading)
			.showImageForEmptyUri(SdcUtils.randomAvatarResource())
			.showImageOnFail(SdcUtils.randomAvatarResource())
			.cacheOnDisk(true)
			.considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
		}
		
		// displayImage needs an initialised loader, so it is set up on first use.
		if (!ImageLoader.getInstance().isInited()) {
			SdcUtils.initImageLoader(getActivity());
		}
		ImageLoader.getInstance().displayImage(avatarUrl, imgAvatar, avatarOptions);
    }
    
	/**
	 * Wires every profile row to onClick, opens the store, loads or builds the profile, draws it
	 * and initialises Agent with the saved token. It must run before any click or result handling,
	 * since those use profileStore and profile.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		View contentView = getView();

		LinearLayout frameAvatar = (LinearLayout) contentView.findViewById(R.id.profile_avatar);
		LinearLayout frameNickname = (LinearLayout) contentView.findViewById(R.id.profile_nickname);
		LinearLayout frameDevice = (LinearLayout) contentView.findViewById(R.id.profile_device);
		LinearLayout frameWhatsup = (LinearLayout) contentView.findViewById(R.id.profile_whatsup);
		
		LinearLayout frameHelp = (LinearLayout) contentView.findViewById(R.id.profile_help);
		LinearLayout frameSettings = (LinearLayout) contentView.findViewById(R.id.profile_settings);
		LinearLayout frameSyncLogs = (LinearLayout) contentView.findViewById(R.id.profile_sync_logs);
		
		frameAvatar.setOnClickListener(this);
		frameNickname.setOnClickListener(this);
		frameDevice.setOnClickListener(this);
		frameWhatsup.setOnClickListener(this);
		frameSyncLogs.setOnClickListener(this);
		frameHelp.setOnClickListener(this);
		frameSettings.setOnClickListener(this);	
		
		// Initial user info store
		profileStore = new SyncDatabase(getActivity());
		profileStore.open();

		String deviceId = SdcUtils.getDeviceId2(getActivity());
		// Looks up the record keyed by this device's id. A missing record is replaced by a
		// placeholder with unknown text and empty ids, which is not written to the store here.
		profile = profileStore.getContact(deviceId);
		// Initial a my profile variant
		if (profile == null) {
			String strUnknown = getResources().getString(R.string.unknown);
			profile = new SyncRecord("", strUnknown, strUnknown, strUnknown, "", strUnknown, System.currentTimeMillis(), "", System.currentTimeMillis());
		}
		TextView textNickname = (TextView) contentView.findViewById(R.id.profile_nicknameTxt);
		TextView textTag = (TextView) contentView.findViewById(R.id.profile_tagTxt);
		TextView textDevice = (TextView) contentView.findViewById(R.id.profile_deviceTxt);
		TextView textWhatsup = (TextView) contentView.findViewById(R.id.profile_whatsupTxt);

		textNickname.setText(profile.getName());
		if (profile.getEmail() != null && profile.getEmail().startsWith("#")) {
			textTag.setText(profile.getEmail());
		}
		else {
			textTag.setText(getResources().getString(R.string.unknown));
		}
		
		String strDevice = profile.getSummary() + " " + profile.getTitle();
		if (profile.getTitle().startsWith(profile.getSummary()))
			strDevice = profile.getTitle();
		textDevice.setText(strDevice);
		textWhatsup.setText(profile.getTag());

		CircularImageView imgAvatar = (CircularImageView) contentView.findViewById(R.id.profile_avatarImg);
		// The avatar image is clickable too: onClick opens the picker when there is no uuid and
		// the full-size viewer otherwise.
		imgAvatar.setOnClickListener(this);
		
		String avatarUrl;
		if (TextUtils.isEmpty(profile.getUuid())) {
			avatarUrl = "drawable://" + SdcUtils.randomAvatarResource();
		}
		else {
			avatarUrl = ServerUrls.buildAvatarUrl(profile.getUuid(), profile.getEmail());
		}
		
		avatarOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.avatar_image_loading)
		.showImageForEmptyUri(SdcUtils.randomAvatarResource())
		.showImageOnFail(SdcUtils.randomAvatarResource())
		.cacheOnDisk(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
	
		if (!ImageLoader.getInstance().isInited()) {
			SdcUtils.initImageLoader(getActivity());
		}
		ImageLoader.getInstance().displayImage(avatarUrl, imgAvatar, avatarOptions);
		
		SharedPreferences pref = getActivity().getSharedPreferences(AppConfig.getAppName(), AppConfig.getMode());
		// InitialUser is the token used when none has been saved.
		String myToken = pref.getString("pref_sdc_token", "InitialUser");
		Agent.getInstance().init(getActivity(), myToken);
	}
	
	/**
	 * Handles three requests: 200 from the field editor, 100 from the image picker, and the Crop
	 * request for the cropped file. Results that are not OK, carry no data or arrive while the
	 * fragment is detached are dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Activity.RESULT_OK != resultCode || data == null || getActivity() == null)
			return;

		CircularImageView imgAvatar = null;
		
		switch (requestCode) {
		case 200:
			// The editor returns the field code it was started with (1 nickname, 2 the #-tag kept
			// in email, 3 device, 4 whatsup) together with the new text. A missing code reads as 0
			// and is ignored.
			int method = data.getIntExtra("com.valsadex.softdatacable.method", 0);
			String value = data.getStringExtra("com.valsadex.softdatacable.value");
			
			if (value == null || method <= 0)
				return;
			
			// Set only when the value actually differs, so an unchanged edit writes nothing and
			// sends nothing to the server.
			boolean isModified = false;
			TextView textNickname = (TextView) getView().findViewById(R.id.profile_nicknameTxt);
			TextView textDevice = (TextView) getView().findViewById(R.id.profile_deviceTxt);
			TextView textWhatsup = (TextView) getView().findViewById(R.id.profile_whatsupTxt);
    
			switch(method) {
			case 1:
				if (!profile.getName().equals(value)) {
					profile.setName(value);
					textNickname.setText(value);
					isModified = true;
					//Remember the new nickname
					SharedPreferences pref = getActivity().getSharedPreferences(AppConfig.getAppName(), AppConfig.getMode());
					SharedPreferences.Editor edit = pref.edit();
					edit.putString("directpush_username", value);
					edit.commit();
				}
				break;
			case 2:
				// Only the record changes here; the tag text view shows the new value after the
				// next refresh.
				if (!profile.getEmail().equals(value)){
					profile.setEmail(value);
					isModified = true;
				}
				break;
			case 3:
				// Compares against the combined summary and title that the editor was given. A
				// change stores the editor's full text in summary and clears title.
				if (!(profile.getSummary() + " " + profile.getTitle()).equals(value)){
					profile.setSummary(value);
					profile.setTitle("");
					textDevice.setText(value);
					isModified = true;
				}
				break;
			case 4:
				// An empty current tag always counts as a change, even when the new value is also
				// empty.
				if (TextUtils.isEmpty(profile.getTag()) || !profile.getTag().equals(value)) {
					profile.setTag(value);
					textWhatsup.setText(value);
					isModified = true;
				}
				break;
			}
			
			// The profile.updated extra goes to the parent activity when one exists, otherwise to
			// this activity. Then the timestamp is bumped, the record is saved locally and sent to
			// the server, whose reply only shows an error toast when status is not Ok.
			if (isModified) {	
				Intent intent = new Intent();
        		intent.putExtra("profile.updated", 200);
        		if (getActivity().getParent() == null)
        			getActivity().setResult(getActivity().RESULT_OK, intent);
        		else
        			getActivity().getParent().setResult(getActivity().RESULT_OK, intent);
        	
        		profile.setTimestamp(System.currentTimeMillis());
        		profileStore.updateContactInfo(profile);
				Agent.getInstance().getApiClient().updateUserProfile(profile, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						if (!response.optString("status", "NOK").equals("Ok"))
							Toast.makeText(getActivity(), R.string.internalError, Toast.LENGTH_SHORT).show();						
					}
				});
			}		
    		break;
    		
    	case 100: //New avatar picked
    		// Only the first selected path is used. A path that is not an existing file is skipped
    		// without a message, while an empty or missing list shows the load-failure toast.
    		ArrayList<String> selectedPhotos = data.getStringArrayListExtra("com.valsadex.softdatacable.fileaddr");
    		if (selectedPhotos != null && selectedPhotos.size() > 0) {
        		File imageFile = new File(selectedPhotos.get(0));
            	if (imageFile.isFile() && imageFile.exists()) {
            		//Crop the selected avatar
            		cropAvatar(Uri.fromFile(imageFile));
            	}
    		}
    		else {
    			Toast.makeText(getActivity(), R.string.loadImageFail, Toast.LENGTH_SHORT).show();
    		}
    		break;
    		
    	case com.soundcloud.android.crop.Crop.REQUEST_CROP: //Cropped avatar returned
			imgAvatar = (CircularImageView)getView().findViewById(R.id.profile_avatarImg);
			
            // The local crop is shown at once, before the upload finishes.
            ImageLoader.getInstance().displayImage("file://" + com.soundcloud.android.crop.Crop.getOutput(data).getPath(),
                    imgAvatar, avatarOptions); 
            avatarPath = com.soundcloud.android.crop.Crop.getOutput(data).getPath();
        	
            // Upload metadata is the category and the profile's email; Agent.sendFeed reports
            // progress and the result through uploadCallback.
            JSONObject param = new JSONObject();
            try {
            	param.put("category", "sdc_profile_image");
				param.put("email", profile.getEmail());
				Agent.getInstance().sendFeed(param, avatarPath, uploadCallback);
            	
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
        	
    		// uploadCallback dismisses this dialog on failure, or once offset and size both reach
    		// zero.
    		showUploadDialog();
    		break;
    	}    			
	}

	/**
	 * Maps the clicked view to an action by comparing it with views looked up in the layout. Help,
	 * settings and sync logs start plain activities. The avatar row opens the picker under request
	 * 100. Nickname, device and whatsup set a method code, a title and the current value, which
	 * the final block sends to the editor under request 200. The more button is looked up in the
	 * activity, not the fragment view, and opens the popup menu.
	 */
	@Override
	public void onClick(View v) {
		String title = null;
		String value = "";
		int method = 0;
		Intent intent = null;
		
		if (v == getView().findViewById(R.id.profile_avatar)) {
			intent = new Intent();
        	intent.setClass(getActivity(), MultiImageSelectorActivity.class);
        	// Mode 0 is passed to the picker; onActivityResult uses only the first returned path.
        	intent.putExtra("select_count_mode", 0);
        	startActivityForResult(intent, 100);
		}
		else if (v == getView().findViewById(R.id.profile_nickname)){
			method = 1;
			title = getResources().getString(R.string.nicknameTxt);
			value = profile.getName();
		}
		else if (v == getView().findViewById(R.id.profile_device)) {
			method = 3;
			title = getResources().getString(R.string.deviceTxt);
			value = profile.getSummary() + " " + profile.getTitle();
		}
		else if (v == getView().findViewById(R.id.profile_whatsup)) {
			method = 4;
			title = getResources().getString(R.string.whatsupTxt);
			value = profile.getTag();
		}
		else if (v == getView().findViewById(R.id.profile_help)) {
			//Goto new activity Help
			intent = new Intent();
			intent.setClass(getActivity(), HelpActivity.class);
			startActivity(intent);				
		}
		else if (v == getView().findViewById(R.id.profile_settings)) {
			//Goto new activity Settings
			intent = new Intent();
			intent.setClass(getActivity(), SettingsPreference.class);
			startActivity(intent);			
		}
		else if (v == getView().findViewById(R.id.profile_sync_logs)){
			//Full screen sync logs
			intent = new Intent();
			intent.setClass(getActivity(), SdcSyncLogView.class);
			startActivity(intent);				
		}
		else if (v == getView().findViewById(R.id.profile_avatarImg)) {
			if (profile == null)
				return;
			
			if (TextUtils.isEmpty(profile.getUuid())) {
				intent = new Intent();
	        	intent.setClass(getActivity(), MultiImageSelectorActivity.class);
	        	intent.putExtra("select_count_mode", 0);
	        	startActivityForResult(intent, 100);
			}
			else {
				// The viewer gets a one-item list holding the uuid, plus the email, avatarFlag
				// true and position 0.
				ArrayList<String> bigImageUrls = new ArrayList<String>();
				bigImageUrls.add(profile.getUuid());
		        //Start up the big image activity
				intent = new Intent(getActivity(), A2AimageActivity.class);					
				intent.putExtra("user_email", profile.getEmail());
				intent.putExtra("avatarFlag", true);
				intent.putExtra("current_position", 0);
				intent.putStringArrayListExtra("all_images_url", bigImageUrls);
				startActivity(intent);
			}
		}
		//Special processing for more events
		else if (v == getActivity().findViewById(R.id.sdc_main_ab_more)) {
			showMoreMenu();
		}
		
		// Only the three text rows set title, so no other click reaches the editor.
		if (title != null) {
			intent = new Intent();
			intent.setClass(getActivity(), A2AanynessProfileEdit.class);
			intent.putExtra("com.valsadex.softdatacable.method", method);
			intent.putExtra("com.valsadex.softdatacable.title", title);
			intent.putExtra("com.valsadex.softdatacable.value", value);
			startActivityForResult(intent, 200);
		}
	}

	/**
	 * Turns on onPrepareOptionsMenu, where this fragment sets up the activity's action bar
	 * buttons.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.tabprofile, container, false);
	}

	/**
	 * Closes the store opened in onActivityCreated and sets it to null so refreshProfile stops
	 * early.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (profileStore != null) {
			profileStore.close();
			profileStore = null;
		}
	}

	/**
	 * Each time the menu is prepared, this hides search, invite, log and cloud, removes the search
	 * and log listeners, shows the more button and routes its clicks to onClick. Visibility is
	 * only changed when it differs from the target.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		if (getActivity() != null) {
			RippleView action_bar_search = (RippleView)getActivity().findViewById(R.id.sdc_main_ab_search);
			RippleView action_bar_invite = (RippleView)getActivity().findViewById(R.id.sdc_main_ab_invite);
			RippleView action_bar_more = (RippleView)getActivity().findViewById(R.id.sdc_main_ab_more);
			RippleView action_bar_log = (RippleView)getActivity().findViewById(R.id.sdc_main_ab_log);
			RippleView action_bar_cloud = (RippleView)getActivity().findViewById(R.id.sdc_main_ab_cloud);
			
			action_bar_search.setOnClickListener(null);
			action_bar_log.setOnClickListener(null);
			action_bar_more.setOnClickListener(this);
			
			if (action_bar_search.getVisibility() != View.GONE)
				action_bar_search.setVisibility(View.GONE);
			if (action_bar_invite.getVisibility() != View.GONE)
				action_bar_invite.setVisibility(View.GONE);
			if (action_bar_log.getVisibility() != View.GONE)
				action_bar_log.setVisibility(View.GONE);
			if (action_bar_cloud.getVisibility() != View.GONE)
				action_bar_cloud.setVisibility(View.GONE);

			if (action_bar_more.getVisibility() != View.VISIBLE)
				action_bar_more.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Report opens HelpFeedback; beta opens a web page through ACTION_VIEW. Returns false for
	 * every item.
	 */
	private class MoreMenuListener implements PopupMenu.OnMenuItemClickListener {
		@Override
		public boolean onMenuItemClick(MenuItem item) {			
			switch (item.getItemId()) {
			case R.id.popupProfileReport:
				Intent intent = new Intent();
				intent.setClass(getActivity(), HelpFeedback.class);
				startActivity(intent);				
				break;
					
			case R.id.popupProfileBeta:
				try {
					Uri uri = Uri.parse("https://play.google.com/apps/testing/com.valsadex.softdatacable");
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(it);		
				} catch (Exception e) {
					// No activity can open the link
				}
				break;				
			}
			
			return false;
		}
	}
}
