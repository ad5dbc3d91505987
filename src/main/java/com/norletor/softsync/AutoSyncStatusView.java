/*
 * Shows the status of one sync task in one of two modes chosen by the launching intent. With
 * viewType 0 it reads the task's stored log rows from SyncDatabase and prints them. With viewType
 * 1 it starts a SyncTask2 run itself and gives it the main-thread handler, whose progress messages
 * update the bar, percent and speed; a loading bar shows until the stopped flag is set. In both
 * modes a receiver, registered in onResume and removed in onPause, appends the log lines, errors
 * and completion notices broadcast for this task id.
 */
package com.norletor.softsync;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Layout;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valsadex.softdatacable.R;
import com.norletor.filemanager.filedialog.util.FileUtils;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AutoSyncStatusView  extends ActionBarActivity {
	    
	    /**
	     * Id of the task whose log rows are read and whose broadcast action is the syncTaskLog_
	     * prefix plus this id; it is 0 if the intent carries none.
	     */
	    int taskId = 0;
		
		TextView logText, logErrorText;

	    private ProgressBar syncProgressBar;
		
		private TextView percentText, speedText;
		
		private int viewType = 0;//0-view, 1-try
		
        private boolean stopped = false;
		
		SmoothProgressBar loadingBar;
		
		private SyncTask2 syncThread=null;
		
		private SyncDatabase taskDb=null;

	    /**
	     * Runs on the main looper, so updateProgress can touch views even though the handler is
	     * handed to the SyncTask2 thread. Messages with what 100 or 200 must carry a Bundle in obj
	     * with sent, total, elapsed and title; any other what is ignored. The elapsed value is
	     * passed on as the speed argument.
	     */
	    Handler handler=new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				switch(msg.what) {
				case 100:
				case 200:
					Bundle data=(Bundle) msg.obj;
					long sent = data.getLong("sent");
					long total = data.getLong("total");
					long speed = data.getLong("elapsed");
					String path=data.getString("title");
					updateProgress(sent, total, speed,path);
					break;
				default:
					break;
				}
			}
		};
		
		
		/**
		 * Polls every 500 ms and hides the loading bar once the stopped flag turns true. That
		 * happens on error, completion, abort or destroy, and after that the task stops reposting
		 * itself.
		 */
		Runnable hideProgressTask = new Runnable() {
	        @Override
	        public void run() {
	        	if(isStopped())
	                loadingBar.setVisibility(View.INVISIBLE);
	        	else
	    			handler.postDelayed(this, 500);
	        }
	    };
		
        /**
         * Adds one line and keeps the newest line in view. scrollDelta is how far the bottom of
         * the last line lies below the visible area: with the last line ending at 900 px, scrollY
         * 300 and height 500, it is 100, so the view scrolls down 100 px. getLayout is null before
         * the first layout pass, so no scroll is done then.
         */
        void appendLog(String log)
        {
        	if(logText==null) 
        		return;
        	
        	logText.append(log+"\n");
        	
            Layout layout=logText.getLayout();
            if(layout!=null){
               int scrollDelta=layout.getLineBottom(logText.getLineCount()-1) - logText.getScrollY() - logText.getHeight();
               if(scrollDelta>0) 
                  logText.scrollBy(0, scrollDelta);
            }
        }

        synchronized void setStopped(boolean b) {
			this.stopped = b;
		}
		
		synchronized boolean isStopped() {
			return stopped;
		}
		
	    /**
	     * Called from the handler for each progress message. The percent uses long division before
	     * the cast, so 1 of 3 bytes gives 100/3 = 33. A total of 0 shows 100% instead of dividing
	     * by zero.
	     */
	    protected void updateProgress(long sent, long total,long speed,String path) 
	    {
	    	//file progress bar
	    	LinearLayout progressLayout=(LinearLayout) findViewById(R.id.syncStatusProgressLayout);
	    	if(progressLayout.getVisibility()!=View.VISIBLE)
	    		progressLayout.setVisibility(View.VISIBLE);
	    	TextView title=(TextView) findViewById(R.id.syncStatusTitle);
	    	title.setText(getResources().getString(R.string.syncingFileTxt)+" "+path);
	    	
	    	syncProgressBar.setMax(100);
	    	int percent=100;
	    	if(total>0)
	    		percent=(int) (sent*100/total*1.0);
	    	syncProgressBar.setProgress(percent);
	    	percentText.setText(percent+"%");

            // speed/1000f is float division, so 2500 ms becomes 2.5 s. At 0 ms it gives 0 and
            // the speed text keeps its old value. For example, 5,000,000 bytes in 2500 ms shows
            // 2,000,000 bytes/s.
            float second=speed/1000f;
	    	if(second>0){
	    	long bytePerSecond=(long)(sent/second);
	    	speedText.setText(FileUtils.formatSizeUnit(bytePerSecond,true)+"/s");
	    	}
	    }

		@TargetApi(21)
		@Override
	    public void onCreate(Bundle savedInstanceState) 
	    {
	        super.onCreate(savedInstanceState);
	        
			setContentView(R.layout.autosyncstatus);
		    
		    Toolbar toolbar = (Toolbar) findViewById(R.id.autosync_status_toolbar);
	        setSupportActionBar(toolbar);
	    	
			 if(Build.VERSION.SDK_INT>=21) {
	        	getWindow().setStatusBarColor(getResources().getColor(R.color.appPrimaryColorDark));
	        }
	        
	        getSupportActionBar().setDisplayShowHomeEnabled(false);
	        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	        String appName = getResources().getString(R.string.autoSyncStatusTitle);
	        getSupportActionBar().setTitle(appName);
			
			viewType = getIntent().getIntExtra("syncStatus_viewType", 0);
			taskId = getIntent().getIntExtra("syncStatus_taskId", 0);
			
			loadingBar=(SmoothProgressBar) findViewById(R.id.help_progressbar);
			// In run mode the loading bar starts visible, and this first call of hideProgressTask
			// begins the 500 ms polling.
			if(viewType==1) {
				loadingBar.setVisibility(View.VISIBLE);
				hideProgressTask.run();
			}
			else {
				loadingBar.setVisibility(View.INVISIBLE);
			}
			
			logText=(TextView) findViewById(R.id.syncStatusLogTxt);
			logErrorText= (TextView) findViewById(R.id.syncStatusLogError);

			syncProgressBar=(ProgressBar) findViewById(R.id.syncStatus_progress_bar);
		    
			percentText=(TextView) findViewById(R.id.syncStatus_progress_percentTxt);
			speedText=(TextView) findViewById(R.id.syncStatus_progress_speedTxt);
			
			logText.setMovementMethod(new ScrollingMovementMethod());
			
			TextView tips=(TextView) findViewById(R.id.syncStatusTipsTxt);

			String datetime="";

			// View mode appends every stored row's _RESULT and takes the date from the _TIMESTAMP
			// of the first row only. errorLog is overwritten on each row, so only the last row's
			// _NOTE is shown. The database stays open until onDestroy.
			if(viewType==0){
				taskDb=new SyncDatabase(this);
				taskDb.open();
				Cursor cursor=taskDb.getTaskLogs(taskId);
				if(cursor!=null){
			        int indexLog=cursor.getColumnIndex("_RESULT");
			        int indexTimestamp=cursor.getColumnIndex("_TIMESTAMP");
			        int rowCount=0;
			        String errorLog="";
			        do{
						String log=cursor.getString(indexLog);
						appendLog(log);
				        if(rowCount==0){
				          DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
						  Calendar calendar = Calendar.getInstance();
						  calendar.setTimeInMillis(cursor.getLong(indexTimestamp));
						  datetime="("+sdf.format(calendar.getTime())+")";
				      		rowCount++;
				        }
				        errorLog=cursor.getString(cursor.getColumnIndex("_NOTE"));
			        }while(cursor.moveToNext());
					cursor.close();
					logErrorText.setVisibility(View.VISIBLE);
			        logErrorText.setText(errorLog);
				}
			} else {
			  DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			  Calendar calendar = Calendar.getInstance();
			  datetime="("+sdf.format(calendar.getTime())+")";
			}

		    // The task name comes from the intent; if it is missing, string concatenation makes
		    // the text begin with null.
		    tips.setText(getIntent().getStringExtra("syncStatus_taskName")+" "+datetime);
	    }

		@Override
		public boolean onSupportNavigateUp() 
		{
	      finish();
	      return true;
		}
		
		@Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	        super.onCreateOptionsMenu(menu);	        
			// Stop is offered only in run mode, where this activity owns a SyncTask2.
			if (viewType == 1) {
		        MenuItem item1=menu.add(0, 1, 1, getResources().getString(R.string.stopTxt));
		        // Item id 1 is matched in onOptionsItemSelected.
		        MenuItemCompat.setShowAsAction(item1, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
			}
	        
	        return true;
	    }
		
	    @Override
		protected void onDestroy() 
	    {
	    	// Setting the flag ends hideProgressTask's polling, which would otherwise keep
	    	// reposting itself after the activity is gone.
	    	setStopped(true);
	    	
	    	super.onDestroy();
			
			if(taskDb!=null){
				taskDb.close();
				taskDb=null;
			}
		}

		@Override
	    public boolean onOptionsItemSelected(MenuItem item) 
	    {
	    	boolean retVal = true;
	    	
	        switch (item.getItemId()) {
			case 1:
				// Aborting happens once: a second tap finds isAborted true and shows no toast.
				// Setting stopped lets hideProgressTask hide the loading bar.
				if (syncThread != null && !syncThread.isAborted()) {
					syncThread.setAborted(true);
					setStopped(true);
					Toast.makeText(this, R.string.abortSyncTask,
							Toast.LENGTH_SHORT).show();
				}
				break;
	        default:
	        	retVal=super.onOptionsItemSelected(item);
	        }
	        
	        return retVal;
	    }
	    
	   	@Override
	    protected void onPause() 
	    {
			// Pairs with the registration in onResume, so broadcasts are handled only between
			// resume and pause.
			unregisterReceiver(logReceiver);
	    	super.onPause();
	    }

	    private BroadcastReceiver logReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only the action for this activity's taskId is handled. A non-empty error or a
				// true completion flag ends the run for this view: each sets stopped and removes
				// the progress area.
				if(intent.getAction().equals("com.valsadex.softdatacable.syncTaskLog_"+taskId)){
					String log=intent.getStringExtra("syncTaskLogDetail");
					if(log!=null)
						appendLog(log);
					String error=intent.getStringExtra("syncTaskLogDetailError");
					if(!TextUtils.isEmpty(error)){
						logErrorText.setVisibility(View.VISIBLE);
						logErrorText.setText(error);
						setStopped(true);
						LinearLayout progressLayout=(LinearLayout) findViewById(R.id.syncStatusProgressLayout);
						progressLayout.setVisibility(View.GONE);
					}
					boolean finish=intent.getBooleanExtra("syncTaskLogCompletedSuccess", false);
					if(finish){
						setStopped(true);
						LinearLayout progressLayout=(LinearLayout) findViewById(R.id.syncStatusProgressLayout);
						progressLayout.setVisibility(View.GONE);
					}
				}
			}
		};
	  
	    @Override
	    protected void onResume() 
	    {
	    	IntentFilter f = new IntentFilter();
			f.addAction("com.valsadex.softdatacable.syncTaskLog_"+taskId);
			registerReceiver(logReceiver, f);

			if(viewType==1) {
				// syncThread stays set after the first start, so coming back to the foreground
				// does not start a second run.
				if(syncThread==null) {
					syncThread=new SyncTask2(this, handler, taskId,true);
					syncThread.start();
				}
			}

	    	super.onResume();
	    }
}
