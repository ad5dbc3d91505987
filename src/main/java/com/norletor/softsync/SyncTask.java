package com.norletor.softsync;

/**
 * One auto-sync task: a row of the sdc_tasks table (see SyncDatabase).
 * The callers read the same fields under different names; each name below returns its field.
 * getProgress()/setProgress() stand for the run status (_RESULT: 0 pending, 1 ok, 2 error, 4 running),
 * as the task list reads them; the error code stored in _PROGRESS is not read back into a task.
 */
public class SyncTask {
	private int id;
	private String taskName;
	private int taskMode;
	private String remoteAddr;
	private int remotePort;
	private String userName;
	private String password;
	private String localFolder;
	private int syncSchedule;
	private int syncWifi;
	private int syncMobile;
	private int multiThread;
	private int deleteLocal;
	private int secureFtp;
	private String note;
	private int result;
	private long timestamp;

	public SyncTask(String taskName, int taskMode, String remoteAddr, int remotePort, String userName, String password,
			String localFolder, int syncSchedule, int syncWifi, int syncMobile, int multiThread, int deleteLocal,
			int secureFtp, String note, int progress, int result) {
		this.taskName = taskName;
		this.taskMode = taskMode;
		this.remoteAddr = remoteAddr;
		this.remotePort = remotePort;
		this.userName = userName;
		this.password = password;
		this.localFolder = localFolder;
		this.syncSchedule = syncSchedule;
		this.syncWifi = syncWifi;
		this.syncMobile = syncMobile;
		this.multiThread = multiThread;
		this.deleteLocal = deleteLocal;
		this.secureFtp = secureFtp;
		this.note = note;
		this.result = result;
	}

	public void setTaskId(int id) { this.id = id; }
	public int getId() { return id; }

	public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
	public long getLastSyncTime() { return timestamp; }

	public String getTaskName() { return taskName; }
	public String getName() { return taskName; }

	public int getTaskMode() { return taskMode; }
	public int getSyncMode() { return taskMode; }
	public int getAccountType() { return taskMode; }

	public String getRemoteAddr() { return remoteAddr; }
	public String getRemoteHost() { return remoteAddr; }
	public String getRemoteAddress() { return remoteAddr; }
	public String getHost() { return remoteAddr; }

	public int getRemotePort() { return remotePort; }
	public int getPort() { return remotePort; }

	public String getRemoteUserName() { return userName; }
	public String getUserName() { return userName; }
	public String getUsername() { return userName; }

	public String getRemotePassword() { return password; }
	public String getPassword() { return password; }

	public String getLocalFolder() { return localFolder; }
	public String getLocalDirs() { return localFolder; }
	public String getLocalFolders() { return localFolder; }
	public String getFolders() { return localFolder; }

	public int getSyncSchedule() { return syncSchedule; }
	public int getSyncOption() { return syncSchedule; }
	public int getSchedule() { return syncSchedule; }
	public int getIntervalType() { return syncSchedule; }

	public int getSyncWifi() { return syncWifi; }
	public int getWifi() { return syncWifi; }
	public int getWifiOnly() { return syncWifi; }
	public int getWifiPolicy() { return syncWifi; }
	public int getWifiAllowed() { return syncWifi; }

	public int getSyncMobile() { return syncMobile; }
	public int getMobile() { return syncMobile; }
	public int getMobileOnly() { return syncMobile; }
	public int getMobilePolicy() { return syncMobile; }
	public int getMobileAllowed() { return syncMobile; }

	public int getMultiThread() { return multiThread; }

	public int getDeleteLocal() { return deleteLocal; }
	public int getDelete() { return deleteLocal; }
	public int getDeleteAfterSync() { return deleteLocal; }

	public int getSecureFtp() { return secureFtp; }
	public int getSecure() { return secureFtp; }

	public String getNote() { return note; }
	public String getProcessId() { return note; }

	public int getResult() { return result; }
	public int getStatus() { return result; }
	public int getProgress() { return result; }
	public void setProgress(int result) { this.result = result; }
}
