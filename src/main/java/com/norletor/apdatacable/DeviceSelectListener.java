package com.norletor.apdatacable;

/**
 * Callback that receives the NearbyDevice the user picked.
 */
interface DeviceSelectListener {
	void onDeviceSelected(DeviceInfo device);
}
