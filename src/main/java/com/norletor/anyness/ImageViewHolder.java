/*
 * Caches one grid cell's thumbnail and checkbox views, stored as that cell's tag.
 */
package com.norletor.anyness;

import android.widget.CheckBox;
import android.widget.ImageView;

class ImageViewHolder {
	ImageView thumbnail;
	CheckBox checkBox;
}
