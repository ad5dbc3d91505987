/*
 * Binds a list of DeviceRecord entries, plus one extra entry appended at the end, to rows of the
 * a2ahostrecord layout. The constructor copies the given records into items and adds the trailing
 * entry built from string resources. getCount, getItem, getHost and getView all read items, so
 * positions run from 0 up to the original size inclusive. Each row shows a remote avatar through
 * the shared ImageLoader when the record's status is non-empty, otherwise a random local avatar.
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
import com.valsadex.util.SdcUtils;
import com.norletor.anyness.ServerUrls;

import java.util.ArrayList;
import java.util.List;

public class HostListAdapter extends ArrayAdapter{
	/**
	 * Own copy of the records plus the trailing entry; the overrides below read this list, not the
	 * one handed to the superclass.
	 */
	private List<DeviceRecord> items;
	private Context context;
	private DisplayImageOptions imageOptions;
	
	public HostListAdapter(Context ctx, int textViewResourceId, List objects){
		super(ctx, textViewResourceId, objects);
		context = ctx;
		
		items = new ArrayList<DeviceRecord>();
		items.addAll(objects);
		
		// Rows show avatar_image_loading while a load runs and conn_user_avatar_1 when the URI is
		// empty or the load fails; bitmaps are cached in memory and on disk as RGB_565.
		imageOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.avatar_image_loading)
			.showImageForEmptyUri(R.drawable.conn_user_avatar_1)
			.showImageOnFail(R.drawable.conn_user_avatar_1)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565).build();
		
		// Appended after the copy, so with three input records this entry sits at position 3 and
		// getCount returns 4.
		items.add(new DeviceRecord(context.getResources().getString(R.string.pushAllTitle), "",
				context.getResources().getString(R.string.pushToAllUsers), null));
	}
	
	public DeviceRecord getHost(int position){
		return items.get(position);
	}
	
	@Override
	public int getCount(){
		return items.size();
	}
	
	@Override
	public Object getItem(int position){
		return getHost(position);
	}
	
	@Override
	public long getItemId(int position){
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		View row = convertView;
		if(row == null){
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = vi.inflate(R.layout.a2ahostrecord, null);
		}
		
		DeviceRecord rec = items.get(position);
		
		if(rec != null){
			ImageView img = (ImageView)row.findViewById(R.id.searchuserrec_img);
			TextView devName = (TextView)row.findViewById(R.id.searchuserrec_name);
			TextView userDesc = (TextView)row.findViewById(R.id.searchuserrec_intro);
			
			if(img != null){
				if(!TextUtils.isEmpty(rec.getStatus())){
					ImageLoader.getInstance()
						.displayImage(ServerUrls.buildAvatarUrl(rec.getStatus(), SdcUtils.getUserEmail(context)), img, imageOptions);
				}else{
					// Cancelling first stops a load started for an earlier record on this recycled
					// view from replacing the random avatar later.
					ImageLoader.getInstance().cancelDisplayTask(img);
					img.setImageResource(SdcUtils.randomAvatarResource());
				}
			}
			
			if(devName != null){
				devName.setText(rec.getDeviceName());
			}
			
			if(userDesc != null){
				userDesc.setText(rec.getMac());
			}
		}
		
		return row;
	}

}
