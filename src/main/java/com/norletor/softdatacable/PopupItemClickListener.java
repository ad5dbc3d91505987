/*
 * Handles the fragment's overflow popup menu. The auto-sync item always opens the AutoSyncView
 * screen. The connect item opens the QR CaptureActivity only while the fragment reports the server
 * as connected, and passes the displayed FTP address as the "capture_ftpaddr" extra. Otherwise it
 * shows a toast asking the user to start the service first.
 */
package com.norletor.softdatacable;

import android.content.Intent;
import android.support.v7.widget.PopupMenu.OnMenuItemClickListener;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.valsadex.softdatacable.R;
import com.valsadex.zxing.activity.CaptureActivity;
import com.norletor.softsync.AutoSyncView;

class PopupItemClickListener implements OnMenuItemClickListener {
	final ServerFragment fragment;
	
	PopupItemClickListener(final ServerFragment fragment){
		 this.fragment=fragment;
	 }
	
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		if(item.getItemId()==R.id.popupAbSyncPcAuto){			
			
			Intent intent = new Intent();
            intent.setClass(fragment.getActivity(), AutoSyncView.class);
            fragment.startActivity(intent);
		}else if(item.getItemId()==R.id.popupAbSyncPcConnect){
			// connected is kept by ServerFragment.setConnectedUi, so it matches the layout on
			// screen.
			if(fragment.connected){
				Intent intent = new Intent();
	            intent.setClass(fragment.getActivity(), CaptureActivity.class);
	            
	            final TextView ftpAddrTxt=fragment.ftpAddrText;	            
	            intent.putExtra("capture_ftpaddr", ftpAddrTxt.getText().toString());
	            fragment.startActivity(intent);
			}else{
				Toast.makeText(fragment.getActivity(), R.string.startPcServiceFirst,Toast.LENGTH_LONG).show();
			}
		}
		
		return false;
	}
	
}
