/*
 * Value holder for one image from the media store: its id, file path, date taken, title, thumbnail
 * id and a selection flag that can be changed later. getDisplayUri decides which URI is used to
 * show the image.
 */
package com.norletor.anyness;

import android.net.Uri;
import android.provider.MediaStore;

public class ImageItem {

	private long id;
	private String path;
	private long dateTaken;
	private String title;
	private long thumbnailId;
	private boolean selected = false;
	
	public ImageItem(long id, String path, long dateTaken, String title, long thumbnailId){
		this.id = id;
		this.path = path;
		this.dateTaken = dateTaken;
		this.title = title;
		this.thumbnailId = thumbnailId;
	}
	
	public String getDisplayUri() {
		if(thumbnailId > 0){
			return Uri.withAppendedPath(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, thumbnailId + "").toString();
		}
		return "file://" + path;
	}
	
	public void setThumbnailId(long thumbnailId) {
		this.thumbnailId = thumbnailId;
	}
	
	public void setSelected(boolean isSelected){
		this.selected = isSelected;
	}
	
	public long getThumbnailId() {
		return thumbnailId;
	}

	public long getId() {
		return id;
	}

	public String getPath() {
		return path;
	}
	
	public boolean isSelected(){
		return selected;
	}
}
