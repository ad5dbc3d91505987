/*
 * Picks the stored sync tasks that are due and runs them one after another on a worker thread.
 * onCreate stops the service early when the database has no tasks or SdcUtils reports connection
 * type 0. Otherwise the worker filters the tasks with shouldSync, records their ids in
 * pendingTaskIds and runs a SyncTask2 for each. A receiver for the syncTaskLog broadcast removes
 * the id it carries and calls stopSelf once the ids are queued and none is left pending.
 */
package com.norletor.softsync;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.valsadex.util.SdcUtils;
import com.norletor.ftpservice.Util;

import java.util.ArrayList;
import java.util.List;

public class AutoSyncTaskService extends Service implements Runnable {
	protected Thread workerThread = null;
	private int connectionType;
	List<Integer> pendingTaskIds=new ArrayList<Integer>();
	/**
	 * Stays false until run has added every id, so an earlier broadcast cannot stop the service
	 * while the list is still filling. It is read and written under the pendingTaskIds lock.
	 */
	private boolean tasksQueued=false;
	private SyncDatabase taskDb = null;
	
	/**
	 * Decides first by connection type and the task's policies, then may veto by interval.
	 * Example: interval type 1, last sync 36 hours ago, status 1: 36 h is under 48 h, so the task
	 * is skipped; with a status other than 1 or 4 it would still run.
	 */
	private boolean shouldSync(SyncTask t){
		boolean retval=false;
		// Connection types other than 1 and 2 leave retval false.
		if(connectionType==1){
			if(t.getWifiPolicy()==1 || t.getMobilePolicy()==1)
				retval=true;
			else
				retval=false;
		}else if(connectionType==2){
			if(t.getMobilePolicy()==1)
				retval=true;
			else
				retval=false;
		}
				
		// skip tasks whose interval has not elapsed since their last finished run
		if(t.getLastSyncTime()!=0){
		  switch(t.getIntervalType()){
		      case 0: // every day
		    	  if(System.currentTimeMillis()<(t.getLastSyncTime()+24*60*60*1000l) && (t.getStatus()==1 || t.getStatus()==4))
		    		  retval=false;
		    	  break;
		      case 1: // every 2 days
		    	  if(System.currentTimeMillis()<(t.getLastSyncTime()+2*24*60*60*1000l) && (t.getStatus()==1 || t.getStatus()==4))
		    		  retval=false;
		    	  break;
		      case 2: // every 7 days
		    	  if(System.currentTimeMillis()<(t.getLastSyncTime()+7*24*60*60*1000l) && (t.getStatus()==1 || t.getStatus()==4))
		    		  retval=false;
		    	  break;
		      case 3: // every 14 days
		    	  if(System.currentTimeMillis()<(t.getLastSyncTime()+14*24*60*60*1000l) && (t.getStatus()==1 || t.getStatus()==4))
		    		  retval=false;
		    	  break;
		      case 4: // every 30 days
		    	  // The l suffix makes the final multiply long: 30*24*60*60 is 2,592,000 as an
		    	  // int, and times 1000 it becomes 2,592,000,000 ms, beyond int's range.
		    	  if(System.currentTimeMillis()<(t.getLastSyncTime()+30*24*60*60*1000l) && (t.getStatus()==1 || t.getStatus()==4))
		    		  retval=false;
		    	  break;
		      default:
		    	  retval=false;break;
		    }
		}else{
			if(t.getIntervalType()==5)
				retval=false;
		}
		
		return retval;
	}
	
    private BroadcastReceiver logReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("com.valsadex.softdatacable.syncTaskLog")){
				int taskId=intent.getIntExtra("syncTaskLogDetail", -1);
				synchronized(pendingTaskIds){
				if(taskId!=-1){
					// Integer.valueOf makes remove match the id as an object; an int argument
					// would be taken as a list index.
					pendingTaskIds.remove(Integer.valueOf(taskId));
				}
				// Once the task ids are queued, a broadcast carrying -1 still stops the service when nothing is pending.
				if(tasksQueued && pendingTaskIds.size()<=0)
					stopSelf();
				}
			}
		}
	};
	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}
	
	@Override
	public void onCreate() {
	  try{
		int tryWait=10;
		// Waits up to about ten seconds, one second per check, for workerThread to clear, and
		// returns without registering anything if it does not.
		while(workerThread!=null){
			if(tryWait>0){
				tryWait--;
			}else{
				return;
			}
			Util.sleepIgnoreInterupt(1000);
		}
		IntentFilter f = new IntentFilter();
		f.addAction("com.valsadex.softdatacable.syncTaskLog");
		registerReceiver(logReceiver, f);
		
		taskDb = new SyncDatabase(this);
		taskDb.open();
		
		if(taskDb.countTasks()<=0){
			stopSelf();
			return; 	
		}
		
        connectionType=SdcUtils.getConnectionType(this);
        if(connectionType==0){
        	stopSelf();
        	return;
        }
		
		workerThread=new Thread(this);
		workerThread.start();
	  }catch(Exception e){
	  }
	}
	
	@Override
	public void onDestroy() {
		try{
			taskDb.close();
			taskDb=null;
			unregisterReceiver(logReceiver);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private final IBinder binder = new Binder() {
		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			return super.onTransact(code, data, reply, flags); 
		}
	};
	
	@Override
	public void run()
	{
	  try{
		List<SyncTask> tasks = taskDb.getTasks();
		if(tasks==null){
        	stopSelf();
        	return;
		}
		
		List<SyncTask> tasksToDo=new ArrayList<SyncTask>();
		for(SyncTask t : tasks){
			if(shouldSync(t)){
				tasksToDo.add(t);
			}
		}
		
		if(tasksToDo.size()<=0){
        	stopSelf();
        	return;
		}
		
		synchronized(pendingTaskIds){
		for(SyncTask t : tasksToDo){
			pendingTaskIds.add(t.getId());
		}
		tasksQueued=true;
		}
		// One task after another: tasks on one server share the device folder, and two runs
		// creating it at once make one of them fail.
		for(SyncTask t : tasksToDo){
		  	   // Calling run instead of start keeps each task on the worker thread, so the next
		  	   // one begins only after it returns.
		  	   SyncTask2 stt= new SyncTask2(this, null, t.getId(),false);
		       stt.run();	
		}
		
	  }catch(Exception e){
	  }
	}
}
