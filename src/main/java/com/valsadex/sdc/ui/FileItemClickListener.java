package com.valsadex.sdc.ui;

import android.view.View;
import android.widget.AdapterView;

import java.util.Timer;
import java.util.TimerTask;

class FileItemClickListener implements AdapterView.OnItemClickListener {
	final FileManagerFragment owner ;
	
	FileItemClickListener(FileManagerFragment owner) {
	    this.owner = owner ;
	}
	
	@Override
    public void onItemClick(AdapterView parent, View view, int index, long id) {
        // Create custom thread to handle the task
        if (owner.headerOffset == 1 && parent != owner.fileGridView) index-- ; // the grid hands on positions past its header row
        // The header row and out-of-range indices are ignored.
        if (index >= owner.getCurrentList().size() || index < 0) return ;
        
        owner.longClickItem = owner.getCurrentList().get(index) ;
        
        // The item is handled on a new Timer thread with zero delay, off the UI thread. Each click
        // creates its own Timer, which is cancelled once the task has run.
        final Timer t = new Timer() ;
        final MessageTimerTask task = new MessageTimerTask(owner, index) ;
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    task.run() ;
                } finally {
                    t.cancel() ;
                }
            }
        }, 0) ;
    }
}
