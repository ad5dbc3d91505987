/*
 * Holds one transfer entry: a session id, a name, start and end times, a path and an integer
 * status. The boolean constructor maps success to status 1 and failure to 0, while the int
 * constructor stores any status as given.
 */
package com.norletor.anyness;

public class TransferRecord {
	private String sessionId;
	private String path;
	private String name;
	private long startTime;
	private long endTime;
	/**
	 * 1 or 0 when built from the boolean; any other value can come only through the int
	 * constructor.
	 */
	private int status;
	
	public TransferRecord(String sessionId, String name, long start, long end, String path, boolean succ) {
		setSessionId(sessionId);
		this.name = name;
		this.startTime = start;
		this.endTime = end;
		setPath(path);
		if (succ)
			this.status = 1;
		else
			this.status = 0;
	}
	
	public TransferRecord(String sessionId, String name, long start, long end, String path, int status) {
		setSessionId(sessionId);
		this.name = name;
		this.startTime = start;
		this.endTime = end;
		setPath(path);
		this.status = status;
	}
	
	public String getName() {
		return name;
	}
	
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;		
	}
	
	public long getStartTime() {
		return startTime;
	}
	
	public void setPath(String path) {
		this.path = path;
	}
	
	public long getEndTime() {
		return endTime;
	}
	
	public String getSessionId() {
		return sessionId;
	}
	
	public String getPath() {
		return path;
	}
	
	public int getStatus() {
		return this.status;
	}
	
}
