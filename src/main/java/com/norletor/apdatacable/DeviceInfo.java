package com.norletor.apdatacable;

/**
 * Mutable state for one device transfer. The constructor clears recommended and savedContact,
 * zeroes messageCount and state, and sets imei to empty; whatsup stays null until setWhatsup is
 * called.
 */
public class DeviceInfo {
	private String ssid;
	private String username;
	private String ip;
	private int port;
	private String intro;
	private int networkId;
	private int state;
	private String avatar;
	private String imei;
	private String whatsup;
	private long messageCount;
	private boolean recommended;
	private boolean savedContact;

	/**
	 * Parameter order puts intro before port, unlike the field order, so positional callers must
	 * match this signature.
	 */
	public DeviceInfo(String ssid, String username, String ip,
			String intro, int port, int networkId, String avatar) {
		this.ssid = ssid;
		this.username = username;
		this.ip = ip;
		this.recommended = false;
		this.savedContact=false;
		this.messageCount = 0;
		this.port = port;
		this.intro = intro;
		this.networkId = networkId;
		this.state = 0;
		this.avatar = avatar;
		this.imei = "";
	}

	public String getSsid() {
		return ssid;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setMessageCount(long messageCount) {
		this.messageCount = messageCount;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public void setRecommended(boolean recommended) {
		this.recommended = recommended;
	}

	
	public String getUsername() {
		return username;
	}

	public void setWhatsup(String whatsup) {
		this.whatsup = whatsup;
	}

	public void setSavedContact(boolean savedContact) {
		this.savedContact = savedContact;
	}

	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	public String getIntro() {
		return intro;
	}

	public int getNetworkId() {
		return networkId;
	}

	public int getState() {
		return state;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getImei() {
		return imei;
	}

	public String getWhatsup() {
		return whatsup;
	}

	public long getMessageCount() {
		return messageCount;
	}

	public boolean isRecommended() {
		return recommended;
	}

	public boolean isSavedContact() {
		return savedContact;
	}

	/** The user name, as a plain list row shows it. */
	@Override
	public String toString() {
		return username;
	}
	

}
