/*
 * Routes popup menu choices of the file manager fragment to their actions: creating a network as
 * sender or joining as receiver, opening the QR scanner, the invite screen, a share chooser or a
 * web page, file actions through the helper, sorting, and browsing system apps.
 */
package com.valsadex.sdc.ui;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

import com.valsadex.softdatacable.R;
import com.valsadex.zxing.activity.CaptureActivity;
import com.norletor.apdatacable.A2AinviteFriend;

class PopupMenuClickListener implements PopupMenu.OnMenuItemClickListener {
	
	final FileManagerFragment owner;

	PopupMenuClickListener(FileManagerFragment owner) {
		this.owner = owner;
	}
	
	@Override
	public boolean onMenuItemClick(MenuItem mi) {
		switch (mi.getItemId()) {
		case R.id.popupConnectSend:
			owner.setConnectingLayout(true);
			owner.startCreateNetwork();
			break;
		case R.id.popupConnectReceive:
			owner.setConnectingLayout(true);
			owner.startReceiveJoin();
			break;
		case R.id.popupConnectReceiveQR:
		case R.id.popupAbJoinQr:
		    // The scanner starts with capture_method 2 and request code 6, so its result returns
		    // to the owner under that request code.
		    Intent intent= new Intent();  
	        intent.setClass(owner.getActivity(), CaptureActivity.class);
	        intent.putExtra("capture_method", 2);
	        owner.startActivityForResult(intent, 6);
			break;
		case R.id.popupLocalInvite:
			intent= new Intent();  
	        intent.setClass(owner.getActivity(), A2AinviteFriend.class);
	        owner.startActivity(intent);
			break;
		case R.id.popupStore:
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, owner.getString(R.string.shareSubject));
			sendIntent.putExtra(Intent.EXTRA_TEXT, owner.getString(R.string.shareContent));
			owner.startActivity(Intent.createChooser(sendIntent, owner.getString(R.string.shareTitle)));  
			break;
		case R.id.popupDeveloper:
			// An exception from starting the browser, such as when no activity can handle the
			// link, is swallowed.
			try {
				Intent intentd = new Intent(Intent.ACTION_VIEW, 
						Uri.parse("http://www.appmaker.example/"));
				owner.startActivity(intentd);
			} catch (Exception ex) {}
			break;
		case R.id.popupAbNewFolder: 
			// The helper gets no item and an action code: 15 for a new folder, 16 for a new file,
			// 1002 for select all.
			owner.fileManagerHelper.performAction(null, 15);
			break;
		case R.id.popupAbNewFile:
			owner.fileManagerHelper.performAction(null, 16);
			break;
		case R.id.popupAbSelectAll:
			owner.fileManagerHelper.performAction(null, 1002);
			break;
		case R.id.popupAbSort:
			owner.showSortDialog();
			break;
		case R.id.popupSysApps:
			// The flag is set before navigating so the app listing labels the result as system
			// apps.
			owner.showInstalledApps = true;
			owner.currentPath = "/system/app";
			owner.navigateTo(owner.currentPath);
			break;
		default:
			break;
		}
		// Returning false in every case reports the click as not consumed here.
		return false;
	}
}
