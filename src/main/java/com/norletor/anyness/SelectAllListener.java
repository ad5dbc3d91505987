/*
 * Marks every contact in the management screen's list as selected by setting selectState to 1. It
 * then redraws the list so each row shows the pressed check icon.
 */
package com.norletor.anyness;

import android.view.View;

import com.norletor.apdatacable.NearbyDevice;

class SelectAllListener implements View.OnClickListener {
	final SdcManageContacts contacts;

	SelectAllListener(SdcManageContacts contacts) {
		this.contacts = contacts;
	}

	@Override
	public void onClick(View v) {
		for (Object obj : contacts.contacts) {
			NearbyDevice contact = (NearbyDevice)obj;
			contact.setSelectState(1);
		}
		contacts.adapter.notifyDataSetChanged();
	}
}
