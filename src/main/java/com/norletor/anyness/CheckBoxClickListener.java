/*
 * Forwards a click on a grid checkbox to the image browser's selectItem, passing the bound
 * position and the checkbox's checked state after the click.
 */
package com.norletor.anyness;

import android.view.View;
import android.widget.CheckBox;

class CheckBoxClickListener implements View.OnClickListener {
	final ThumbnailLoadListener thumbnailListener;
	private final int position;

	CheckBoxClickListener(ThumbnailLoadListener thumbnailListener, int position) {
		this.thumbnailListener = thumbnailListener;
		this.position = position;
	}

	@Override
	public void onClick(View v) {
		CheckBox checkBox = (CheckBox) v;
		thumbnailListener.adapter.browser.selectItem(position, checkBox.isChecked());
	}
}
