/*
 * Holds one transfer's device name, file path, MAC and status text, plus a progress value that
 * starts at zero and changes only through setProgress; name, path and MAC are fixed once
 * constructed.
 */
package com.norletor.apdatacable;

public class DeviceRecord {

	private String deviceName;
	private String path;
	private String mac;
	private String status;
	private int progress;

	
	public DeviceRecord(String deviceName, String path, String mac,String status) {
		this.deviceName = deviceName;
		this.path = path;
		this.mac = mac;
		this.progress = 0;
		this.status = status;
	}

	public String getDeviceName() {
		return deviceName;
	}



	public void setStatus(String status) {
		this.status = status;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public int getProgress() {
		return progress;
	}

	public String getMac() {
		return mac;
	}



	public String getPath() {
		return path;
	}

	public String getStatus() {
		return status;
	}

}
