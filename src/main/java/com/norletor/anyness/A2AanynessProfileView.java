/*
 * Shows a profile screen either for this device's own profile, which can be edited, or for another
 * user's profile, which is read-only; the mode depends on whether a "viewprofile.imei" extra is
 * present. onCreate opens a ProfileStore, loads the profile or builds a default one, fills the
 * views and loads the avatar. Tapping a row starts the editor with request code 200.
 * onActivityResult writes any changed value into the profile, stores it, uploads it and sets a
 * result for the caller. Changing the avatar takes three steps: the picker (100), then Crop, then
 * the save button, which uploads the cropped file; the store is closed in onDestroy.
 */
package com.norletor.anyness;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valsadex.util.AppUtils;
import com.valsadex.sync.SyncClient;
import com.valsadex.sync.UploadCallback;
import com.valsadex.sdc.multi_image_selector.MultiImageSelectorActivity;
import com.valsadex.softdatacable.R;
import com.norletor.softdatacable.SdcConfig;
import com.norletor.softsync.ProfileStore;
import com.norletor.widgets.CircularImageView;
import com.soundcloud.android.crop.Crop;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class A2AanynessProfileView extends ActionBarActivity implements View.OnClickListener
{
	/**
	 * Opened in onCreate and closed in onDestroy; every update in onActivityResult goes through
	 * it, so it must be open while the activity is alive.
	 */
	ProfileStore profileStore = null;

	private LinearLayout avatarButton , nicknameRow ,deviceRow , whatsupRow;
	/**
	 * Never null once onCreate finishes, because a missing stored profile is replaced by a default
	 * or placeholder.
	 */
	ProfileData profile;
	FrameLayout saveButton;
	private DisplayImageOptions imageOptions;
	SmoothProgressBar progressBar;
	/**
	 * Set only when a crop result arrives, and read by the save button, which becomes clickable at
	 * that same point.
	 */
	private String avatarPath;
	private UploadCallback uploadCallback = new ProfileUploadListener(this);
	
    /**
     * Crops into the cache directory using a file name made of the device id and the current
     * milliseconds, squared and capped at 512x512; the result comes back to onActivityResult under
     * Crop.REQUEST_CROP.
     */
    private void cropAvatar(Uri uri)
    {  
    	File dest = new File(getCacheDir(), AppUtils.getDeviceId(this)+"_"+System.currentTimeMillis()+".jpg");
        Uri destination = Uri.fromFile(dest);
        new Crop(uri).output(destination).asSquare().withMaxSize(512, 512).start(this);
    }	

	@Override
	public boolean onSupportNavigateUp()
	{
		this.finish();
		return true;
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// Cancelled or failed results from the picker, editor or cropper are ignored.
    	if(resultCode == RESULT_OK)
    	{
	    	switch(requestCode)
	    	{
	    		case 100: 			//替换用户头像
	    			// The picker may return several paths, but only the first one is used.
	    			ArrayList<String> path = data.getStringArrayListExtra("com.valsadex.softdatacable.fileaddr");
	                if(path != null && path.size()>0)
	                {
	                    File selectedFile = new File(path.get(0));
	                    // A returned path that is not an existing file is dropped without a toast;
	                    // the toast appears only when the list is null or empty.
	                    if(selectedFile.isFile() && selectedFile.exists())
	                    	cropAvatar(Uri.fromFile(selectedFile));
	                }else
	                	Toast.makeText(this,R.string.loadImageFail, Toast.LENGTH_SHORT).show();
	    			break;
	    		case 200: 			//更新用户信息
	    			// A missing method extra defaults to 0, which the check below rejects.
	    			int method = data.getIntExtra("com.valsadex.softdatacable.method", 0);
	    			String value = data.getStringExtra("com.valsadex.softdatacable.value");
	    			
	    			if(value != null && method > 0)
	    			{
	    				boolean redraw = false;
	    				TextView nicknameTxt = (TextView) findViewById(R.id.profile_nicknameTxt) ,
	    					deviceTxt = (TextView) findViewById(R.id.profile_deviceTxt) ,
	    					whatsupTxt = (TextView) findViewById(R.id.profile_whatsupTxt);
	    				switch(method)
	    				{
	    				case 1:
	    					if(!profile.getNickname().equals(value))
	    					{
	    						profile.setNickname(value);
	    						nicknameTxt.setText(value);
	    						// Besides the profile, the nickname is saved to shared preferences
	    						// under "directpush_username".
	    						SharedPreferences share_sdc = getSharedPreferences(SdcConfig.getPrefsName(), SdcConfig.getPrefsMode());
	    						SharedPreferences.Editor editor = share_sdc.edit();
	    			        	editor.putString("directpush_username", value);
	    			        	editor.commit();
	    						redraw = true;
	    					}
	    					break;
	    				case 2:
	    					if(!profile.getEmail().equals(value))
	    					{
	    						profile.setEmail(value);
	    						redraw = true;
	    					}
	    					break;
	
	    				case 3:
	    					// Compares against the same "brand model" text that onClick sent to
	    					// the editor. The edited text is stored whole as the model and the
	    					// brand is cleared, so onCreate later shows an empty brand, a space,
	    					// then the text.
	    					if(!(profile.getDeviceBrand() + " " + profile.getDeviceModel()).equals(value))
	    					{
	    						profile.setDeviceModel(value);
	    						profile.setDeviceBrand("");
	    						deviceTxt.setText(value);
	    						redraw = true;
	    					}
	    					break;

	    				case 4:
	    					// isEmpty guards the equals call against a null whatsup, and an empty
	    					// current value always counts as a change; for example, current "" and
	    					// new "" still set redraw.
	    					if(TextUtils.isEmpty(profile.getWhatsup()) || !profile.getWhatsup().equals(value))
	    					{
	    						profile.setWhatsup(value);
	    						whatsupTxt.setText(value);
	    						redraw = true;
	    					}
	    					break;
	    				}
	    				
	    				// Only a real change tells the caller, stamps the update time, saves the
	    				// profile locally and uploads it.
	    				if(redraw)
	    				{
	    					Intent data_updated = new Intent();
	    					data_updated.putExtra("profile.updated", 200);
	
	    					// When this activity is embedded in a parent activity, the result has
	    					// to go on the parent so that it reaches the original caller.
	    					if(this.getParent() == null)
	    						this.setResult(RESULT_OK, data_updated);
	    					else
	    						this.getParent().setResult(RESULT_OK, data_updated);
	    					
	    					profile.setUpdateTime(System.currentTimeMillis());
	    					profileStore.updateProfile(profile);
	    					SyncClient.getInstance().getProfileApi().uploadProfile(profile, new ProfileSaveListener(this));
	    				}
	    			}
	    			break;
	    		
	    		case Crop.REQUEST_CROP:
	    			CircularImageView avatarImg = (CircularImageView) findViewById(R.id.profile_avatarImg);
	    			ImageLoader.getInstance().displayImage("file://" + Crop.getOutput(data).getPath(), avatarImg, imageOptions);
	    			
	    			avatarPath = Crop.getOutput(data).getPath();
	    			saveButton.setVisibility(View.VISIBLE);
	    			saveButton.setOnClickListener(this);
	    			break;
	    	}
    	}
    }    
    
	@Override
	public void onClick(View v)
	{
		// Only the text rows set title, which launches the editor below; the avatar and save
		// branches leave it null.
		String title = null;
		String value = "";
		int method = 0;
		
		if(v == avatarButton)
		{
	        Intent intent = new Intent();
	        intent.setClass(this, MultiImageSelectorActivity.class);
	        intent.putExtra("select_count_mode", 0);
	        startActivityForResult(intent, 100);
		}
		else if(v == nicknameRow)
		{
			title = this.getResources().getString(R.string.nicknameTxt);
			method = 1;
			value = profile.getNickname();
		}
		else if(v == deviceRow)
		{
			title = this.getResources().getString(R.string.deviceTxt);
			method = 3;
			value = profile.getDeviceBrand() + " " + profile.getDeviceModel();
		}
		else if(v == whatsupRow)
		{
			title = this.getResources().getString(R.string.whatsupTxt);
			method = 4;
			value = profile.getWhatsup();
		}
		else if(v == saveButton)
		{
			progressBar.setVisibility(View.VISIBLE);
			// The progress bar takes the save button's place while the avatar upload runs.
			saveButton.setVisibility(View.INVISIBLE);
			
			JSONObject extra = new JSONObject();
			try {
				// The upload is tagged with a fixed category and the profile's email.
				extra.put("category", "sdc_profile_image");
				extra.put("email", profile.getEmail());
				SyncClient.getInstance().uploadFile(extra, avatarPath, uploadCallback);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		if(title != null)
		{
	        Intent intent = new Intent();
	        intent.setClass(this, A2AanynessProfileEdit.class);
	        intent.putExtra("com.valsadex.softdatacable.method", method);
	        intent.putExtra("com.valsadex.softdatacable.title", title);
	        intent.putExtra("com.valsadex.softdatacable.value", value);
	        startActivityForResult(intent, 200);
		}
	}

	@TargetApi(21)
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a2aanyness_profile);
		
		// Colouring the status bar needs API 21, which is why the method carries @TargetApi.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			getWindow().setStatusBarColor(getResources().getColor(R.color.appPrimaryColorDark));

		Toolbar mActionBarToolbar = (Toolbar) findViewById(R.id.profile_view_toolbar);
		setSupportActionBar(mActionBarToolbar);
		
		// A null extra means this device's own profile; any value means another user's profile,
		// looked up by that value.
		String imei = getIntent().getStringExtra("viewprofile.imei");
		if(imei == null)
			getSupportActionBar().setTitle(getResources().getString(R.string.profileTxt));
		else
			getSupportActionBar().setTitle(getResources().getString(R.string.userProfileTxt));
		
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		avatarButton = (LinearLayout) findViewById(R.id.profile_avatar);
		nicknameRow = (LinearLayout) findViewById(R.id.profile_nickname);
		deviceRow = (LinearLayout) findViewById(R.id.profile_device);
		whatsupRow = (LinearLayout) findViewById(R.id.profile_whatsup);
		saveButton = (FrameLayout) findViewById(R.id.provile_view_save);
		progressBar = (SmoothProgressBar) findViewById(R.id.help_progressbar);
		progressBar.setVisibility(View.INVISIBLE);

		// Click listeners are attached only in own-profile mode, so another user's profile cannot
		// be edited.
		if(imei == null)
		{
			avatarButton.setOnClickListener(this);
			nicknameRow.setOnClickListener(this);
			deviceRow.setOnClickListener(this);
			whatsupRow.setOnClickListener(this);
		}
		
		profileStore = new ProfileStore(this);
		profileStore.open();
		
		String email = imei;
		// The store key is the passed imei, or this device's id for its own profile.
		if(email == null) email = AppUtils.getDeviceId(this);
		
		profile = profileStore.getProfile(email);

		if(profile == null)
		{
			// A missing own profile is built from the configured user name and the Build fields
			// and then inserted. A missing profile for another user gets "unknown" placeholders
			// and is not stored.
			if(imei == null)
			{
				String nickname = SdcConfig.getUserName();
				profile = new ProfileData(email , nickname , nickname, Build.MODEL, Build.MANUFACTURER, "", System.currentTimeMillis(), Build.MANUFACTURER + " " + Build.MODEL, 0L);
				profileStore.insertProfile(profile);
			}
			else
			{
				String unknown = this.getResources().getString(R.string.unknown);
				profile = new ProfileData("" , unknown , unknown, unknown, "", unknown, System.currentTimeMillis(), "", System.currentTimeMillis());
			}
		}
		
		TextView nicknameTxt = (TextView) findViewById(R.id.profile_nicknameTxt) ,
			deviceTxt = (TextView) findViewById(R.id.profile_deviceTxt) ,
			whatsupTxt = (TextView) findViewById(R.id.profile_whatsupTxt);
		
		nicknameTxt.setText(profile.getNickname());
		deviceTxt.setText(profile.getDeviceBrand() + " " + profile.getDeviceModel());
		whatsupTxt.setText(profile.getWhatsup());
		
		CircularImageView avatarImg = (CircularImageView) findViewById(R.id.profile_avatarImg);			
		String uri = null;
		// An empty avatar falls back to the default drawable. Otherwise the URL is built with the
		// profile's email for the own profile, or with the configured user name for another
		// user's.
		if(TextUtils.isEmpty(profile.getAvatar()))
			uri = "drawable://" + AppUtils.getDefaultAvatarRes();
		else
		{
			if(imei == null)
				uri = AvatarUrls.getUrl(profile.getAvatar(), profile.getEmail());
			else
				uri = AvatarUrls.getUrl(profile.getAvatar(), SdcConfig.getUserName());
		}
		
		imageOptions = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.avatar_image_loading)
        .showImageForEmptyUri(AppUtils.getDefaultAvatarRes())
        .showImageOnFail(AppUtils.getDefaultAvatarRes())
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .build();
		
		// The image loader has to be initialised before displayImage is called.
		if(!ImageLoader.getInstance().isInited()) AppUtils.initImageLoader(this);
    	ImageLoader.getInstance().displayImage(uri, avatarImg, imageOptions);
    	
		SharedPreferences share_sdc = getSharedPreferences(SdcConfig.getPrefsName(), SdcConfig.getPrefsMode());
		// Falls back to "InitialUser" when no token has been saved; SyncClient must be set up
		// before the uploads that onClick and onActivityResult start.
		String token = share_sdc.getString("pref_sdc_token", "InitialUser");
		SyncClient.getInstance().init(this, token);
	}
	

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The null check and the reset mean the store is closed at most once.
		if(profileStore != null)
		{
			profileStore.close();
			profileStore = null;
		}
	}


}
