/*
 * Holds a user's account id, nickname, tag, device, whatsup text, avatar URL and timestamp, with a
 * getter and a setter for each. The constructor fills every field except avatarUrl, which stays
 * null until setAvatarUrl is called.
 */
package com.norletor.anyness;

public class UserRecord {
	private String accountId;
	private String tag;
	private String device;
	private String whatsup;
	private String nickname;
	private String avatarUrl;
	private long timestamp;
	
	/**
	 * Every argument is stored through its setter as given, null included.
	 */
	public UserRecord(String accountId, String nickname, String tag, String device, String whatsup, long timestamp) {
		setAccountId(accountId);
		setNickname(nickname);
		setTag(tag);
		setDevice(device);
		setWhatsup(whatsup);
		setTimestamp(timestamp);
	}

	public String getAccountId() {
		return accountId;
	}
	
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}
	
	public String getTag() {
		return tag;
	}
	
	public void setTag(String tag) {
		this.tag = tag;
	}
	
	public String getDevice() {
		return device;
	}
	
	public void setDevice(String device) {
		this.device = device;
	}
	
	public String getWhatsup() {
		return whatsup;
	}
	
	public void setWhatsup(String whatsup) {
		this.whatsup = whatsup;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	
	public String getNickname() {
		return nickname;
	}
	
	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}
	
	public String getAvatarUrl() {
		return avatarUrl;
	}

}
