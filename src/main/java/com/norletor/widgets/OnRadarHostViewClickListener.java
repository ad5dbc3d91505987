package com.norletor.widgets;

import android.view.View;

import com.norletor.apdatacable.DeviceInfo;

/**
 * Told which host of the radar was tapped: the tapped view and the host it shows.
 */
public interface OnRadarHostViewClickListener {
	void onRadarHostViewClick(View v, DeviceInfo peer);
}
