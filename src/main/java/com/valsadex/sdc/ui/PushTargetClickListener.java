/*
 * Handles the choice in a push-target list. Positions below the connected-user count pick one
 * peer, and any higher position means all connected peers. In view mode 2 the entry is copied as
 * fileName plus ".apk" into "apps/.tmp/" under the received-files directory by a FileCopyThread
 * that reports to the fragment's handler, and a loading dialog is shown meanwhile. In other modes
 * the path is sent with message code 8.
 */
package com.valsadex.sdc.ui;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.valsadex.softdatacable.R;
import com.norletor.apdatacable.FileCopyThread;
import com.norletor.filemanager.filedialog.DialogHelper;
import com.norletor.filemanager.filedialog.util.FileUtils;

class PushTargetClickListener implements AdapterView.OnItemClickListener {
	final FileManagerFragment owner ;
	private final Dialog dialog ;
	private final String filePath ;
	private final String fileName ;
	
	PushTargetClickListener(FileManagerFragment owner, Dialog dialog, String filePath, String fileName) {
	    this.owner = owner ;
	    this.dialog = dialog ;
	    this.filePath = filePath ;
	    this.fileName = fileName ;
	}
	
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
	    dialog.dismiss() ;
	    // With 3 connected users, positions 0 to 2 pick a single user and position 3, the extra
	    // last row, pushes to all of them.
	    if (position >= owner.connectedUsers.size()) { // Push to all connected users (last item on list)
	        Toast.makeText(owner.getActivity(), R.string.pushToAllUsers, Toast.LENGTH_SHORT).show() ;
	        if (owner.getViewMode() == 2) {
	        	// For all users the copy thread gets a null target. The single-user branch passes
	        	// that user's id instead.
	        	FileCopyThread sendTask = new FileCopyThread(owner.handler, filePath, FileUtils.getReceivedFilesDir(owner.getActivity()) + "/apps/.tmp/", fileName + ".apk", null) ;
	    	    sendTask.start() ;
	    	    // Any loading dialog already showing is dismissed before the new one is created,
	    	    // so only one is on screen.
	    	    if (owner.loadingDialog != null && owner.loadingDialog.isShowing() == true) owner.loadingDialog.dismiss() ;
	    		owner.loadingDialog = null ;
	    		owner.loadingDialog = DialogHelper.showLoadingDialog(owner.getActivity(), owner.getString(R.string.loadingTxt), "", false, true) ;
	    	}
	        else {
                // One code 8 message is sent per connected user, in list order, with the same
                // path.
                for (int i = 0; i < owner.connectedUsers.size(); i++)
        	        owner.sendMessageWithPath(8, owner.connectedUsers.get(i).getId(), filePath) ;
	        }
	    }
	    else { // Push to one user
	        // The toast names the selected peer before the push starts.
	        Toast.makeText(owner.getActivity(), (owner.getResources().getString(R.string.pushToUser) + " " + owner.connectedUsers.get(position).getName()), Toast.LENGTH_SHORT).show() ;
	        if (owner.getViewMode() == 2) {
	        	FileCopyThread sendTask = new FileCopyThread(owner.handler, filePath, FileUtils.getReceivedFilesDir(owner.getActivity()) + "/apps/.tmp/", fileName + ".apk", owner.connectedUsers.get(position).getId()) ;
	    	    sendTask.start() ;
	    	    if (owner.loadingDialog != null && owner.loadingDialog.isShowing() == true) owner.loadingDialog.dismiss() ;
	    		owner.loadingDialog = null ;
	    		owner.loadingDialog = DialogHelper.showLoadingDialog(owner.getActivity(), owner.getString(R.string.loadingTxt), "", false, true) ;
	    	}
	        else {
	            owner.sendMessageWithPath(8, owner.connectedUsers.get(position).getId(), filePath) ;
	        }
	    }
	}
}
