/*
 * Holds one MediaStore image row, a thumbnail id that is resolved later, and the selection flag
 * shown by the browser grid.
 */
package com.norletor.anyness;

import android.net.Uri;
import android.provider.MediaStore;

public class MediaImage {
	private long id;
	private String path;
	private long dateAdded;
	private String bucketName;
	private long thumbnailId;
	private boolean selected = false;
	
	public MediaImage(long id, String path, long dateAdded, String bucketName, long thumbnailId) {
		this.id = id;
		this.path = path;
		this.dateAdded = dateAdded;
		this.bucketName = bucketName;
		this.thumbnailId = thumbnailId;
	}
	
	public String getThumbnailUri() {
		if(thumbnailId > 0) {
			return Uri.withAppendedPath(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, "" + thumbnailId).toString();
		}
		return "file://" + path;
	}
	
	public void setThumbnailId(long thumbnailId) {
		this.thumbnailId = thumbnailId;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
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
	
	public boolean isSelected() { return selected; }
}
