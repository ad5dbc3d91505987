/*
 * Builds each row of the nearby message list. Messages whose sender id equals
 * SdcNearbyMsgView.myImei are drawn as right-aligned outgoing bubbles with the contact's avatar.
 * Other messages are drawn as left-aligned incoming bubbles with the sender's avatar, a desktop
 * icon, or an initial letter. Remote avatars load through ImageLoader, and the listeners show the
 * image once it arrives. A date header appears only on the first row of each calendar day, found
 * by scanning earlier rows.
 */
package com.norletor.anyness;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.valsadex.softdatacable.R;
import com.norletor.widgets.CircularImageView;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

// Adapter for the nearby message list
class NearbyMsgAdapter extends ArrayAdapter {
	
	/**
	 * Supplies the system services, the contact, the avatar display options and the statics that
	 * getView reads.
	 */
	final SdcNearbyMsgView msgView;
	private List messages;
	private int smallPadding;
	private int largePadding;
	/**
	 * Maps a position to its date text when that row starts a new day, or to an empty string
	 * otherwise. Each getView call overwrites its own entry before reading it back.
	 */
	private HashMap dateLabels = new HashMap();

	public NearbyMsgAdapter(SdcNearbyMsgView view, Context context, int resource,
			List objects) {
		super(context, resource, objects);
		this.msgView = view;
		this.messages = objects;
		
		// These padding values are in pixels. The larger one goes on the side the bubble is
		// aligned to.
		Resources res = view.getResources();
		smallPadding = res.getDimensionPixelOffset(R.dimen.padding8);
		largePadding = res.getDimensionPixelOffset(R.dimen.padding18);
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Recycled rows keep their old visibility and layout, so each branch below resets both
		// avatar layouts and the bubble layout.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) msgView
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.sdc_nearby_msg, null);
		}

		// A null entry returns the recycled or freshly inflated view unchanged.
		NearbyMessage msg = (NearbyMessage) messages.get(position);
		if(msg != null) {
			LinearLayout toAvatarLayout = (LinearLayout) convertView.findViewById(R.id.nearbymsg_avatar_toLayout);
			LinearLayout fromAvatarLayout = (LinearLayout) convertView.findViewById(R.id.nearbymsg_avatar_fromLayout);
			LinearLayout contentLayout = (LinearLayout) convertView.findViewById(R.id.nearbymsg_contentLayout);
			
			if(msg.getSenderId().equals(SdcNearbyMsgView.myImei)) {
				toAvatarLayout.setVisibility(View.GONE);
				fromAvatarLayout.setVisibility(View.VISIBLE);
				
				contentLayout.setBackgroundResource(R.drawable.nearbymsg_out);
				
				contentLayout.setPadding(smallPadding, smallPadding, largePadding, smallPadding);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				contentLayout.setLayoutParams(params);
				                                                 
				TextView avatar_noavatar_txt = (TextView) convertView.findViewById(R.id.nearbymsg_fromavatar_noavatar_txt);
				// The placeholder shows the first character in upper case, e.g. "user" becomes
				// "U". An empty username makes charAt(0) throw.
				String username = "" + Character.toUpperCase(msgView.contact.getUsername().charAt(0));
				avatar_noavatar_txt.setText(username);
				
				CircularImageView avatarView = (CircularImageView) convertView.findViewById(R.id.nearbymsg_fromavatarView);
				RelativeLayout noPicLayout = (RelativeLayout) convertView.findViewById(R.id.nearbymsg_fromavatar_noPicLayout);
				// With an avatar the listener reveals the image on success. Without one the
				// placeholder letter is shown at once.
				if(!TextUtils.isEmpty(msgView.contact.getAvatar())) {
					String imageUri = ImageUrlUtil.getProfileImageUrl(msgView.contact.getAvatar(), SdcNearbyMsgView.email);
					ImageLoader.getInstance().displayImage(imageUri, avatarView, msgView.avatarOptions, 
							new FromAvatarLoadListener(this, avatarView, noPicLayout));
				}
				else {
					noPicLayout.setVisibility(View.VISIBLE);
					avatarView.setVisibility(View.GONE);
				}
			}
			else {
				toAvatarLayout.setVisibility(View.VISIBLE);
				fromAvatarLayout.setVisibility(View.GONE);
				
				contentLayout.setBackgroundResource(R.drawable.nearbymsg_in);
				contentLayout.setPadding(largePadding, smallPadding, smallPadding, smallPadding);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				contentLayout.setLayoutParams(params);
				
				TextView avatar_noavatar_txt = (TextView) convertView.findViewById(R.id.nearbymsg_avatar_noavatar_txt);
				String username = "" + Character.toUpperCase(msg.getSenderName().charAt(0));
				avatar_noavatar_txt.setText(username);
				
				CircularImageView avatarView = (CircularImageView) convertView.findViewById(R.id.nearbymsg_avatarView);
				RelativeLayout noPicLayout = (RelativeLayout) convertView.findViewById(R.id.nearbymsg_avatar_noPicLayout);
				// Sender ids ending in "_desktop" get the bundled desktop icon, whatever avatar
				// value the message holds.
				if(msg.getSenderId().endsWith("_desktop")) {
					avatarView.setImageResource(R.drawable.ic_my_desktop);
					
					avatarView.setVisibility(View.VISIBLE);
					noPicLayout.setVisibility(View.GONE);
				}
				else if(!TextUtils.isEmpty(msg.getAvatar())) {	
					String imageUri = ImageUrlUtil.getProfileImageUrl(msg.getAvatar(), SdcNearbyMsgView.email);
					ImageLoader.getInstance().displayImage(imageUri, avatarView, msgView.avatarOptions,
							new AvatarLoadListener(this, avatarView, noPicLayout));
				}
				else {
					noPicLayout.setVisibility(View.VISIBLE);
					avatarView.setVisibility(View.GONE);
				}
			}
				
			
			TextView contentTxt = (TextView) convertView.findViewById(R.id.nearbymsg_contentTxt);
			TextView fromTimeTxt = (TextView) convertView.findViewById(R.id.nearbymsg_fromTimeTxt);
			TextView lastDateTxt = (TextView) convertView.findViewById(R.id.nearbymsg_lastDateTxt);
			
			contentTxt.setText(msg.getContent());
			// Both time and date use the default locale's medium format. Rows are grouped by the
			// formatted date string, so timestamps on the same calendar day give equal labels.
			fromTimeTxt.setText(DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.getDefault()).format(new Date(msg.getTimestamp())));

			String dateLabel = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(new Date(msg.getTimestamp()));
			boolean existLabel = false;
			boolean existLabelinList = false;
			// Example: rows dated day A, day A, day B get labels at positions 0 and 2 only.
			// Position 1 finds position 0 with the same text and stores an empty string. Position
			// 0 always keeps its label.
			if(position != 0) {
				// This scans every earlier position, so cost grows with position. A null message
				// never matches.
				DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
				for (int i = position - 1; i >= 0; i--) {
					NearbyMessage prev = (NearbyMessage) messages.get(i);
					if(prev != null && dateLabel.equals(dateFormat.format(new Date(prev.getTimestamp())))) {
						existLabelinList = true;
						break;
					}
				}
				
				if(!existLabelinList)
					existLabel = false;
				else
					existLabel = true;
			}
			else
				existLabel = false;
			
			if(!existLabel)
				dateLabels.put(position, dateLabel);
			else
				dateLabels.put(position, "");
			
			// An empty entry hides the date header. Otherwise the header is shown with the stored
			// text.
			if(TextUtils.isEmpty((CharSequence) dateLabels.get(position)))
				lastDateTxt.setVisibility(View.GONE);
			else {
				lastDateTxt.setVisibility(View.VISIBLE);
				lastDateTxt.setText((CharSequence) dateLabels.get(position));
			}
		}
		
		return convertView;
	}
}
