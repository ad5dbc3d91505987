/*
 * Mutable holder for one sync contact: path, name, email, title, summary, uuid, tag, timestamp,
 * size and a modified time. The log screen reads getName for the display name and initial letter,
 * and getUuid to build avatar URLs. When a lookup finds nothing, that screen builds placeholder
 * instances filled with a localized unknown value.
 */
package com.norletor.anyness;

public class SyncRecord {
	private String path;
	private String name;
	private String email;
	private String title;
	private String summary;
	private String uuid;
	private long timestamp;
	private boolean pending;
	private String tag;
	/**
	 * status and modifiedAt are not set by the constructor and start at 0; pending is set to false
	 * there.
	 */
	private int status = 0;
	private long modifiedAt = 0;
	private long fileSize;

	/**
	 * Takes nine positional arguments. Timestamp is the seventh and fileSize the ninth, and the
	 * size is stored through setFileSize.
	 */
	public SyncRecord(String path, String name, String email, String title, String summary, String uuid, long timestamp, String tag, long fileSize){
		this.path = path;
		this.name = name;
		this.email = email;
		this.title = title;
		this.summary = summary;
		this.uuid = uuid;
		this.timestamp = timestamp;
		this.pending = false;
		this.tag = tag;
		setFileSize(fileSize);
	}

	public String getPath() {
		return path;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getEmail() {
		return email;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setModifiedAt(long modifiedAt) {
		this.modifiedAt = modifiedAt;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getName() {
		return name;
	}

	public String getTag() {
		return tag;
	}

	public long getFileSize() {
		return fileSize;
	}

	public long getModifiedAt() {
		return modifiedAt;
	}
}
