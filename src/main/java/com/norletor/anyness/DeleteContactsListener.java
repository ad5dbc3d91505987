/*
 * Deletes every contact whose selectState is 1 from both the database and the screen's shared
 * in-memory list. It uses a SyncDatabase opened only for this click. It then refreshes the adapter
 * and toasts the number deleted, or reports that nothing was chosen.
 */
package com.norletor.anyness;

import android.view.View;
import android.widget.Toast;

import com.valsadex.softdatacable.R;
import com.norletor.apdatacable.NearbyDevice;
import com.norletor.softsync.SyncDatabase;

import java.util.Iterator;

class DeleteContactsListener implements View.OnClickListener {
	final SdcManageContacts contacts;

	DeleteContactsListener(SdcManageContacts contacts) {
		this.contacts = contacts;
	}

	@Override
	public void onClick(View v) {
		SyncDatabase dbAgent = new SyncDatabase(contacts);
		dbAgent.open();

		boolean selectsomething = false;
		int deletedContacts = 0;
		Iterator iter = contacts.contacts.iterator();
		while (iter.hasNext()) {
			NearbyDevice contact = (NearbyDevice)(iter.next());
			if(contact.getSelectState() == 1) {
				dbAgent.deleteContact(contact.getId());
				// Removing through the iterator lets the list shrink while it is being walked
				// without a ConcurrentModificationException.
				iter.remove();
				selectsomething = true;
				deletedContacts++;
			}
		}
		dbAgent.close();

		// With no selection the database was opened and closed without changes and the list is not
		// redrawn.
		if(selectsomething) {
			contacts.adapter.notifyDataSetChanged();
			Toast.makeText(contacts, contacts.getResources().getString(R.string.contactCountDeleted, deletedContacts), Toast.LENGTH_SHORT).show();
		}
		else {
			Toast.makeText(contacts, R.string.noContactChosen, Toast.LENGTH_SHORT).show();
		}
	}
}
