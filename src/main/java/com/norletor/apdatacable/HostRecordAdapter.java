/*
 * Lists PeerInfo entries as rows with an avatar, a name and an intro, and adds one extra last row
 * for pushing to all users. The constructor copies the given objects into its own list. getCount,
 * getItem and getView all read that copy, so later changes to the list passed in do not show.
 * Avatars load through the shared ImageLoader with options built once. Peers without an avatar get
 * a random bundled image.
 */
package com.norletor.apdatacable;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valsadex.softdatacable.R;
import com.valsadex.util.DeviceUtils;
import com.norletor.anyness.ServerUrls;
import com.norletor.softdatacable.GlobalConfig;

import java.util.ArrayList;
import java.util.List;

public class HostRecordAdapter extends ArrayAdapter {
	
	private Context context;
	/**
	 * Holds the peers plus the push-to-all entry, so it is one longer than the input: three peers
	 * give four rows.
	 */
	private List hosts = new ArrayList();
	private DisplayImageOptions imageOptions;
	
	public HostRecordAdapter(Context context, int textViewResourceId, List objects){
		super(context, textViewResourceId, objects);
		this.context = context;
		this.hosts.addAll(objects);
		// These options are built once and reused for every row. A placeholder shows while
		// loading, and a fallback avatar shows for an empty URI or a failed load. RGB_565 uses two
		// bytes per pixel.
		this.imageOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.avatar_image_loading)
		.showImageForEmptyUri(R.drawable.conn_user_avatar_1)
		.showImageOnFail(R.drawable.conn_user_avatar_1)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		// trailing entry for pushing to all users
		this.hosts.add(new PeerInfo(this.context.getResources().getString(R.string.pushAllTitle),
									"", 
									this.context.getResources().getString(R.string.pushToAllUsers), 
									null));
	}
	
	/**
	 * The last position returns the push-to-all entry, whose avatar is an empty string.
	 */
	public PeerInfo getHost(int position){
		return (PeerInfo) this.hosts.get(position);
	}
	
	@Override
	public int getCount() {
		return this.hosts.size();
	}
	
	@Override
	public Object getItem(int position) {
		return getHost(position);
	}
	
	@Override
	public long getItemId(int position) {
		// Ids are just positions, so a row's id changes when entries before it change.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater =
				(LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.a2ahostrecord, null);
		}
		PeerInfo h = (PeerInfo) this.hosts.get(position);
		if (h != null) {
			ImageView imgView = (ImageView) convertView.findViewById(R.id.searchuserrec_img);
			TextView txtTitle = (TextView) convertView.findViewById(R.id.searchuserrec_name);
			TextView txtIntro = (TextView) convertView.findViewById(R.id.searchuserrec_intro);
			if (imgView != null){
				// The push-to-all entry's empty avatar takes the else branch.
				if (!TextUtils.isEmpty(h.getAvatar())){
			    ImageLoader.getInstance().displayImage(ServerUrls.buildAvatarUrl(h.getAvatar(), GlobalConfig.getCurrentDir()),
								imgView,
								imageOptions);
				} else {
					// Cancelling first stops a load still pending from the recycled view's
					// previous row from replacing the local image.
					ImageLoader.getInstance().cancelDisplayTask(imgView);
					// The image is picked at random each time, so it can change whenever the row
					// is rebound.
					imgView.setImageResource(DeviceUtils.randomAvatarResId());
				}
			}
			if (txtTitle != null){
				txtTitle.setText(h.getName());
			}
			if (txtIntro != null){
				txtIntro.setText(h.getIntro());
			}
		}
		return convertView;
	}
}
