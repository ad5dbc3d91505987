/*
 * Shows the contacts stored in the local sync database, minus the entry for this device's own id,
 * as a list the user can select from and delete. The activity's contacts list is the same object
 * the adapter draws, so each handler changes it and then calls notifyDataSetChanged to redraw.
 * Each contact's state marks selection: 1 means chosen and 0 means not. Rows toggle on tap, the
 * choose-all control flips every row, and delete removes chosen contacts from the database, the
 * list and the API client's buddies. The adapter must exist before contacts are loaded.
 */
package com.norletor.anyness;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valsadex.api.Agent;
import com.valsadex.softdatacable.R;
import com.valsadex.util.SdcUtils;
import com.norletor.apdatacable.DeviceInfo;
import com.norletor.softsync.SyncDatabase;
import com.norletor.widgets.CircularImageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SdcManageContacts extends ActionBarActivity implements AdapterView.OnItemClickListener {
	private DisplayImageOptions imageOptions;
	/**
	 * Passed by reference to ContactAdapter, so additions and removals here are what the list
	 * shows once it is notified.
	 */
	private List<DeviceInfo> contacts = new ArrayList<DeviceInfo>();
	private ContactAdapter contactAdapter;
	/**
	 * Only the choose-all handler changes this. Single-row taps leave it alone, so after manual
	 * picks the next choose-all tap may clear rather than fill.
	 */
	private boolean allSelected = false;

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sdc_manage_contacts_view);
		// setStatusBarColor exists only from API 21, hence the version check and the NewApi
		// suppression.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(getResources().getColor(R.color.appPrimaryColorDark));
		}

		Toolbar toolbar = (Toolbar) findViewById(R.id.managecontacts_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(R.string.popupNearbyManage);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Created before loadContacts runs, because loadContacts calls notifyDataSetChanged on
		// this adapter and would fail on null.
		contactAdapter = new ContactAdapter(this, R.layout.a2ahostrecord, contacts);
		ListView contactListView = (ListView) findViewById(R.id.managecontacts_list);
		contactListView.setAdapter(contactAdapter);
		contactListView.setOnItemClickListener(this);
		loadContacts();
		// Rows use these options for remote avatars: a loading placeholder, a fallback avatar for
		// empty or failed URIs, memory and disk caching, and RGB_565 bitmaps. Rows are drawn only
		// after onCreate returns, so building these after loadContacts is in time.
		imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.avatar_image_loading)
				.showImageForEmptyUri(R.drawable.conn_user_avatar_1).showImageOnFail(R.drawable.conn_user_avatar_1)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		RelativeLayout chooseAll = (RelativeLayout) findViewById(R.id.managecontacts_chooseall);
		RelativeLayout doDelete = (RelativeLayout) findViewById(R.id.managecontacts_delete);

		chooseAll.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The flag flips first and is then applied to every contact: one tap sets all
				// states to 1, the next sets all to 0.
				allSelected = !allSelected;
				Iterator<DeviceInfo> iter = contacts.iterator();
				while (iter.hasNext()) {
					DeviceInfo contact = iter.next();
					if(allSelected){
						contact.setState(1);
					}else{
						contact.setState(0);
					}
				}
				contactAdapter.notifyDataSetChanged();
			}});
		
		doDelete.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// One connection serves the whole batch; it is opened before the loop and closed
				// after it.
				SyncDatabase sync = new SyncDatabase(SdcManageContacts.this);
				sync.open();
				int deleteCount = 0;
				boolean hasDeleted = false;
				Iterator<DeviceInfo> iter = contacts.iterator();
				while (iter.hasNext()) {
					DeviceInfo contact = iter.next();
					// state 1 marks a contact chosen for deletion
					if(contact.getState() == 1){
						// loadContacts stored each record's path in the imei, so that value is
						// the key passed to both deletions.
						String imei = contact.getImei();
						sync.deleteContact(imei);
						// Removing through the iterator keeps the loop valid, whereas
						// contacts.remove inside the loop would throw
						// ConcurrentModificationException.
						iter.remove();
						deleteCount++;
						Agent.getInstance().getApiClient().removeBuddy(imei);
						hasDeleted = true;
					}
				}
				// The database is closed before any UI work, whether or not anything was deleted.
				sync.close();
				// With three rows chosen, deleteCount is 3 and is formatted into
				// contactCountDeleted. With none chosen, the list is untouched and noContactChosen
				// is shown.
				if(hasDeleted){
					contactAdapter.notifyDataSetChanged();
					Toast.makeText(SdcManageContacts.this, 
							getResources().getString(R.string.contactCountDeleted, deleteCount),
							Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(SdcManageContacts.this, R.string.noContactChosen,
							Toast.LENGTH_SHORT).show();
				}
				
			}});
	}
	private void loadContacts() {
		SyncDatabase sync = new SyncDatabase(this);
		sync.open();
		// Excludes the record matching this device's id; the connection is closed before the
		// records are turned into list entries.
		List<SyncRecord> syncContacts = sync.getContactsExcept(SdcUtils.getDeviceId2(this));
		sync.close();
		
		for(SyncRecord contact : syncContacts){
			if(!TextUtils.isEmpty(contact.getPath())){
				// Records with an empty path are skipped, because the path becomes the imei used
				// as the deletion key.
				DeviceInfo dev = new DeviceInfo("", contact.getName(), "", 
						contact.getTitle(), 28003, -1, contact.getUuid());
				dev.setImei(contact.getPath());
				dev.setWhatsup(contact.getTag());
				contacts.add(dev);
			}
		}
		// Redraws only when at least one contact was added.
		if (contacts.size() > 0) {
			contactAdapter.notifyDataSetChanged();
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Flips the tapped row: state 0 becomes 1, and any other value becomes 0.
		if(contacts.get(position).getState() == 0){
			contacts.get(position).setState(1);
		}else{
			contacts.get(position).setState(0);
		}
		contactAdapter.notifyDataSetChanged();
	}
	@Override
	public boolean onSupportNavigateUp() {
		// The up arrow simply closes the activity; returning true marks the navigation as handled.
		finish();
		return true;
	}

	/**
	 * Draws each DeviceInfo from the shared list as a row with an avatar or letter placeholder, a
	 * name, a status line, an intro line and a check icon that reflects selection.
	 */
	private class ContactAdapter extends ArrayAdapter<DeviceInfo> {

		private List<DeviceInfo> items;

		public ContactAdapter(Context context, int textViewResourceId,
				List<DeviceInfo> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		@SuppressLint("InflateParams")
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Recycled rows are reused as-is, so every branch below must set visibility and images
			// explicitly rather than rely on defaults.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.a2aanyness_contact_row, null);
			}
			DeviceInfo device = items.get(position);
			if (device != null) {

				final RelativeLayout noPicLayout = (RelativeLayout) v
						.findViewById(R.id.anyness_contact_avatar_noPicLayout);
				final TextView noAvatarTextView = (TextView) v
						.findViewById(R.id.anyness_contact_noavatar_txt);
				final CircularImageView contactAvatar = (CircularImageView) v
						.findViewById(R.id.anyness_contact_avatar);
				TextView contactNickname = (TextView) v 
						.findViewById(R.id.anyness_contact_nickname);
				TextView contactSign = (TextView) v
						.findViewById(R.id.anyness_contact_whatsup);
				TextView contactModel = (TextView) v
						.findViewById(R.id.anyness_contact_model);
				ImageView check = (ImageView) v
						.findViewById(R.id.anyness_contact_check);

				// The avatar, placeholder and letter views are looked up together; only the avatar
				// view's presence is checked before all three are used.
				if (contactAvatar != null) {
					// getUsername must be non-empty here, or charAt(0) throws; its first letter,
					// upper-cased, is the avatar placeholder.
					noAvatarTextView.setText(""
							+ Character.toUpperCase(device.getUsername().charAt(0)));
					// Entries whose imei ends in "_desktop" always get the fixed desktop icon
					// and never load a remote avatar.
					if(device.getImei().endsWith("_desktop")){
						contactAvatar.setImageResource(R.drawable.ic_my_desktop);
						contactAvatar.setVisibility(View.VISIBLE);
						noPicLayout.setVisibility(View.GONE);
					}else if (!TextUtils.isEmpty(device.getAvatar())) {
						// The avatar URL combines the contact's avatar value with the signed-in
						// user's email.
						String avatarUrl = ServerUrls.buildAvatarUrl(
								device.getAvatar(), SdcUtils.getUserEmail(SdcManageContacts.this));
						// The listener reveals the image and hides the letter placeholder only on
						// success; on start and on failure it leaves visibility as it was.
						ImageLoader.getInstance().displayImage(avatarUrl, contactAvatar,
								imageOptions, new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
									@Override
									public void onLoadingStarted(String imageUri, View view) {
									}

									@Override
									public void onLoadingComplete(String imageUri, View view,
											Bitmap loadedImage) {
										contactAvatar.setVisibility(View.VISIBLE);
										noPicLayout.setVisibility(View.GONE);
									}

									@Override
									public void onLoadingFailed(String imageUri, View view,
											com.nostra13.universalimageloader.core.assist.FailReason failReason) {
									}

								});
						// The border is green when the contact has no IP and grey when one is set.
						if(TextUtils.isEmpty(device.getIp())){
							contactAvatar.setBorderColor(getResources().getColor(R.color.green_1));
						}else{
							contactAvatar.setBorderColor(getResources().getColor(R.color.grey_1));
						}
					} else {
						// Without a remote avatar, the letter placeholder is shown on a blue
						// background when no IP is set and on a green one otherwise.
						if(TextUtils.isEmpty(device.getIp())){
							noPicLayout.setBackgroundResource(R.drawable.fab_blue);
						}else{
							noPicLayout.setBackgroundResource(R.drawable.fab_green);
						}
						noPicLayout.setVisibility(View.VISIBLE);
						contactAvatar.setVisibility(View.GONE);
					}
				}
				if (contactNickname != null) {
					contactNickname.setText(device.getUsername());
				}
				if (contactModel != null) {
					// The intro line takes the value passed as title in loadContacts.
					contactModel.setText(device.getIntro());
				}
				if (contactSign != null) {
					// A non-empty whatsup takes priority; otherwise the IP is shown as an
					// address, or the line is left blank.
					if (TextUtils.isEmpty(device.getWhatsup())) {
						if(!TextUtils.isEmpty(device.getIp())){
							contactSign.setText(getResources().getString(
									R.string.ipAddrTxt, device.getIp()));
						}else{
							contactSign.setText("");
						}
					} else {
						contactSign.setText(device.getWhatsup());
					}
				}
				
				if(check != null){
					// The pressed check icon is used only for state 1; any other value shows the
					// default icon.
					if(device.getState() == 1){
						check.setImageResource(R.drawable.ic_check_circle_pressed);
					}else{
						check.setImageResource(R.drawable.ic_check_circle_default);
					}
				}
			}
			return v;
		}
	}
}
