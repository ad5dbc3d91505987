package com.norletor.apdatacable;

/**
 * Mutable state for one device transfer. The constructor clears busy and finished, zeroes offset
 * and state, and sets remark to empty; token stays null until setToken is called.
 */
public class DeviceInfo {
	private String name;
	private String path;
	private String remotePath;
	private int port;
	private String user;
	private int networkId;
	private int state;
	private String password;
	private String remark;
	private String token;
	private long offset;
	private boolean busy;
	private boolean finished;

	/**
	 * Parameter order puts user before port, unlike the field order, so positional callers must
	 * match this signature.
	 */
	public DeviceInfo(String name, String path, String remotePath,
			String user, int port, int networkId, String password) {
		this.name = name;
		this.path = path;
		this.remotePath = remotePath;
		this.busy = false;
		this.finished=false;
		this.offset = 0;
		this.port = port;
		this.user = user;
		this.networkId = networkId;
		this.state = 0;
		this.password = password;
		this.remark = "";
	}

	public String getName() {
		return name;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setOffset(long offset) {
		this.offset = offset;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setBusy(boolean busy) {
		this.busy = busy;
	}

	
	public String getPath() {
		return path;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	public String getRemotePath() {
		return remotePath;
	}

	public int getPort() {
		return port;
	}

	public String getUser() {
		return user;
	}

	public int getNetworkId() {
		return networkId;
	}

	public int getState() {
		return state;
	}

	public String getPassword() {
		return password;
	}

	public String getRemark() {
		return remark;
	}

	public String getToken() {
		return token;
	}

	public long getOffset() {
		return offset;
	}

	public boolean isBusy() {
		return busy;
	}

	public boolean isFinished() {
		return finished;
	}

	/** The user name, as a plain list row shows it. */
	@Override
	public String toString() {
		return path;
	}
	

}
