/*
 * Binds file items into a square media grid. Each cell takes the chosen image size. Videos load
 * through the universal image loader with a badge drawn at the centre, and other files load
 * through Picasso, cropped to that size. Each checkbox keeps the item's flag and the fragment's
 * selected positions in step and shows or dismisses the action menu to match.
 */
package com.norletor.filemanager.filedialog;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.squareup.picasso.Picasso;
import com.valsadex.sdc.ui.FileManagerFragment;
import com.valsadex.softdatacable.R;

import java.io.File;

/**
 * The media grid of the Phone tab (FileManagerFragment's "FileGridAdapter" is this class:
 * setImageSize is its setColumnWidth, setListView its attachGridView).
 */
public class ImageGridAdapter extends FileItemAdapter {
	
	public ImageGridAdapter(FileManagerFragment fragment,
			FileDataSet fileBrowseState,int browseType) {
		super(fragment,fileBrowseState,browseType);
	}
	
	@Override
	public int getIconViewId() {
		return R.id.media_image;
	}
	
	/**
	 * Starts as MATCH_PARENT and is rebuilt as a fixed square once setImageSize receives a new
	 * size.
	 */
	private AbsListView.LayoutParams itemLayoutParams=new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
	
	private int imageSize;
	
	/**
	 * Only a changed size rebuilds the params and redraws the grid, so repeated calls with the
	 * same width cost nothing.
	 */
	public void setImageSize(int imageSize) {
		if(imageSize != this.imageSize){
			this.imageSize = imageSize;
			itemLayoutParams = new AbsListView.LayoutParams(this.imageSize, this.imageSize);
	        notifyDataSetChanged();
	    }
	}

	@Override
	protected void onBindExtras(View convertView) {
		AbsListView.LayoutParams lp = (AbsListView.LayoutParams) convertView.getLayoutParams();
	    // Recycled cells may still carry the params of an earlier size; the height check swaps in
	    // the shared params only when they differ.
	    if(lp.height != imageSize){
	    	convertView.setLayoutParams(itemLayoutParams);
	    }
	}
	
	@Override
	protected void loadThumbnail(FileItem item, final ImageView iconView) {
		// type 4: video, shown with the video badge drawn over its thumbnail
		if(item.getFileType()==4){
			String uri = "file://"+item.getPath();
			DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.avatar_image_loading)
			.showImageForEmptyUri(R.drawable.avatar_image_loading)
			.showImageOnFail(R.drawable.avatar_image_loading)
			.considerExifParams(true)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
			ImageLoader.getInstance().displayImage(uri,iconView,options,new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					// The loaded bitmap is copied as mutable, since a Canvas needs a mutable
					// bitmap and the original may sit in the memory cache; the badge is drawn only
					// on the copy.
					Bitmap  bitmap= loadedImage != null ? loadedImage.copy(loadedImage.getConfig(), true) : null;
					if(bitmap != null){
						Canvas canvas = new Canvas(bitmap);  
						// Centres the badge: a 200 by 200 thumbnail with a 48 by 48 badge gives x
						// = y = 76.
						int x = (canvas.getWidth() - videoBitmap.getWidth()) / 2;  
						int y = (canvas.getHeight() - videoBitmap.getHeight()) / 2;  
						Paint paint = new Paint();  
					    canvas.drawBitmap(videoBitmap,x , y, paint);
					    ((ImageView)view).setScaleType(ImageView.ScaleType.CENTER_CROP);
					    ((ImageView)view).setImageBitmap(bitmap);
					}
				}
			});
		}else{
			iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			File file = new File(item.getPath());
			// No load is issued until setImageSize has given a positive size, or when the file no
			// longer exists.
			if(file.exists()&& imageSize>0){
				Picasso.with(fragment.getActivity()).load("file://"+item.getPath()).placeholder(R.drawable.multiimage_default_error).resize(imageSize, imageSize).centerCrop().into(iconView);
			}
		}
	}

	@Override
	protected void bindViewHolder(ItemViewHolder holder, final FileItem item, final int position) {
		
		TextView nameView = holder.getNameView();
		if(nameView != null){
			nameView.setText(item.getFileName());
		}
		
		CheckBox checkBox = holder.getCheckBox(getCheckBoxId());
		checkBox.setChecked(item.isChecked());
		checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				CheckBox ck = (CheckBox)arg0;
				item.setChecked(ck.isChecked());
				if(ck.isChecked()){
					// The contains check keeps each position in the selected list at most once, so
					// repeated clicks add no duplicates.
					if(!fragment.getSelectedList().contains(position)){
						fragment.getSelectedList().add(position);
						fragment.currentAdapter.notifyDataSetChanged();
					}
					showOperationMenu();
				}else{
					if(fragment.getSelectedList().contains(position)){
						// The Integer cast picks remove(Object), which deletes the value rather
						// than the index: with list [3, 7] and position 3 the result is [7], where
						// remove(int) would reach for index 3 and throw.
						fragment.getSelectedList().remove((Integer)position);
						fragment.currentAdapter.notifyDataSetChanged();
					}
					
					// The action menu stays while any selection remains, and its popup is
					// dismissed when the last one is cleared.
					if(fragment.getSelectedList().size()>0){
						showOperationMenu();
					}else{
						if (fragment.actionPopup != null && fragment.actionPopup.isShowing()) {
							fragment.actionPopup.dismiss();
						}
					}
				}
				
				
			}
		});
	}
	
	@Override
	public int getFilenameViewId() {
		return -1;
	}

	@Override
	public int getLayoutId() {
		return R.layout.grid_mediaitem;
	}
	
	@Override
	public int getCheckBoxId() {
		return R.id.media_checkBox;
	}
}
