/*
 * Hosts three tabbed screens under a custom bottom button bar and decides at launch what the
 * file-manager tab receives and which tab opens first. onCreate reads the launch intent: shared
 * files (single or multiple) are turned into absolute paths and passed to the file-manager tab,
 * and nearby-transfer extras are forwarded the same way. The starting tab comes from the
 * notification type, a share or nearby launch, or the startup preference. The static currentTab
 * links the tab choice, the saved state and selectTab's button highlight. Normal launches also
 * install a crash handler, may load an interstitial, start user registration and count launches
 * for a rating prompt sent through the handler.
 */
package com.norletor.softdatacable;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.app.util.AppUtils;
import com.valsadex.softdatacable.R;
import com.flurry.android.FlurryAgent;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdRequest.ErrorCode;
import com.google.ads.InterstitialAd;
import com.norletor.filemanager.filedialog.FileManager;
import com.norletor.filemanager.filedialog.util.FileUtil;
import com.norletor.softsync.AutoSyncView;

import java.io.File;
import java.util.ArrayList;

public class SoftDataCableMain extends TabActivity implements View.OnClickListener, AdListener {
	/**
	 * Tab number from 1 to 3, matching the tags SoftDataCable, FileManager and HelpDonate. Being
	 * static, it is shared by every instance of this activity and outlives any one of them.
	 */
	private static int currentTab = 2;
	/**
	 * Loaded from the "AdPush" preference with default 10; only the values 6 and 7 cause an
	 * interstitial to be loaded.
	 */
	static int adPush = 0;	
	/**
	 * The launch counter for the rating prompt in onCreate runs only while this equals 1; the
	 * field starts at 0.
	 */
	static int rateFlag = 0;
	Dialog popupDialog;
	
	private TabHost tabHost;
	private RelativeLayout menuBtnOne, menuBtnTwo, menuBtnThree;
	private ImageView btnOneBg, btnTwoBg, btnThreeBg;
	private TextView btnOneTxt, btnTwoTxt, btnThreeTxt;
	
	/**
	 * showTipsDialog reads these texts at the moment it runs.
	 */
	String dialogTitle, dialogMessage, positiveButtonText, negativeButtonText;
	String pendingTextD, pendingTextJ, pendingTextK, pendingTextN;
	int pendingCountE;
	int pendingFlagI = 0;
	int pendingCountH;
	
	
	/**
	 * Static so that other classes can read the ad setting without holding this activity.
	 */
	public static int getAdPush(){
		return adPush;
	}

	/**
	 * onCreate replaces this with the "Ad_UnitId" preference on normal launches.
	 */
	String adUnitId = "YOUR_AD_UNIT_ID";
	InterstitialAd interstitialAd;
			
	/********** handle show Tips dialog message *************/
	final void showTipsDialog(){
		// Any exception while building or showing the dialog is caught and dropped, so the call
		// then shows nothing.
		try{
			TipsDialogBuilder builder = new TipsDialogBuilder(SoftDataCableMain.this);
	        builder.setTitle(dialogTitle);
	        builder.setMessage(dialogMessage);
	        builder.setTipsText(R.string.popupTipsTxt);
	        builder.setPositiveButton(positiveButtonText,new PositiveClickListener(this));
	        builder.setNegativeButton(negativeButtonText, new NegativeClickListener(this));
	        builder.create().show();
		}
        catch(Exception e){
        }
	}
	
   
	/* handle messages */
	public Handler handler = new UiHandler(this); 
    
    
	/**
	 * Asks the content resolver for the DATA column of the URI and returns the first row's value.
	 * It returns null when the cursor is null, has no rows or any step throws.
	 */
	private String resolveUriPath(Uri uri){
		String uriPath = null;
		try{
		    String[] projection = { MediaStore.Files.FileColumns.DATA };
		    Cursor cursor = this.getContentResolver().query(uri, projection, null, null, null);
		    if(cursor == null){
		    	return null;
		    }

		    try{
		    	if(cursor.moveToFirst()){
		    		int colIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
		    		uriPath = cursor.getString(colIndex);
		    	}
		    }
		    finally{
		    	// Closing in finally releases the cursor even when getColumnIndexOrThrow throws
		    	// because the column is missing.
		    	cursor.close();
		    }
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return uriPath;
	}
	
    /** handle preference change **/
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new PrefsChangeListener(this);

    /**
     * Created once per activity instance and started by registerUser; a Thread can be started only
     * once.
     */
    private Thread registerThread = new UserRegisterThread(this); 

    Runnable mainTask = new MainTask(this);

    
    /**write Notification html into file **/
    private String writeNotificationHtml(String fileContent){
    	// Writes the content to notification.html in the cache directory and returns its absolute
    	// path, or null if any step throws.
    	String filePath = null;
    	try 
    	{
    		File dir = this.getCacheDir();
    		if(dir.exists() == false) dir.mkdirs();

    		File file = new File(dir, "notification.html");
    		// Deleting first makes sure createNewFile really creates a new file, since it does
    		// nothing when the file already exists.
    		if(file.exists()){
    			file.delete();
    		}
    		file.createNewFile();
    		
    		FileUtil.writeString(file, fileContent);
    		filePath = file.getAbsolutePath();
    	}
        catch(Exception e)
        {
        }
    	
    	return filePath;
    }
    
    
    /** Register new user **/
   private void registerUser(boolean appValid){
	   // When the "prefs_appValid" preference is still false, an extra background thread sends a
	   // registration request; registerThread is started in both cases.
	   if (appValid == false){
			Thread installThread = new Thread(new UserRegisterRequest(this, "http://www.vendor.example/mobile/RegisterUser.php"));
			installThread.start();
	   }
	   // Calling registerUser a second time on the same instance would start this thread again and
	   // throw IllegalThreadStateException; onCreate calls it once.
	   registerThread.start();
   }
   
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.datacablemain);
        
        // True only for ACTION_SEND or ACTION_SEND_MULTIPLE. A null action, ACTION_MAIN or any
        // other action leaves it false.
        boolean externalStart = false;
        String intentAction = getIntent().getAction();
        if(intentAction != null){
            if(!intentAction.equals(Intent.ACTION_MAIN)){
            	if(intentAction.equals(Intent.ACTION_SEND) || intentAction.equals(Intent.ACTION_SEND_MULTIPLE)){
            		externalStart = true;
            	}
            }
        }
        
        // Must run before selectTab, because it binds the button views. It also resets currentTab
        // to 1, and the tab choice below overwrites that.
        initMenuViews();

        AppPrefs.setContext(AppUtils.getContext());
        AppUtils.applySettings(this);
    	
        tabHost = getTabHost();        
        // A value of 2 marks a launch for a nearby-device transfer; -1 means no tab was requested.
        int mainTab = this.getIntent().getIntExtra("main_tab", -1);
    	
        Intent softDataCableIntent = new Intent(this, Softdatacable.class);
        Intent fileManagerIntent = new Intent(this, FileManager.class);
        // Passes the nearby sender's details on to the file-manager tab; the port falls back to
        // 28004 when the extra is missing.
        if(mainTab == 2)
        {
        	fileManagerIntent.putExtra("com.norletor.filemanager.nearby", true);
        	fileManagerIntent.putExtra("main_nearby_user", this.getIntent().getStringExtra("main_nearby_user"));
        	fileManagerIntent.putExtra("main_nearby_devInfo", this.getIntent().getStringExtra("main_nearby_devInfo"));
        	fileManagerIntent.putExtra("main_nearby_fromIp", this.getIntent().getStringExtra("main_nearby_fromIp"));
        	fileManagerIntent.putExtra("main_nearby_fromPort", this.getIntent().getIntExtra("main_nearby_fromPort", 28004));
        }
        // The action stays MAIN unless a shared file resolves to an existing path below, which
        // switches it to GETFILE or GETFILES.
        fileManagerIntent.setAction(Intent.ACTION_MAIN);
        
        
        if(externalStart == true){            	
          	String action = getIntent().getAction();
        	// A single share uses a file URI's path directly. A content URI is resolved through
        	// the MediaStore DATA column, and only for image, video or audio MIME types. The path
        	// is passed only if the file exists.
        	if(action.equals(Intent.ACTION_SEND)){
        		Uri uri = (Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        		if(uri != null){
        			String uriScheme = uri.getScheme();
        			if(uriScheme != null){
        				if(uriScheme.equals("file")){
        					if(uri.getPath() != null){
            					File included = new File(uri.getPath());
            					if(included.exists()){
            						fileManagerIntent.setAction("com.norletor.filemanager.action.GETFILE");
            						fileManagerIntent.putExtra("com.norletor.filemanager.action.GETFILE.ADDR", included.getAbsolutePath());
            					}        						
        					}
        				}
        				else if(uriScheme.equals("content")){
        					String mimeType = getIntent().getType();
        					// For example, "image/jpeg" or "audio/mpeg" is resolved, while
        					// "text/plain" or a missing type leaves the intent at MAIN.
        					if (mimeType != null && (mimeType.startsWith("image/") || mimeType.startsWith("video/") || mimeType.startsWith("audio/"))){
        						String filePath = resolveUriPath(uri);
        						if(filePath != null){
                					File included = new File(filePath);
                					if(included.exists()){
                						fileManagerIntent.setAction("com.norletor.filemanager.action.GETFILE");
                						fileManagerIntent.putExtra("com.norletor.filemanager.action.GETFILE.ADDR", included.getAbsolutePath());
                					} 
        						}
        					}        					
        				}        				
        			}
        		}
        	}
        	else{
        		// For a multiple share each URI is resolved like a single one, but without the
        		// MIME filter. Null, unresolvable or missing entries are skipped, so three URIs
        		// with one missing file give a list of two paths.
        		ArrayList<Uri> fileList = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        		if(fileList != null){
            		ArrayList<String> fileNamesArrayList = new ArrayList<String>();
            		for(Uri uri : fileList){
            			if(uri != null){
                			String uriScheme = uri.getScheme();
                			// Putting the literal first keeps the check working when the URI has
                			// no scheme.
                			if("file".equals(uriScheme)){
            					if(uri.getPath() != null){
                					File included = new File(uri.getPath());
                					if(included.exists()){
                						fileNamesArrayList.add(included.getAbsolutePath());
                					}        						
            					}
                			}
                			else if("content".equals(uriScheme)){
                				String filePath = resolveUriPath(uri);
                				if(filePath != null){
                					File included = new File(filePath);
                					if(included.exists()){
                						fileNamesArrayList.add(included.getAbsolutePath());
                					}             					
                				}                				
                			}        				
            			}
            		}
            		
            		// GETFILES is set only when at least one path survived; otherwise the file
            		// manager opens normally.
            		if(fileNamesArrayList.size() > 0){
						fileManagerIntent.setAction("com.norletor.filemanager.action.GETFILES");
						fileManagerIntent.putStringArrayListExtra("com.norletor.filemanager.action.GETFILES.ADDR", fileNamesArrayList);
            		}            		
        		}
        	}
        }
        
        
        Intent autoSyncIntent = new Intent(this, AutoSyncView.class);
        // Tabs are added in the order that currentTab numbers them: 1 SoftDataCable, 2
        // FileManager, 3 HelpDonate.
        tabHost.addTab(tabHost.newTabSpec("SoftDataCable").setIndicator("SoftDataCable").setContent(softDataCableIntent));
        tabHost.addTab(tabHost.newTabSpec("FileManager").setIndicator("FileManager").setContent(fileManagerIntent));
        tabHost.addTab(tabHost.newTabSpec("HelpDonate").setIndicator("HelpDonate").setContent(autoSyncIntent));
        
        SharedPreferences sharePre = getSharedPreferences(AppPrefs.getPrefsName(), AppPrefs.getPrefsMode());

		// "syncphone" opens FileManager, "syncpc" opens SoftDataCable, and any other value opens
		// HelpDonate.
		String startPage = sharePre.getString("pref_startup", getResources().getString(R.string.pref_startup_default));
		boolean appValid = sharePre.getBoolean("prefs_appValid", false);
		

		//handle activity start, whether start from app launcher or notification
    	int pushType = this.getIntent().getIntExtra("NotificationType", 0);
    	// NotificationType 0 means a normal launch. 1 opens SoftDataCable, 2 opens FileManager,
    	// and any other value opens HelpDonate.
    	if(pushType == 0){
    		  // Share and nearby launches always open FileManager, whatever the startup preference
    		  // says.
    		  if(externalStart == false && mainTab != 2){
    			  if(startPage.equals("syncphone")){
              		tabHost.setCurrentTabByTag("FileManager"); 
              		currentTab = 2;
              	}
              	else if(startPage.equals("syncpc")){
              		tabHost.setCurrentTabByTag("SoftDataCable");   
              		currentTab = 1;
              	}
              	else{
              		tabHost.setCurrentTabByTag("HelpDonate");   
              		currentTab = 3;
              	}
    		  }
    		  else{
    			  tabHost.setCurrentTabByTag("FileManager");
    			  currentTab = 2;
    		  }
    	}
    	else{
    		if(pushType == 1){
    			tabHost.setCurrentTabByTag("SoftDataCable");   
    			currentTab = 1;
    		}
    		else if(pushType == 2){
    			tabHost.setCurrentTabByTag("FileManager");
    			currentTab = 2;
    		}
    		else {
    			tabHost.setCurrentTabByTag("HelpDonate");   
    			currentTab = 3;
    		}
    	}    	
  
        //tabWigget button style
    	selectTab(currentTab);
        
        // onDestroy unregisters this listener.
        sharePre.registerOnSharedPreferenceChangeListener(prefsListener);   

        // Share launches skip the crash handler, ads, registration and the rating counter.
        if(externalStart == false){
            //handle uncaught exceptions
            Thread.setDefaultUncaughtExceptionHandler(new CrashReportHandler(this.getBaseContext(), 
            		PendingIntent.getActivity(this.getBaseContext(),0,new Intent(getIntent()),0)));
        	// The default 10 matches neither 6 nor 7, so no interstitial is loaded unless the
        	// preference says so.
        	adPush = sharePre.getInt("AdPush", 10);
        	adUnitId = sharePre.getString("Ad_UnitId", "YOUR_AD_UNIT_ID");    		
    		if(adPush == 6 || adPush == 7){   			
    			loadInterstitialAd(); 
    		}
    		
    		registerUser(appValid);
    		
            //at each main UI pop up, record the pop up times
    		boolean hasRated = sharePre.getBoolean("user_rated", false);
    		if(hasRated == false){
                if(rateFlag == 1){
            		int popupTimes = sharePre.getInt("prefs_voted", 1);
            		// Each count n from 5k-4 to 5k gives popCount k, and only n = 5k divides by
            		// 5k. For example, 5, 10 and 15 fire, and 6 gives 6 % 10 = 6, so the prompt
            		// comes on every fifth launch.
            		int popCount = ((popupTimes - 1)/5) + 1;
            		if(popupTimes % (popCount * 5) == 0){
            			handler.sendEmptyMessageDelayed(2, 3000);  //after 3 seconds, pop up		
            		}
            		
            		// The count is raised and committed whether or not the prompt was scheduled
            		// this time.
            		popupTimes++;
            		SharedPreferences.Editor edit = sharePre.edit();
            		edit.putInt("prefs_voted", popupTimes);
            		edit.commit();
                }    			
    		}

    	}
    }

    
    /**
     * Binds the three bar buttons to onClick and the views that selectTab recolours, then picks
     * the bar background from the theme.
     */
    private void initMenuViews(){
    	menuBtnOne = (RelativeLayout) findViewById(R.id.menu_btnOne);
		menuBtnOne.setOnClickListener(this);
		menuBtnTwo = (RelativeLayout) findViewById(R.id.menu_btnTwo);
		menuBtnTwo.setOnClickListener(this);
		menuBtnThree = (RelativeLayout) findViewById(R.id.menu_btnThree);
		menuBtnThree.setOnClickListener(this);

		btnOneBg = (ImageView)findViewById(R.id.btnOneBg);
		btnTwoBg = (ImageView)findViewById(R.id.btnTwoBg);
		btnThreeBg = (ImageView)findViewById(R.id.btnThreeBg);
		
		btnOneTxt = (TextView) findViewById(R.id.btnOneTxt);
		btnTwoTxt = (TextView) findViewById(R.id.btnTwoTxt);
		btnThreeTxt = (TextView) findViewById(R.id.btnThreeTxt);
		
		SharedPreferences prefs = getSharedPreferences(AppPrefs.getPrefsName(), AppPrefs.getPrefsMode());
		// The theme name comes from "prefs_theme_list". Theme_Sherlock gets the transparent bar,
		// and any other theme gets the solid one.
		int appTheme = AppUtils.getThemeId(prefs.getString("prefs_theme_list", ""));
		
		LinearLayout bottomPanelLayout = (LinearLayout) findViewById(R.id.BottomPanelContent);		
		if(appTheme == R.style.Theme_Sherlock){
			bottomPanelLayout.setBackgroundResource(R.drawable.abs__ab_transparent_dark_holo);		
		}
		else{
			bottomPanelLayout.setBackgroundResource(R.drawable.abs__ab_bottom_solid_dark_holo);
		}
		
		//default tab
		currentTab = 1;
    }
    
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result for request 1 marks the user as rated, whatever the resultCode, and that
		// stops later rating prompts.
		if(requestCode == 1){
			SharedPreferences prefs = getSharedPreferences(AppPrefs.getPrefsName(), AppPrefs.getPrefsMode());
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("user_rated", true);
			editor.commit();
		}
	}

    
	@Override
	public void onClick(View v) {
		// Views are compared by reference with the three bound buttons; clicks from any other view
		// do nothing.
		if(v == menuBtnOne){
			tabHost.setCurrentTabByTag("SoftDataCable");
			selectTab(1);

		}
		else if(v == menuBtnTwo){
			tabHost.setCurrentTabByTag("FileManager");	
			selectTab(2);
		}
		else if(v == menuBtnThree){
			tabHost.setCurrentTabByTag("HelpDonate");
			selectTab(3);
		}
	}

	/**
	 * Stores the tab number, greys all three buttons, then highlights the chosen one. A number
	 * outside 1 to 3 leaves all three grey.
	 */
	private void selectTab(int tabNo){
		currentTab = tabNo;
		
		btnOneBg.setBackgroundResource(R.drawable.tab_btn_bggrey);
		btnTwoBg.setBackgroundResource(R.drawable.tab_btn_bggrey);
		btnThreeBg.setBackgroundResource(R.drawable.tab_btn_bggrey);
		
		btnOneTxt.setTextColor(getResources().getColor(R.color.grey));
		btnTwoTxt.setTextColor(getResources().getColor(R.color.grey));
		btnThreeTxt.setTextColor(getResources().getColor(R.color.grey));
		
		switch(tabNo){
		case 1:
			btnOneBg.setBackgroundResource(R.drawable.bgtop);
			btnOneTxt.setTextColor(getResources().getColor(R.color.white));
			break;
			
		case 2:
			btnTwoBg.setBackgroundResource(R.drawable.bgtop);
			btnTwoTxt.setTextColor(getResources().getColor(R.color.white));
			break;
			
		case 3:
			btnThreeBg.setBackgroundResource(R.drawable.bgtop);
			btnThreeTxt.setTextColor(getResources().getColor(R.color.white));
			break;
		}
			
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    // Each onStart opens an analytics session, and the matching onStop closes it.
	    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

	}

	@Override
	protected void onStop() {
	   super.onStop();
	   FlurryAgent.onEndSession(this);

	}
	
	protected void onRestoreInstanceState(Bundle savedInstanceState){
		  super.onRestoreInstanceState(savedInstanceState);
		  // Only the static field is restored here; onResume then applies its highlight.
		  currentTab = savedInstanceState.getInt("current_tab");
	}
	
	protected void onSaveInstanceState(Bundle out){
		super.onSaveInstanceState(out);
		out.putSerializable("current_tab", currentTab);
	}

	/**
	 * Re-applies the highlight from currentTab, which a restore or another instance may have
	 * changed.
	 */
	protected void onResume(){
		super.onResume();
		selectTab(currentTab);
	}  
	
	@Override
	protected void onPause() {
		super.onPause();
	}	
	
	/**
	 * Removes the listener registered in onCreate so the preferences stop calling back into this
	 * activity.
	 */
	protected void onDestroy() {
	    super.onDestroy();
	    // Unregister the preference change listener
	    SharedPreferences sharePre = getSharedPreferences(AppPrefs.getPrefsName(), AppPrefs.getPrefsMode());
	    sharePre.unregisterOnSharedPreferenceChangeListener(prefsListener);
	    
	}
	
	/**
	 * Loading runs asynchronously; when it succeeds, onReceiveAd is called with this ad.
	 */
	private void loadInterstitialAd(){
		interstitialAd = new InterstitialAd(this, "YOUR_AD_UNIT_ID");
		interstitialAd.setAdListener(this);
		AdRequest adRequest = new AdRequest();	  
		interstitialAd.loadAd(adRequest);	
	}
	
	/**
	 * These ad events need no action here.
	 */
	@Override
	public void onDismissScreen(Ad arg0) {		
	}

	@Override
	public void onFailedToReceiveAd(Ad arg0, ErrorCode arg1) {		
	}

	@Override
	public void onLeaveApplication(Ad arg0) {		
	}

	@Override
	public void onPresentScreen(Ad arg0) {		
	}

	@Override
	public void onReceiveAd(Ad arg0) {
		// Only this activity's own interstitial counts; it sends message 1 to the handler after
		// 1.5 seconds.
		if(arg0 == interstitialAd){
			handler.sendEmptyMessageDelayed(1, 1500);
		}
	}

}
