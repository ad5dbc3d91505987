/*
 * Builds list rows for nearby devices on the contact management screen. Each row's avatar,
 * nickname, model, status line and check mark are filled from one NearbyDevice. Desktop entries,
 * recognised by an id ending in _desktop, get a fixed icon. Other devices with an avatar uuid load
 * a remote picture, and the rest show a coloured circle with the nickname's first letter. The
 * check icon mirrors selectState, which the select-all and delete listeners set and read.
 */
package com.norletor.anyness;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.valsadex.softdatacable.R;
import com.norletor.apdatacable.NearbyDevice;
import com.norletor.softdatacable.GlobalConfig;
import com.norletor.widgets.CircularImageView;

import java.util.List;

class ContactListAdapter extends ArrayAdapter {
	private List contacts;
	final SdcManageContacts owner;

	public ContactListAdapter(SdcManageContacts owner, Context context, int textViewResourceId, List contacts) {
		super(context, textViewResourceId, contacts);

		this.owner = owner;
		this.contacts = contacts;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// A recycled row still holds the previous contact's values, so the texts and the check
		// icon below are set on both branches of each test.
		if(row == null) {
			LayoutInflater inflater=(LayoutInflater)owner.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.a2aanyness_contact_row, null);
		}

		// Rows are read from the list passed in, which is the same list handed to the ArrayAdapter
		// superclass.
		final NearbyDevice contact = (NearbyDevice) contacts.get(position);
		if (contact != null) {
			RelativeLayout avatarNoPicLayout = (RelativeLayout) row.findViewById(R.id.anyness_contact_avatar_noPicLayout);
			TextView avatarNoPicText = (TextView) row.findViewById(R.id.anyness_contact_noavatar_txt);
			CircularImageView avatar = (CircularImageView) row.findViewById(R.id.anyness_contact_avatar);
			TextView nickname = (TextView) row.findViewById(R.id.anyness_contact_nickname);
			TextView whatsup = (TextView) row.findViewById(R.id.anyness_contact_whatsup);
			TextView model = (TextView) row.findViewById(R.id.anyness_contact_model);
			ImageView check = (ImageView) row.findViewById(R.id.anyness_contact_check);

			if(avatar != null) {
				// Assumes a non-empty nickname. The letter is set before branching, so the
				// fallback circle has text whichever branch makes it visible.
				avatarNoPicText.setText(Character.toUpperCase(contact.getNickname().charAt(0)) + "");
				if(contact.getId().endsWith("_desktop")) {
					avatar.setImageResource(R.drawable.ic_my_desktop);
					avatar.setVisibility(View.VISIBLE);
					
					avatarNoPicLayout.setVisibility(View.GONE);
				}else {
					// For a non-desktop device with an avatar uuid, the image URL is built from
					// the uuid and the current directory. The load listener receives both the
					// picture and the no-picture layout.
					if(!TextUtils.isEmpty(contact.getAvatarUuid())) {
						String imageUrl = ServerUrls.getProfileImageUrl(contact.getAvatarUuid(), GlobalConfig.getCurrentDir());
						ImageLoader.getInstance().displayImage(imageUrl, avatar, owner.imageOptions, new ContactAvatarLoadListener(this, avatar, avatarNoPicLayout));
						
						// The border colour follows whether an IP address is known: green when it
						// is empty, grey when one is present.
						if(TextUtils.isEmpty(contact.getIpAddress())) {
							avatar.setBorderColor(owner.getResources().getColor(R.color.green_1));
						} else {
							avatar.setBorderColor(owner.getResources().getColor(R.color.grey_1));
						}
											
					} else {						
						// Without an avatar, the letter circle is blue when no IP address is known
						// and green when one is.
						if(TextUtils.isEmpty(contact.getIpAddress())) {
							avatarNoPicLayout.setBackgroundResource(R.drawable.fab_blue);
						} else {
							avatarNoPicLayout.setBackgroundResource(R.drawable.fab_green);
						}
						avatarNoPicLayout.setVisibility(View.VISIBLE);
						avatar.setVisibility(View.GONE);
					}
				}
			}

			if(nickname != null) {
				nickname.setText(contact.getNickname());
			}

			if(model != null) {
				model.setText(contact.getModel());
			}

			if(whatsup != null) {
				// A status message wins. Otherwise the IP address is shown through the ipAddrTxt
				// format, and with neither the text is cleared.
				if(TextUtils.isEmpty(contact.getStatusMessage())) {

					if(!TextUtils.isEmpty(contact.getIpAddress())) {
						whatsup.setText(owner.getResources().getString(R.string.ipAddrTxt, contact.getIpAddress()));
					}
					else {
						whatsup.setText("");
					}
				}else {
					whatsup.setText(contact.getStatusMessage());
				}
			}

			if(check != null) {
				// A selectState of 1 means selected; any other value shows the default icon.
				if(contact.getSelectState() == 1) {
					check.setImageResource(R.drawable.ic_check_circle_pressed);
				}
				else {
					check.setImageResource(R.drawable.ic_check_circle_default);
				}
			}
		}
		return row;
	}
}
