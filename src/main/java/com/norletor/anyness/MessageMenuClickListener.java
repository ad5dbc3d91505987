/*
 * Handles the popup menu for a message, acting on the entry at the static
 * SdcNearbyMsgView.selectedPosition. Copy puts that message's text on the clipboard and shows a
 * toast. Delete removes the message from the store, removes it from the list and refreshes the
 * adapter. Both cases return false.
 */
package com.norletor.anyness;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.widget.Toast;

import com.valsadex.softdatacable.R;

class MessageMenuClickListener implements PopupMenu.OnMenuItemClickListener {
	
	final SdcNearbyMsgView msgView;
	
	MessageMenuClickListener(SdcNearbyMsgView view) {
		this.msgView = view;
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.popupCopyMessage:
			// Copy does nothing when the index is past the end of the list, e.g. selectedPosition
			// 5 with 5 messages.
			if(SdcNearbyMsgView.selectedPosition < msgView.messages.size()) {
				ClipboardManager clipboard = (ClipboardManager) msgView.getSystemService(Context.CLIPBOARD_SERVICE); 
				// Before Honeycomb only the deprecated setText call is available, which is why the
				// method suppresses deprecation and NewApi warnings.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					ClipData clip = ClipData.newPlainText("SDC", ((NearbyMessage) msgView.messages.get(SdcNearbyMsgView.selectedPosition)).getContent());
					clipboard.setPrimaryClip(clip);
				} 
				else {
					clipboard.setText(((NearbyMessage) msgView.messages.get(SdcNearbyMsgView.selectedPosition)).getContent());
				} 
				
				Toast.makeText(msgView, R.string.messageCopied, Toast.LENGTH_SHORT).show();
			}
			break;
		
		case R.id.popupDeleteMessage:
			// The store deletes by timestamp, so it must run before the list entry is removed. The
			// adapter is then notified so the list redraws without the message.
			msgView.store.deleteMessage(((NearbyMessage) msgView.messages.get(SdcNearbyMsgView.selectedPosition)).getTimestamp());
			msgView.messages.remove(SdcNearbyMsgView.selectedPosition);
			msgView.adapter.notifyDataSetChanged();
			break;
		}
		return false;
	}

}
