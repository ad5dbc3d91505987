package com.norletor.apdatacable;

/**
 * Callback that receives the DeviceInfo the user picked.
 */
interface DeviceSelectListener {
	void onDeviceSelected(DeviceInfo device);
}
