package com.norletor.filemanager.filedialog;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.b.a.b.c_2;
import com.b.a.b.d_2;
import com.c.a.t;
import com.valsadex.sdc.ui.PhoneFragment;
import com.valsadex.softdatacable.R;

import java.io.File;

public class ImageGridAdapter extends FileAdapter {
	
	public ImageGridAdapter(PhoneFragment fragment,
			FileBrowseState fileBrowseState,int browseType) {
		super(fragment,fileBrowseState,browseType);
	}
	
	@Override
	public int getIconViewId() {
		return R.id.media_image;
	}
	
	private AbsListView.LayoutParams itemLayoutParams=new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
	
	private int imageSize;
	
	/**
	 * The params are rebuilt and the grid redrawn only when the size really changes. Every cell
	 * becomes a square of imageSize by imageSize.
	 */
	public void setImageSize(int imageSize) {
		if(imageSize != this.imageSize){
			this.imageSize = imageSize;
			itemLayoutParams = new AbsListView.LayoutParams(this.imageSize, this.imageSize);
	        notifyDataSetChanged();
	    }
	}

	@Override
	protected void onViewCreated(View convertView) {
		AbsListView.LayoutParams lp = (AbsListView.LayoutParams) convertView.getLayoutParams();
	    // Only cells whose height differs from imageSize are given the shared params. Until
	    // setImageSize runs, imageSize is 0 and cells use MATCH_PARENT.
	    if(lp.height != imageSize){
	    	convertView.setLayoutParams(itemLayoutParams);
	    }
	}
	
	@Override
	protected void loadThumbnail(FileItem item, final ImageView iconView) {
		// type 4: video, shown with the video badge drawn over its thumbnail
		if(item.type==4){
			String uri = "file://"+item.path;
			c_2 options = new c_2.a()
			.a(R.drawable.avatar_image_loading)
			.b(R.drawable.avatar_image_loading)
			.c(R.drawable.avatar_image_loading)
			.d(true)
			.b(true)
			.c(true)
			.a(Bitmap.Config.RGB_565)
			.a();
			d_2.a().a(uri,iconView,options,new com.b.a.b.f.c() {
				@Override
				public void a(String arg0, View arg1, Bitmap arg2) {
					// A mutable copy is needed because a Canvas can only draw onto a mutable
					// bitmap. The null check covers a copy that could not be made.
					Bitmap  bitmap= arg2.copy(arg2.getConfig(), true);
					if(bitmap != null){
						Canvas canvas = new Canvas(bitmap);  
						// This centres the badge. For example, a 200 px wide canvas and a 40 px
						// badge give x = 80.
						int x = (canvas.getWidth() - videoBitmap.getWidth()) / 2;  
						int y = (canvas.getHeight() - videoBitmap.getHeight()) / 2;  
						Paint paint = new Paint();  
					    canvas.drawBitmap(videoBitmap,x , y, paint);
					    ((ImageView)arg1).setScaleType(ImageView.ScaleType.CENTER_CROP);
					    ((ImageView)arg1).setImageBitmap(bitmap);
					}
				}
			});
		}else{
			iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			File file = new File(item.getPath());
			// The load is skipped for a missing file or an unset size, so the view keeps its
			// previous image.
			if(file.exists()&& imageSize>0){
				t.a(fragment.getActivity()).a("file://"+item.getPath()).a(R.drawable.multiimage_default_error).a(imageSize, imageSize).b().a(iconView);
			}
		}
	}

	@Override
	protected void bindViewHolder(ViewHolder holder, final FileItem item, final int position) {
		
		TextView nameView = holder.getNameView();
		if(nameView != null){
			nameView.setText(item.name);
		}
		
		CheckBox checkBox = holder.getCheckBox(getCheckBoxId());
		checkBox.setChecked(item.isSelected());
		checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				CheckBox ck = (CheckBox)arg0;
				item.setSelected(ck.isChecked());
				if(ck.isChecked()){
					// The contains check keeps positions unique. The (Integer) cast below removes
					// by value, not by index.
					if(!fragment.getSelectedPositions().contains(position)){
						fragment.getSelectedPositions().add(position);
						fragment.adapter.notifyDataSetChanged();
					}
					showCopyMenu();
				}else{
					if(fragment.getSelectedPositions().contains(position)){
						fragment.getSelectedPositions().remove((Integer)position);
						fragment.adapter.notifyDataSetChanged();
					}
					
					// The copy menu stays open while any selection remains. It is dismissed once
					// the last one is cleared.
					if(fragment.getSelectedPositions().size()>0){
						showCopyMenu();
					}else{
						if (fragment.dialog != null && fragment.dialog.isShowing()) {
							fragment.dialog.dismiss();
						}
					}
				}
				
				
			}
		});
	}
	
	@Override
	public int getFileNameViewId() {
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
