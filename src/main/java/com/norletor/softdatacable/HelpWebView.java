/*
 * Shows one help page in a WebView. The "extra_title" intent string sets the toolbar title and is
 * compared with string resources to choose a bundled HTML file. The file comes from a "cn/" asset
 * folder for Chinese locales and from "en/" otherwise; a few titles map to remote pages instead. A
 * non-null "extra_url" replaces whatever was chosen. The progress bar stays visible until the page
 * reports 100% progress, and half a second later a main-thread handler message hides it. The back
 * key steps through WebView history before it closes the screen.
 */
package com.norletor.softdatacable;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.valsadex.softdatacable.R;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.Locale;

public class HelpWebView extends ActionBarActivity {
    private WebView webView = null;
    private String title = null;
    /**
     * Shown in onCreate and hidden only by the handler's message 0.
     */
    SmoothProgressBar progressBar = null;
    
    /**
     * Bound to the main looper, so the bar is hidden on the UI thread whichever thread posts the
     * message.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
			case 0:
				// onProgressChanged can report 100 more than once, and each report queues a
				// message; this clears any that are still pending.
				removeMessages(0);
				progressBar.setVisibility(View.INVISIBLE);
				break;
			default:
				removeMessages(msg.what);
				break;
			} // end of switch
		}
    };
    
    
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_webview);
        
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
        	getWindow().setStatusBarColor(getResources().getColor(R.color.appPrimaryColorDark));
        }
        
        Toolbar toolbar = (Toolbar)findViewById(R.id.help_webview_toolbar);
        setSupportActionBar(toolbar);
        
        progressBar = (SmoothProgressBar)findViewById(R.id.help_progressbar);
        // If title is null nothing is loaded below, so the bar stays visible.
        progressBar.setVisibility(View.VISIBLE);
        
        //  set action bar title 
        title = getIntent().getStringExtra("extra_title");
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        webView = (WebView)findViewById(R.id.helpWebView);
        webView.setBackgroundColor(Color.TRANSPARENT);
        
        
        // Without a title no page and no progress listener are set, even when "extra_url" is
        // present.
        if(title != null) {
            String strURI;
            // Only the language code is checked, so every Chinese locale uses the cn folder
            // whatever its region.
            if(Locale.getDefault().getLanguage().equals("zh")) {
                strURI = "file:///android_asset/" + "cn/";
            } else {
                strURI = "file:///android_asset/" + "en/";
            }
            
            // The first matching resource wins. If no title matches and no extra_url is given, the
            // URL is left as just the language folder.
            if(title.equals(getResources().getString(R.string.help_howto_pc))) {
                strURI = strURI + "help_syncpc.html";
            } else if (title.equals(getResources().getString(R.string.help_howto_phone)) ||
                        title.equals(getResources().getString(R.string.help_syncphone_title))) {
                strURI = strURI + "help_syncphone.html";
            } else if (title.equals(getResources().getString(R.string.help_howto_share))) {
                strURI = strURI + "help_superinvitation.html";
            }else if (title.equals(getResources().getString(R.string.help_howtoreport))) {
                strURI = strURI + "help_reportissue.html";
            } else if (title.equals(getResources().getString(R.string.help_faq))) {
	    		strURI = strURI + "help_faq.html";
            } else if (title.equals(getResources().getString(R.string.help_about))) {                
                strURI = strURI + "help_about.html";
            } else if (title.equals(getResources().getString(R.string.help_autosync_folder))) {
	    		strURI = strURI + "help_autosync.html";
            } else if (title.equals(getResources().getString(R.string.help_whatsnew))) {
            	strURI = strURI + "help_whatsnew.html";
            } else if (title.equals(getResources().getString(R.string.autoSyncFCSTitle))) {
                strURI = strURI + "help_cloudstorageservice.html";
            } else if (title.equals(getResources().getString(R.string.pref_libraryTitle))) {
                // These two titles load remote pages instead of bundled assets, so they need a
                // network connection.
                strURI = "http://www.apps.example/sdc/sdc_libraries.html";
            } else if (title.equals(getResources().getString(R.string.pref_ppTitle))) {
                strURI = "http://www.apps.example/privacy_policy.html";
            } else if (title.equals(getResources().getString(R.string.main_connect_friends))) {
                strURI = strURI + "help_connectfriends.html";
            }
            
            
            final String actionUrl = getIntent().getStringExtra("extra_url");
            // An explicit URL overrides the title mapping.
            if(actionUrl != null){
                strURI = actionUrl;
            }
            webView.setWebChromeClient(new WebChromeClient(){
           	 	@Override
           	 	public void onProgressChanged(WebView view, int newProgress){
           	 		// The 500 ms delay keeps the bar visible briefly after the page finishes
           	 		// loading.
           	 		if(newProgress == 100){
           	 			handler.sendEmptyMessageDelayed(0, 500);
           	 		}
           	 	}
            });

			webView.loadUrl(strURI);
        } // end if
        
    } // end of onCreate
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
    	boolean result = true;
    	// Only ACTION_DOWN events are handled here; all other key actions go to the superclass.
    	if(event.getAction() == KeyEvent.ACTION_DOWN) {
    		switch(keyCode){
    		case KeyEvent.KEYCODE_BACK:
    			// Back first walks the WebView's own history, for example links followed inside a
    			// help page, and closes the screen only when there is no history left.
    			if(webView.canGoBack()){
    				webView.goBack();
    			}else{
    				finish();
    			}
    			break;
    		default:
    			result = super.onKeyDown(keyCode, event);
    			break;
    		} // end of switch
    	} else {
    		result = super.onKeyDown(keyCode, event);
    	}
    	
    	return result;
    }
   
    @Override
    public boolean onSupportNavigateUp(){
        // Up always closes the screen, even when there is WebView history.
        finish();
        return true;
    }
}
