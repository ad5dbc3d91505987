/*
 * Collects a problem report and hands it to an email app. The toolbar's send action (menu item id
 * 1) calls sendFeedback. That method rejects an empty comment, then appends device model, SDK
 * level, manufacturer, package version, and the storage paths reported by SdcUtils. If the log box
 * is checked it also appends every line of /proc/mounts. The text goes out as an ACTION_SEND
 * chooser. Any exception thrown while building the report opens the "how to report" help page in
 * HelpWebView instead.
 */
package com.norletor.softdatacable;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.valsadex.softdatacable.R;
import com.valsadex.util.SdcUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class HelpFeedback extends ActionBarActivity {
	
	private void sendFeedback(){
	    try{
    		EditText myEdit = (EditText)findViewById(R.id.feedbackTxt);
    		String strComment = myEdit.getText().toString().trim();
    		
    		
    		// After trim, a comment made only of whitespace counts as empty. It shows an error
    		// toast, plays the help_action animation on the field, and sends nothing.
    		if(strComment == null || (strComment != null && strComment.length() == 0)){
    			Toast.makeText(this, R.string.issueEmptyError, Toast.LENGTH_SHORT).show();
    			myEdit.startAnimation(AnimationUtils.loadAnimation(this, R.anim.help_action));
    			return;
    		}
    		
    		
    		
    		String datetime = null;
    		// The subject date is month-day-year, zero-padded and split by hyphens, in the
    		// device's current time zone; it fills the placeholder in the issueReportTxt string.
    		DateFormat df = new SimpleDateFormat("MM-dd-yyyy");
    		Calendar cal = Calendar.getInstance();
    		cal.setTimeInMillis(System.currentTimeMillis());
    		datetime = df.format(cal.getTime());
    		
    		String emailSubject = ""+getResources().getString(R.string.issueReportTxt, datetime);
    		String emailText = strComment;
    		emailText += "\n------\n";
    		
    		emailText += "\nPhone model: " + android.os.Build.MODEL;
    		emailText += "\nOS version: " + android.os.Build.VERSION.SDK_INT;
    		emailText += "\nBrand: " + android.os.Build.MANUFACTURER;
    		// getPackageInfo can throw NameNotFoundException; the outer catch handles it by
    		// opening the help page instead of sending.
    		emailText += "\nVersion: " + getPackageName() + "_" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    		emailText += " ("+getPackageManager().getPackageInfo(getPackageName(), 0).versionCode + ")";
    		
    		emailText += "\n\nInternal storage: " + Environment.getExternalStorageDirectory().getAbsolutePath();
    		
    		emailText += "\n\nRaw storage: \n";
    		// Each path from both SdcUtils lists goes on its own line, and an empty list adds only
    		// its heading.
    		ArrayList<String> storages = SdcUtils.getStoragePaths();		
    		for(int m=0; m<storages.size(); m++ ) {
    			emailText += storages.get(m) + "\n";
    		}
    		
    		emailText += "\nPlatform storage: \n";
    		ArrayList<String> dirs = SdcUtils.getExternalStorageDirs(HelpFeedback.this);
    		for(int m=0; m<dirs.size(); m++ ) {
    			emailText += dirs.get(m) + "\n";
    		}
    		
    		
    		CheckBox checkBox = (CheckBox)findViewById(R.id.feedbackCheckLog);
    		// Each line of /proc/mounts is appended with a leading newline. A read error is only
    		// logged, and the lines read before it stay in the report.
    		if(checkBox.isChecked()){
    		    emailText += "\n\nFile system:";
    			
    			// add file system data
    		    BufferedReader br = null;
    		    try{
    		        br = new BufferedReader(new FileReader("/proc/mounts"));
    	            String line = br.readLine();
    	            while(line != null){
    	                emailText += "\n" + line;
    	                line = br.readLine();
    	            }
                } catch (FileNotFoundException e){
                    e.printStackTrace();
                } catch (IOException e){
                    e.printStackTrace();
                } finally {
                    // The reader is closed even after a read error; a failure to close is ignored
                    // so that sending goes on.
                    if(br != null){
                        try{
                            br.close();
                        } catch (IOException e){
                            
                        }
                    }
                }

    		}
    		
    		// send the report by email
    		String addressee[] = {"feedback@apps.example"};
    		// EXTRA_EMAIL takes an array of recipients. The chooser has an empty title and lets
    		// the user pick the email client.
    		Intent it = new Intent(Intent.ACTION_SEND);
    		it.putExtra(Intent.EXTRA_EMAIL, addressee);		
    		it.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
    		it.putExtra(Intent.EXTRA_TEXT, emailText);
    		it.setType("text/plain");
    		startActivity(Intent.createChooser(it, ""));
    		
    		// This toast appears as soon as the chooser starts, not after the email is actually
    		// sent.
    		Toast.makeText(this, R.string.sendIssueEmail, Toast.LENGTH_SHORT).show();
    		
    		
	    } catch (Exception e) {
	        // Any failure while building or sending the report leads to the same fallback page.
	        Intent intent = new Intent();
	        intent.setClass(this, HelpWebView.class);
	        intent.putExtra("extra_title", getResources().getString(R.string.help_howtoreport));
	        startActivity(intent);
	    }
	}
	
	@Override
    @SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.feedback);
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
        	getWindow().setStatusBarColor(getResources().getColor(R.color.appPrimaryColorDark));
        }
		
		Toolbar toolbar = (Toolbar)findViewById(R.id.feedback_main_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.help_howtoreport));
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		super.onCreateOptionsMenu(menu);
		// Adds the send item with group 0, item id 1 and order 1; onOptionsItemSelected matches on
		// that id 1.
		MenuItem menuItem = menu.add(0, 1, 1, getResources().getString(R.string.sendUpperTxt));
		// Always in the action bar and shown with its text, not folded into the overflow menu.
		MenuItemCompat.setShowAsAction(menuItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS|MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean result = true;
		switch (item.getItemId()){
		case 1:
			sendFeedback();
			break;
		default:
			// Other items go to the superclass. The up arrow is handled by onSupportNavigateUp.
			result = super.onOptionsItemSelected(item);
			break;
		} // end of switch
		
		return result;
	}
	
	@Override
	public boolean onSupportNavigateUp(){
		finish();
		return true;
	}
}
