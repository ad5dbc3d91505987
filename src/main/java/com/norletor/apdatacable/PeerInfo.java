package com.norletor.apdatacable;

/**
 * A peer connected to this phone's A2A session: its user name, its id (the session's meid),
 * a line of info about the device and its avatar uuid. The status tells what runs with the peer:
 * 0 idle, 1 uploading, 2 downloading.
 */
public class PeerInfo {
	private String name;
	private String id;
	private String intro;
	private String avatar;
	private int status;

	public PeerInfo(String name, String id, String intro, String avatar) {
		this.name = name;
		this.id = id;
		this.intro = intro;
		this.avatar = avatar;
		this.status = 0;
	}

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}

	public String getIntro() {
		return intro;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
