/*
 * Shows the help menu and routes each tapped row to another screen. Most rows start HelpWebView
 * with only a localized title in "extra_title", and HelpWebView matches that title against the
 * same string resources to pick the page. The issue row opens HelpFeedback, and the share row
 * opens a system chooser. The rate row opens the app's store page with request code 1, and
 * onActivityResult then sets the "prefs_sdc_rated" flag. A "what's new" badge appears while the
 * stored "prefs_newversion" differs from the installed versionName, and opening What's new with
 * the badge showing stores the current version.
 */
package com.norletor.softdatacable;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valsadex.softdatacable.R;

/**
 * Acts as its own click listener, so the single onClick serves every row registered in initViews.
 */
public class HelpActivity extends ActionBarActivity implements View.OnClickListener{
    
    private LinearLayout aboutLayout;
    private LinearLayout commentLayout;
    private LinearLayout shareLayout;
    private LinearLayout reportIssueLayout;
    private LinearLayout faqLayout;
    private LinearLayout howToPcLayout;
    private LinearLayout howToPhoneLayout;
    private LinearLayout autoSyncLayout;
    private LinearLayout howToShareLayout;
    private LinearLayout whatsNewLayout;
    /**
     * The installed versionName, or "unknown" if the package lookup fails; onCreate sets it and
     * the What's new branch writes it to preferences.
     */
    private String appVersion;
    
    /**
     * Must run after setContentView, because findViewById only finds views in the inflated layout;
     * a layout without one of these ids gives null, and the setOnClickListener call on it then
     * throws.
     */
    private void initViews(){
        howToPcLayout = (LinearLayout)findViewById(R.id.helpHowtoPcLayout);
        howToPhoneLayout = (LinearLayout)findViewById(R.id.helpHowtoPhoneLayout);
        autoSyncLayout = (LinearLayout)findViewById(R.id.helpAutoSyncLayout);
        howToShareLayout = (LinearLayout)findViewById(R.id.helpHowtoShareLayout);
        reportIssueLayout = (LinearLayout)findViewById(R.id.helpHowToReportIssueLayout);
        faqLayout = (LinearLayout)findViewById(R.id.helpHowToFaqLayout);
        shareLayout = (LinearLayout)findViewById(R.id.helpShareLayout);
        commentLayout = (LinearLayout)findViewById(R.id.helpCommentLayout);
        

		aboutLayout = (LinearLayout)findViewById(R.id.helpAboutLayout);
		whatsNewLayout = (LinearLayout)findViewById(R.id.helpWhatsNewLayout);
		
		howToPcLayout.setOnClickListener(this);
		howToPhoneLayout.setOnClickListener(this);
		autoSyncLayout.setOnClickListener(this);
		howToShareLayout.setOnClickListener(this);
		
        reportIssueLayout.setOnClickListener(this);
        faqLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        commentLayout.setOnClickListener(this);
        
        aboutLayout.setOnClickListener(this);
        whatsNewLayout.setOnClickListener(this);
	}
    
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Request code 1 comes only from the rate row. Any return from the store screen, whatever
        // resultCode is, marks the app as rated; the flag is written only once.
        if(requestCode == 1){
            SharedPreferences preferences = getSharedPreferences(AppConfig.getAppName(), AppConfig.getMode());
            boolean rated = preferences.getBoolean("prefs_sdc_rated", false);
            if(!rated){
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("prefs_sdc_rated", true);
                editor.commit();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Rows are told apart by reference equality with the fields filled in initViews. Each
        // HelpWebView row passes a title that HelpWebView compares with the same resource, so the
        // title is also the key that selects the page.
        if(v == howToPcLayout){
            Intent intent = new Intent();
            intent.setClass(this, HelpWebView.class);
            intent.putExtra("extra_title", getResources().getString(R.string.help_howto_pc));
            startActivity(intent);
        } else if (v == howToPhoneLayout){
            Intent intent = new Intent();
            intent.setClass(this, HelpWebView.class);
            intent.putExtra("extra_title", getResources().getString(R.string.help_howto_phone));
            startActivity(intent);
        } else if (v == autoSyncLayout) {
            Intent intent = new Intent();
            intent.setClass(this, HelpWebView.class);
            intent.putExtra("extra_title", getResources().getString(R.string.help_autosync_folder));
            startActivity(intent);
        } else if (v == howToShareLayout) {
            Intent intent = new Intent();
            intent.setClass(this, HelpWebView.class);
            intent.putExtra("extra_title", getResources().getString(R.string.help_howto_share));
            startActivity(intent);
        } else if(v == reportIssueLayout){
            Intent intent = new Intent();
            // The feedback screen takes no extras.
            intent.setClass(this, HelpFeedback.class);
            startActivity(intent);
        }else if (v == faqLayout){
            Intent intent = new Intent();
            intent.setClass(this, HelpWebView.class);
            intent.putExtra("extra_title", getResources().getString(R.string.help_faq));
            startActivity(intent);
            
        } else if (v == commentLayout){
            // The store details URI for the app's package is started for a result so that
            // onActivityResult can record the rating.
            Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                    + "com.valsadex.softdatacable"));
            try{
                startActivityForResult(intent, 1);
            } catch (Exception e){
                e.printStackTrace();
            }
        } else if (v == aboutLayout){
            Intent intent = new Intent();
            intent.setClass(this, HelpWebView.class);
            intent.putExtra("extra_title", getResources().getString(R.string.help_about));
            startActivity(intent);
        } else if (v == whatsNewLayout) {
        	ImageView imageView = (ImageView)findViewById(R.id.whatsnewImg);
        	// The preference is written only while the badge is visible, so a repeat tap does not
        	// rewrite it. The badge stays visible in this instance; only the next onCreate leaves
        	// it hidden.
        	if(imageView.getVisibility() == View.VISIBLE) {
        		SharedPreferences preferences = getSharedPreferences(AppConfig.getAppName(), AppConfig.getMode());
        		SharedPreferences.Editor editor = preferences.edit();
        		editor.putString("prefs_newversion", appVersion);
        		editor.commit();
        	}
        	Intent intent = new Intent();
        	intent.setClass(this, HelpWebView.class);
        	intent.putExtra("extra_title", getResources().getString(R.string.help_whatsnew));
        	startActivity(intent);
        } else if( v == shareLayout){
            // Plain-text share with a localized subject and body; the chooser lets the user pick
            // the receiving app each time.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT,getString(R.string.shareSubject));
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.shareContent));
            startActivity(Intent.createChooser(intent, getString(R.string.shareTitle)));
        }
    }
    
    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.help);
        
        // setStatusBarColor exists only from API 21, so older devices keep the default status bar.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
        	getWindow().setStatusBarColor(getResources().getColor(R.color.appPrimaryColorDark));
        }
        
        Toolbar toolbar = (Toolbar)findViewById(R.id.help_main_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.help_about_title));
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        // The up arrow is enabled here and handled by onSupportNavigateUp.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        initViews();
    	try {
    		// getPackageInfo on the app's own package name; the "unknown" fallback is still a real
    		// string, so the comparison below and the What's new branch never see null.
    		appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    	} catch(PackageManager.NameNotFoundException e) {
    		appVersion = "unknown";
    	}
    	SharedPreferences preferences = getSharedPreferences(AppConfig.getAppName(), AppConfig.getMode());
    	// On first launch nothing is stored and the default empty string differs from the version
    	// name, so the badge shows. The badge then shows again after any update that changes
    	// versionName.
    	String lastVersion = preferences.getString("prefs_newversion", "");
    	if(!lastVersion.equals(appVersion)) {
    		ImageView imageView = (ImageView)findViewById(R.id.whatsnewImg);
    		imageView.setVisibility(View.VISIBLE);
    	} 
    	
    } // end of onCreate


    

    /**
     * These lifecycle overrides only call the superclass.
     */
    @Override
    protected void onDestroy(){
        super.onDestroy();
    }
    
    
    @Override
    protected void onResume(){
        super.onResume();
    }
    
    
    @Override
    protected void onStart(){
        super.onStart();
    }
    
    @Override
    protected void onStop(){
        super.onStop();
    }
    
    
    @Override
    public boolean onSupportNavigateUp(){
        // Finishing returns to whichever screen started this one.
        finish();
        return true;
    }
       
}
