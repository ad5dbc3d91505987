package com.norletor.softsync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import com.valsadex.softdatacable.R;
import com.valsadex.util.DeviceUtils;
import com.norletor.filemanager.filedialog.util.FileUtils;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveConnectClient;

import it.sauronsoftware.ftp4j.FTPAbortedException;
import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferException;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPFile;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;
import it.sauronsoftware.ftp4j.FTPListParseException;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Runs one sync task on its own thread. It uploads the configured local folders to OneDrive (task
 * type 10) or to FTP, below a folder named for this device, and records progress in SyncDatabase.
 * Codes: 0 is ok, 12 is user abort, 10 means the network type is not allowed, 11 means no network,
 * 2002 means no Live client, and 2 to 8 are mapped exceptions. 13 is only a log marker for
 * success.
 */
public class SyncWorker extends Thread {

	/**
	 * Task ID
	 */
	int taskId;

	/**
	 * Context of caller
	 */
	Context context;

	/**
	 * Detailed logs
	 */
	SyncDatabase taskLogDb = null;

	/**
	 * Sync task settings
	 */
	private SyncTask settings;

	/**
	 * Error code
	 */
	int errorCode;

	/**
	 * Error message, if synchronization failed
	 */
	String errorMessage = "";

	/**
	 * FTP folder name that identifies the user sync device (based off device id
	 * and model)
	 */
	String deviceFolderName;

	/**
	 * Root folder, as the starting point to sync
	 */
	private String externalRoot;

	/**
	 * Busy (getting response from cloud driver)
	 */
	private boolean busy;

	/**
	 * App handler
	 */
	Handler handler = null;

	/**
	 * Whether the OneDrive login succeeded
	 */
	boolean loggedIn;

	/**
	 * The working FTP client
	 */
	private FTPClient ftpClient;

	/**
	 * Remote root folder (working directory after FTP login)
	 */
	private String remoteRoot;

	/**
	 * Start upload time for one file
	 */
	long uploadStartTime = 0;

	/**
	 * Uploading file info
	 */
	String uploadingFileInfo;

	/**
	 * Flag indicating whether user asks to abort the sync or not
	 */
	private boolean abortRequested = false;

	/**
	 * For broadcasting logs to UI app
	 */
	private boolean broadcastEnabled;

	/**
	 * Live connect client
	 */
	LiveConnectClient liveClient = null;

	/**
	 * Whether the looked-up remote folder exists
	 */
	boolean hasSkyDrive;

	/**
	 * SkyDrive top folder ID
	 */
	String skyDriveId;

	/**
	 * Current folder ID
	 */
	String currentFolderId;

	/**
	 * Synchronization worker constructor
	 * 
	 * @param context
	 * @param handler
	 * @param taskId
	 * @param broadcastEnabled
	 *            whether or not inform UI clients
	 */
	public SyncWorker(Context context, Handler handler, int taskId, boolean broadcastEnabled) {
		this.context = context;
		this.taskId = taskId;
		this.broadcastEnabled = broadcastEnabled;
		// The database is opened here and closed only at the end of run, so a worker that is never
		// started keeps it open.
		this.taskLogDb = new SyncDatabase(this.context);
		this.taskLogDb.open();

		// Generate device folder name
		deviceFolderName = Build.MODEL + "_" + DeviceUtils.getDeviceId2(this.context);
		deviceFolderName = deviceFolderName.replace(" ", "_");
		deviceFolderName = deviceFolderName.replace(":", "");

		// Get the root folder
		externalRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
		if (externalRoot == null) {
			externalRoot = "";
		}

		this.handler = handler;
	}

	/**
	 * Busy waiting until web service returns
	 * 
	 * @param timeCheckCycle
	 */
	private void waitWhileBusy(long timeCheckCycle) {
		// Returns only once busy has been cleared. There is no timeout, so the loop runs for as
		// long as busy stays true.
		while (this.isBusy()) {
			try {
				Thread.sleep(timeCheckCycle);
			} catch (InterruptedException e) {
				// An interrupt is printed and ignored; it does not end the wait.
				e.printStackTrace();
			}

			if (!this.isBusy()) {
				break;
			}
		}
	}

	/**
	 * Log detailed info
	 * 
	 * @param msg
	 */
	@SuppressLint("SimpleDateFormat")
	private void logMessage(String msg, int errCode) {
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		msg = sdf.format(cal.getTime()) + " " + msg;

		// Add error code if needed
		if (errCode != 0 && errCode != 13) {
			msg += "\n (error code: " + errCode + ")";
		}

		// Log to UI client
		if (broadcastEnabled) {
			Intent localIntent = new Intent();
			localIntent.setAction("com.valsadex.softdatacable.syncTaskLog_" + taskId);
			localIntent.putExtra("syncTaskLogDetail", msg);
			// errorMessage keeps the last failure text set in this run. When present, it takes
			// priority over the bare code.
			if (errorMessage != null && errorMessage.length() > 0) {
				localIntent.putExtra("syncTaskLogDetailError", errorMessage);
			} else if (errCode != 0 && errCode != 13) {
				localIntent.putExtra("syncTaskLogDetailError", "Error code: " + errCode);
			}
			if (errCode == 13) {
				localIntent.putExtra("syncTaskLogCompletedSuccess", true);
			}
			context.sendBroadcast(localIntent);
		}

		// Write to database
		taskLogDb.insertTaskLog(taskId, msg, System.currentTimeMillis(), errorMessage);
	}

	/**
	 * Upload folder from device to OneDrive
	 */
	private void uploadFolder(String parentId, File folder) {
		// Dot-named folders are skipped together with everything below them.
		if (folder.getName().startsWith(".")) {
			logMessage(context.getResources().getString(R.string.msSkipFolder, folder.getName()), 0);
		} else {
			// A null result means the lookup or the creation set errorCode.
			String folderId = getOrCreateFolder(parentId, folder.getName());
			if (folderId != null) {
				// Get remote folder content
				ArrayList<RemoteItem> items = new ArrayList<RemoteItem>();
				// The remote listing is taken once, before the loop. Files uploaded in this loop
				// are not added to items.
				this.loadRemoteFiles(folderId, items);
				// errorCode is shared by the whole run. After any earlier failure, this folder and
				// later ones skip their files.
				if (errorCode == 0) {
					String[] names = folder.list();
					if (names != null) {
						for (String name : names) {
							if (this.isAborted()) {
								this.errorCode = 12;
								return;
							}
							File child = new File(folder, name);
							if (child.isDirectory()) {
								// An abort inside the recursion leaves abortRequested set, so the
								// next check in this loop returns as well.
								this.uploadFolder(folderId, child);
							} else {
								if (child.getName().startsWith(".")) {
									logMessage(context.getResources().getString(R.string.msSkipFile, child.getName()), 0);
								} else {
									boolean newFile = true;
									// A file counts as synced only when a remote item of type
									// "file" has the same name and the same byte size. A size
									// mismatch uploads it again under the same name.
									for (RemoteItem item : items) {
										if (item.getType().equals("file")) {
											// The file exists
											if (item.getName().equals(child.getName())) {
												if (((RemoteFile) item).getSize() == child.length()) {
													// Same size, regarded as the same file
													newFile = false;
													break;
												}
											}
										}
									}
									if (newFile) {
										// File not found, upload
										logMessage(
												context.getResources().getString(R.string.autoSyncLogUploadingFile) + " " + child.getName() + " ("
														+ FileUtils.formatSize(child.length()) + ")", 0);
										this.uploadStartTime = System.currentTimeMillis();
										this.uploadingFileInfo = child.getName() + " (" + FileUtils.formatSize(child.length()) + ")";
										// Set before the async call so the wait below cannot see a
										// false flag left over from an earlier request.
										this.setBusy(true);
										liveClient.uploadAsync(folderId, child.getName(), child, new LocalUploadCallback(this));
										this.waitWhileBusy(500);
										// Delete local file after uploading it
										if (this.settings.getDeleteAfterSync() == 1 && this.errorCode == 0) {
											// Reached only after the upload wait ends. A failed
											// delete is only logged.
											if (!child.delete()) {
												logMessage(
														context.getResources().getString(R.string.autoSyncDeleteFileFailure) + " " + child.getName()
																+ " (" + FileUtils.formatSize(child.length()) + ")", 0);
											}
										}
									} else {
										// File found, skip
										logMessage(context.getResources().getString(R.string.autoSyncLogSkipFile) + " " + child.getName() + " ("
												+ FileUtils.formatSize(child.length()) + ")", 0);
										// Delete local file
										if (this.settings.getDeleteAfterSync() == 1) {
											// When delete-after-sync is on, files already present
											// on the remote side are deleted too.
											if (!child.delete()) {
												logMessage(
														context.getResources().getString(R.string.autoSyncDeleteFileFailure) + " " + child.getName()
																+ " (" + FileUtils.formatSize(child.length()) + ")", 0);
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Upload local directory
	 * 
	 * @param localPath
	 * @param remotePath
	 */
	private void uploadLocalDir(String localPath, String remotePath) {
		File localRoot = new File(localPath);

		// Get the remote dir contents
		ArrayList<RemoteItem> items = new ArrayList<RemoteItem>();
		// remotePath is the folder id mapped in syncOneDrive. An empty id skips the listing, so
		// items stays empty and every file here is treated as new.
		this.loadRemoteFiles(remotePath, items);
		if (errorCode == 0) {
			String[] names = localRoot.list();
			if (names == null) {
				return;
			}
			for (String name : names) {
				if (this.isAborted()) {
					this.errorCode = 12;
					return;
				}
				File child = new File(localRoot, name);
				if (child.isDirectory()) {
					// Subfolders go through uploadFolder, which also skips dot-named folders.
					// Files at this level use LocalUploadCallbackB.
					this.uploadFolder(remotePath, child);
				} else {
					if (child.getName().startsWith(".")) {
						// Invisible file, skip
						logMessage(context.getResources().getString(R.string.msSkipFile, child.getName()), 0);
					} else {
						// Check if there is a file on remotePath with the
						// same name and size
						boolean newFile = true;
						for (RemoteItem item : items) {
							if (item.getType().equals("file")) {
								// The file exists
								if (item.getName().equals(child.getName())) {
									if (((RemoteFile) item).getSize() == child.length()) {
										// Same size, regarded as the same file
										newFile = false;
										break;
									}
								}
							}
						}
						if (newFile) {
							// File not found, upload
							logMessage(
									context.getResources().getString(R.string.autoSyncLogUploadingFile) + " " + child.getName() + " ("
											+ FileUtils.formatSize(child.length()) + ")", 0);
							this.uploadStartTime = System.currentTimeMillis();
							this.uploadingFileInfo = child.getName() + " (" + FileUtils.formatSize(child.length()) + ")";
							this.setBusy(true);
							liveClient.uploadAsync(remotePath, child.getName(), child, new LocalUploadCallbackB(this));
							this.waitWhileBusy(500);
							// Delete local file after uploading it
							if (this.settings.getDeleteAfterSync() == 1 && this.errorCode == 0) {
								if (!child.delete()) {
									logMessage(
											context.getResources().getString(R.string.autoSyncDeleteFileFailure) + " " + child.getName() + " ("
													+ FileUtils.formatSize(child.length()) + ")", 0);
								}
							}
						} else {
							// File found, skip
							logMessage(context.getResources().getString(R.string.autoSyncLogSkipFile) + " " + child.getName() + " ("
									+ FileUtils.formatSize(child.length()) + ")", 0);
							// Delete local file
							if (this.settings.getDeleteAfterSync() == 1) {
								if (!child.delete()) {
									logMessage(
											context.getResources().getString(R.string.autoSyncDeleteFileFailure) + " " + child.getName() + " ("
													+ FileUtils.formatSize(child.length()) + ")", 0);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Load remote folder content
	 * 
	 * @param folderId
	 * @param items
	 */
	private void loadRemoteFiles(String folderId, ArrayList<RemoteItem> items) {
		if (!TextUtils.isEmpty(folderId)) {
			this.setBusy(true);
			// The "<id>/files" request lists the children of that folder.
			liveClient.getAsync(folderId + "/files", new ItemsListener(this, items));
			this.waitWhileBusy(500);
		}
	}

	/**
	 * Get or create remote folder
	 * 
	 * @param parentId
	 * @param name
	 * @return id of the folder
	 */
	private String getOrCreateFolder(String parentId, String name) {
		// The root is never listed here, so a folder under "me/skydrive" is always created by
		// POST. prepareOneDriveEnv lists the root itself before calling this.
		if (parentId.equals("me/skydrive")) {
			this.hasSkyDrive = false;
		} else {
			// Reset so that only this lookup's listener can mark the folder as found.
			this.hasSkyDrive = false;
			this.setBusy(true);
			liveClient.getAsync(parentId + "/files", new FolderCheckListener(this, name));
			this.waitWhileBusy(500);
		}
		if (this.errorCode != 0) {
			return null;
		} else {
			if (this.hasSkyDrive) {
				return this.currentFolderId;
			} else {
				// Folder doesn't exist, create it
				Map<String, Object> properties = new HashMap<String, Object>();
				properties.put("name", name);
				properties.put("description", "");
				this.setBusy(true);
				liveClient.postAsync(parentId, new JSONObject(properties), new FolderCreateCallback(this));
				this.waitWhileBusy(500);
				// Returns whatever currentFolderId holds after the create callback's wait ends.
				return this.currentFolderId;
			}
		}
	}

	/**
	 * Main routine to sync OneDrive
	 */
	private void syncOneDrive() {
		if (liveClient == null) {
			this.errorCode = 2002;
		} else {
			// Connected to OneDrive
			logMessage(context.getResources().getString(R.string.autoSyncLogConnectSuccess), 0);

			// Setup env
			this.prepareOneDriveEnv();
			if (this.errorCode == 0) {
				// Create folders to remote as configured
				Map<String, String> remotePath = new HashMap<String, String>();
				// Folders are stored as local paths joined by "@!@". For example,
				// "/sdcard/DCIM@!@/sdcard/Music" gives two folders, and empty entries are skipped.
				String[] folders = settings.getFolders().split("@!@");
				for (String folder : folders) {
					if (!TextUtils.isEmpty(folder)) {
						folder = folder.trim();
						logMessage(context.getResources().getString(R.string.msSettingFolder, folder), 0);
						// Determine or create the remote folder
						this.currentFolderId = this.skyDriveId;
						String[] parts = folder.split("/");
						for (String name : parts) {
							if (!TextUtils.isEmpty(name)) {
								this.currentFolderId = getOrCreateFolder(this.currentFolderId, name);
								if (this.errorCode != 0) {
									return;
								}
							}
						}
						// The key is the trimmed path. The upload loop trims the same way, so its
						// lookups match.
						remotePath.put(folder, this.currentFolderId);
					}
				}

				// Sync files
				for (String folder : folders) {
					folder = folder.trim();
					// Once errorCode is non-zero, later calls do nothing, because uploadLocalDir
					// checks it first.
					this.uploadLocalDir(folder, remotePath.get(folder));
				}
				if (this.errorCode != 0) {
					if (errorCode == 12) {
						logMessage(context.getResources().getString(R.string.autoSyncUserAbort), this.errorCode);
					} else {
						logMessage(context.getResources().getString(R.string.autoSyncLogLocalFailure), this.errorCode);
					}
				} else {
					// 13 tells the UI that the sync completed; errorCode itself stays 0.
					logMessage(context.getResources().getString(R.string.autoSyncLogSyncLocalComplete), 13);
				}
			}
		}
	}

	/**
	 * Recursively upload a local folder to FTP
	 * 
	 * @param remotePath
	 * @param localDir
	 * @throws FTPListParseException
	 * @throws IOException
	 * @throws FTPException
	 * @throws FTPIllegalReplyException
	 * @throws FTPDataTransferException
	 * @throws FTPAbortedException
	 */
	private void ftpUploadDir(String remotePath, File localDir) throws FTPAbortedException, FTPDataTransferException, FTPException, FTPIllegalReplyException,
			FTPListParseException, IOException {
		if (this.isAborted()) {
			// User asks to abort
			this.errorCode = 12;
		} else {
			remotePath = remotePath.trim();
			logMessage(context.getResources().getString(R.string.autoSyncLogUploadingLocal) + " \"" + localDir.getName().trim() + "\"", 0);
			// Starts from the parent each time, since recursion moves the working directory. The
			// name is created relative to the parent when it is missing.
			ftpClient.changeDirectory(remotePath);
			if (!ftpFolderExists(localDir.getName().trim())) {
				ftpClient.createDirectory(localDir.getName().trim());
			}
			ftpClient.changeDirectory(localDir.getName().trim());
			// Lists the target folder after moving into it. This listing is the only one used for
			// the name and size checks below.
			FTPFile[] remoteFiles = ftpClient.list();
			String[] names = localDir.list();
			if (names != null) {
				for (String name : names) {
					File child = new File(localDir, name);
					if (child.isDirectory()) {
						ftpUploadDir(joinPath(remotePath, localDir.getName().trim()), child);
					} else if (child.isFile()) {
						boolean newFile = true;
						for (FTPFile remoteFile : remoteFiles) {
							if (remoteFile.getType() != FTPFile.TYPE_DIRECTORY) {
								if (remoteFile.getName().equals(child.getName())) {
									// The file with the same name exists,
									// double check the size
									if (remoteFile.getSize() == child.length()) {
										// Same size, regarded as same file
										newFile = false;
										break;
									}
								}
							}
						}
						if (newFile) {
							// File not found, upload
							ftpClient.changeDirectory(remotePath);
							ftpClient.changeDirectory(localDir.getName().trim());
							logMessage(context.getResources().getString(R.string.autoSyncLogUploadingFile) + " \"" + child.getName() + "\" " + "("
									+ FileUtils.formatSize(child.length()) + ")", 0);
							ftpClient.upload(child, new FtpTransferListener(child, new FtpProgressCallback(this, this.handler)));
							// Delete local file after uploading it
							if (this.settings.getDeleteAfterSync() == 1) {
								if (!child.delete()) {
									logMessage(
											context.getResources().getString(R.string.autoSyncDeleteFileFailure) + " " + child.getName() + " ("
													+ FileUtils.formatSize(child.length()) + ")", 0);
								}
							}
						} else {
							// Skip file
							logMessage(context.getResources().getString(R.string.autoSyncLogSkipFile) + " \"" + child.getName() + "\" " + "("
									+ FileUtils.formatSize(child.length()) + ")", 0);
							// Delete local file
							if (this.settings.getDeleteAfterSync() == 1) {
								if (!child.delete()) {
									logMessage(
											context.getResources().getString(R.string.autoSyncDeleteFileFailure) + " " + child.getName() + " ("
													+ FileUtils.formatSize(child.length()) + ")", 0);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Set busy flag
	 * 
	 * @param busy
	 */
	private synchronized void setBusy(boolean busy) {
		// Synchronized together with isBusy, so a change made on another thread is seen by the
		// waiting worker.
		this.busy = busy;
	}

	/**
	 * Whether a folder with the given name exists in the current FTP directory
	 * 
	 * @param folderName
	 * @return true if the folder exists
	 * @throws FTPListParseException
	 * @throws IOException
	 * @throws FTPException
	 * @throws FTPIllegalReplyException
	 * @throws FTPDataTransferException
	 * @throws FTPAbortedException
	 */
	private boolean ftpFolderExists(String folderName) throws FTPAbortedException, FTPDataTransferException, FTPException, FTPIllegalReplyException,
			FTPListParseException, IOException {
		folderName = folderName.trim();
		FTPFile[] files = ftpClient.list();
		for (FTPFile file : files) {
			if (file.getType() == FTPFile.TYPE_DIRECTORY) {
				if (folderName.equals(file.getName())) {
					// Folder found
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Create the remote folders for a local path under the device folder
	 * 
	 * @param path
	 * @return error code, 0 on success
	 */
	private int ensureRemoteDirs(String path) {
		// Strips the external root, then creates each remaining segment under
		// remoteRoot/deviceFolderName. For example, with root "/storage/emulated/0" and path
		// "/storage/emulated/0/DCIM/Camera", it creates <device>/DCIM and then
		// <device>/DCIM/Camera.
		String[] parts = path.replaceFirst(this.externalRoot, "").split("/");
		String dir = this.remoteRoot + "/" + deviceFolderName;
		int code = 0;
		for (String part : parts) {
			part = part.trim();
			// Skips empty segments produced by leading or doubled slashes.
			if (part == null || (part != null && part.length() <= 0)) {
				continue;
			}
			code = ensureFtpFolder(dir, part);
			if (code != 0) {
				// Stops at the first failure, since later segments need their parent folder to
				// exist.
				break;
			}
			dir += "/" + part;
		}
		return code;
	}

	/**
	 * Create a folder on the FTP server if it doesn't exist
	 * 
	 * @param parent
	 * @param name
	 * @return error code, 0 on success
	 */
	private int ensureFtpFolder(String parent, String name) {
		name = name.trim();
		int code = 0;
		// Exceptions map to codes: 5 IllegalState, 6 IO, 7 illegal reply, 8 FTP reply, 2 data
		// transfer, 3 aborted, 4 list parse. setupFtpEnv, syncLocalFiles and run use the same
		// mapping.
		try {
			ftpClient.changeDirectory(parent);
			// Check if the directory exists or not
			boolean folderExist = false;
			for (FTPFile file : ftpClient.list()) {
				if (file.getType() == FTPFile.TYPE_DIRECTORY) {
					if (file.getName().equals(name)) {
						// Found existing folder with same name
						folderExist = true;
						break;
					}
				}
			}
			// Create the dir if it is not found
			if (!folderExist) {
				logMessage(context.getResources().getString(R.string.autoSyncLogCreateRemoteLocalFolder) + " (" + name + ")", 0);
				ftpClient.createDirectory(name);
			}
		} catch (IllegalStateException e) {
			code = 5;
			e.printStackTrace();
			this.errorMessage = e.getMessage();
		} catch (IOException e) {
			code = 6;
			e.printStackTrace();
			this.errorMessage = e.getMessage();
		} catch (FTPIllegalReplyException e) {
			code = 7;
			e.printStackTrace();
			this.errorMessage = e.getMessage();
		} catch (FTPException e) {
			code = 8;
			e.printStackTrace();
			this.errorMessage = e.getMessage();
		} catch (FTPDataTransferException e) {
			code = 2;
			e.printStackTrace();
			this.errorMessage = e.getMessage();
		} catch (FTPAbortedException e) {
			code = 3;
			e.printStackTrace();
			this.errorMessage = e.getMessage();
		} catch (FTPListParseException e) {
			code = 4;
			e.printStackTrace();
			this.errorMessage = e.getMessage();
		}
		return code;
	}

	/**
	 * Join path
	 * 
	 * @param dir1
	 * @param dir2
	 * @return
	 */
	private String joinPath(String dir1, String dir2) {
		// Adds a separator only when one is missing: ("/a", "b") and ("/a/", "b") both give
		// "/a/b".
		if (!dir1.endsWith("/")) {
			dir1 += "/";
		}
		return dir1 + dir2;
	}

	/**
	 * Prepare env for OneDrive
	 */
	private void prepareOneDriveEnv() {
		logMessage(context.getResources().getString(R.string.autoSyncLogSetupEnv), 0);
		this.hasSkyDrive = false;
		this.setBusy(true);
		liveClient.getAsync("me/skydrive/files", new FolderNameCheckListener(this));
		this.waitWhileBusy(500);
		if (errorCode == 0) {
			if (this.hasSkyDrive) {
				logMessage(context.getResources().getString(R.string.autoSyncLogSetupEnvSuccess), 0);
			} else {
				// When no device folder is found at the root, it is created there. Its id becomes
				// the base for every configured folder.
				this.skyDriveId = this.getOrCreateFolder("me/skydrive", deviceFolderName);
				if (this.errorCode == 0) {
					logMessage(context.getResources().getString(R.string.autoSyncLogSetupEnvSuccess), 0);
				}
			}
		}
	}

	/**
	 * Sync local files to remote
	 * 
	 * @return
	 */
	private int syncLocalFiles() {
		int code = 0;
		// Every remote folder chain is created before any upload, so a failure here stops the run
		// before anything is uploaded.
		String[] folders = this.settings.getFolders().split("@!@");
		for (String folder : folders) {
			code = ensureRemoteDirs(folder);
			if (code != 0) {
				return code;
			}
		}
		for (String folder : folders) {
			// Each folder is synced even if an earlier one threw. The returned code comes from the
			// last folder that failed.
			try {
				this.ftpSyncTree(folder);
			} catch (IllegalStateException e) {
				code = 5;
				e.printStackTrace();
				this.errorMessage = e.getMessage();
			} catch (IOException e) {
				code = 6;
				e.printStackTrace();
				this.errorMessage = e.getMessage();
			} catch (FTPIllegalReplyException e) {
				code = 7;
				e.printStackTrace();
				this.errorMessage = e.getMessage();
			} catch (FTPException e) {
				code = 8;
				e.printStackTrace();
				this.errorMessage = e.getMessage();
			} catch (FTPDataTransferException e) {
				code = 2;
				e.printStackTrace();
				this.errorMessage = e.getMessage();
			} catch (FTPAbortedException e) {
				code = 3;
				e.printStackTrace();
				this.errorMessage = e.getMessage();
			} catch (FTPListParseException e) {
				code = 4;
				e.printStackTrace();
				this.errorMessage = e.getMessage();
			}
		}
		return code;
	}

	/**
	 * Create remote folder if needed
	 * 
	 * @return
	 */
	private int setupFtpEnv() {
		int code = 0;
		logMessage(context.getResources().getString(R.string.autoSyncLogSetupEnv), 0);

		// Ensure device has a unique folder name
		if (deviceFolderName == null) {
			deviceFolderName = DeviceUtils.generateRandomId(11, 1);
		} else if (deviceFolderName != null && deviceFolderName.length() <= 0) {
			deviceFolderName = DeviceUtils.generateRandomId(11, 1);
		}

		try {
			this.ftpClient.changeDirectory(this.remoteRoot);
			// Check if the directory exists or not
			boolean folderExist = false;
			for (FTPFile file : ftpClient.list()) {
				if (file.getType() == FTPFile.TYPE_DIRECTORY) {
					if (file.getName().equals(deviceFolderName)) {
						// Found existing folder with same name
						folderExist = true;
						break;
					}
				}
			}
			// Create the dir if it is not found
			if (!folderExist) {
				logMessage(context.getResources().getString(R.string.autoSyncLogCreateFolder) + " " + deviceFolderName, 0);
				// Created by full path, unlike ensureFtpFolder, which uses a name relative to the
				// current directory.
				ftpClient.createDirectory(this.remoteRoot + "/" + deviceFolderName);
			}
		} catch (IllegalStateException e) {
			code = 5;
			e.printStackTrace();
			this.errorMessage = e.getMessage();
		} catch (IOException e) {
			code = 6;
			e.printStackTrace();
			this.errorMessage = e.getMessage();
		} catch (FTPIllegalReplyException e) {
			code = 7;
			e.printStackTrace();
			this.errorMessage = e.getMessage();
		} catch (FTPException e) {
			code = 8;
			e.printStackTrace();
			this.errorMessage = e.getMessage();
		} catch (FTPDataTransferException e) {
			code = 2;
			e.printStackTrace();
			this.errorMessage = e.getMessage();
		} catch (FTPAbortedException e) {
			code = 3;
			e.printStackTrace();
			this.errorMessage = e.getMessage();
		} catch (FTPListParseException e) {
			code = 4;
			e.printStackTrace();
			this.errorMessage = e.getMessage();
		}
		return code;
	}

	/**
	 * Upload local file to FTP, and delete the file after sync if set
	 * 
	 * @param localPath
	 * @throws FTPListParseException
	 * @throws IOException
	 * @throws FTPException
	 * @throws FTPIllegalReplyException
	 * @throws FTPDataTransferException
	 * @throws FTPAbortedException
	 */
	public void ftpSyncTree(String localPath) throws FTPAbortedException, FTPDataTransferException, FTPException, FTPIllegalReplyException,
			FTPListParseException, IOException {
		File localDir = new File(localPath);
		// Builds the same path that ensureRemoteDirs created, from remoteRoot, the device folder
		// and the local path with the external root removed.
		String remoteDir = this.remoteRoot + "/" + deviceFolderName + "/" + localPath.replaceFirst(externalRoot, "");
		remoteDir = remoteDir.trim();
		// Change to current remote folder
		ftpClient.changeDirectory(remoteDir);
		// Get the list of remote files
		FTPFile[] remoteFiles = ftpClient.list();
		String[] childFiles = localDir.list();
		if (childFiles == null) {
			return;
		}

		// Walk through the local folder
		for (String fileName : childFiles) {
			// abortRequested stays set, so each later folder also stops at its first entry.
			if (this.isAborted()) {
				// User asks to abort
				this.errorCode = 12;
				break;
			}

			File localFile = new File(localDir, fileName);
			if (!localFile.isDirectory()) {
				boolean newFile = true;
				for (FTPFile file : remoteFiles) {
					if (file.getType() != FTPFile.TYPE_DIRECTORY) {
						if (file.getName().equals(localFile.getName())) {
							// The file with the same name exists, double check
							// the size
							if (file.getSize() == localFile.length()) {
								// Same size, regarded as same file
								newFile = false;
								break;
							}
						}
					}
				}

				if (newFile) {
					// File not found, upload
					ftpClient.changeDirectory(remoteDir);
					logMessage(context.getResources().getString(R.string.autoSyncLogUploadingFile) + " " + localFile.getName() + " ("
							+ FileUtils.formatSize(localFile.length()) + ")", 0);
					ftpClient.upload(localFile, new FtpTransferListener(localFile, new FtpProgressCallback(this, this.handler)));
					// Delete local file after uploading it
					if (this.settings.getDeleteAfterSync() == 1) {
						if (!localFile.delete()) {
							logMessage(
									context.getResources().getString(R.string.autoSyncDeleteFileFailure) + " " + localFile.getName() + " ("
											+ FileUtils.formatSize(localFile.length()) + ")", 0);
						}
					}
				} else {
					// Skip the file
					logMessage(context.getResources().getString(R.string.autoSyncLogSkipFile) + " " + localFile.getName() + " ("
							+ FileUtils.formatSize(localFile.length()) + ")", 0);
					// Delete local file
					if (this.settings.getDeleteAfterSync() == 1) {
						if (!localFile.delete()) {
							logMessage(
									context.getResources().getString(R.string.autoSyncDeleteFileFailure) + " " + localFile.getName() + " ("
											+ FileUtils.formatSize(localFile.length()) + ")", 0);
						}
					}
				}
			} else {
				// Subfolders go through ftpUploadDir, which creates them on the server when
				// missing.
				this.ftpUploadDir(remoteDir, localFile);
			}
		}
	}

	/**
	 * Disconnect server
	 */
	private void disconnectFtp() {
		// Disconnect errors are only printed; the client reference is dropped either way.
		if (ftpClient != null) {
			if (ftpClient.isConnected()) {
				try {
					ftpClient.disconnect(true);
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (FTPIllegalReplyException e) {
					e.printStackTrace();
				} catch (FTPException e) {
					e.printStackTrace();
				}
			}
			ftpClient = null;
		}
	}

	/**
	 * Whether the sync client is still busy syncing files
	 * 
	 * @return boolean True if busy, False if free
	 */
	private synchronized boolean isBusy() {
		return this.busy;
	}

	/**
	 * Request to abort task
	 * 
	 * @param abort
	 */
	public synchronized void setAbortRequested(boolean abort) {
		this.abortRequested = abort;
	}

	/**
	 * Ask if to abort or not
	 */
	public synchronized boolean isAborted() {
		return this.abortRequested;
	}

	@Override
	public void run() {
		// Result 4 marks a running task. A second worker for the same task closes the database and
		// leaves the task record untouched.
		if (this.taskLogDb.getTaskResult(this.taskId) == 4) {
			// Can not start it twice
			this.taskLogDb.close();
			this.taskLogDb = null;
			if (!this.broadcastEnabled) {
				Intent localIntent = new Intent();
				localIntent.setAction("com.valsadex.softdatacable.syncTaskLog");
				localIntent.putExtra("syncTaskLogDetail", taskId);
				context.sendBroadcast(localIntent);
			}
		} else {
			// Remember current process PID
			int processId = android.os.Process.myPid();
			try {
				// Mark the task as started with the current PID
				this.taskLogDb.updateTaskResult(taskId, 4, System.currentTimeMillis(), processId + "");
				// Clear old logs
				this.taskLogDb.deleteTaskLogs(taskId);

				// Get task configuration/settings
				this.settings = this.taskLogDb.getTask(this.taskId);

				// Type 1 is checked against the Wi-Fi permission and type 2 against the mobile
				// one. Type 0 means no network at all.
				int networkType = DeviceUtils.getNetworkType(this.context);
				if (networkType == 1 && this.settings.wifiAllowed() != 1) {
					// Network doesn't fit
					this.errorCode = 10;
					this.errorMessage = context.getResources().getString(R.string.autoSyncNetworkMismatchWifi);
					logMessage(context.getResources().getString(R.string.autoSyncNetworkMismatch), this.errorCode);
				} else if (networkType == 2 && this.settings.mobileAllowed() != 1) {
					// Network doesn't fit
					this.errorCode = 10;
					this.errorMessage = context.getResources().getString(R.string.autoSyncNetworkMismatchMobile);
					logMessage(context.getResources().getString(R.string.autoSyncNetworkMismatch), this.errorCode);
				} else if (networkType == 0) {
					// Network doesn't fit
					this.errorCode = 11;
					this.errorMessage = context.getResources().getString(R.string.autoSyncNoNetwork);
					logMessage(context.getResources().getString(R.string.autoSyncNoNetwork), this.errorCode);
				} else {
					// Network fit, ready to go

					this.errorMessage = "";
					this.errorCode = 0;
					// Type 10 selects OneDrive; every other type uses FTP.
					if (this.settings.getType() == 10) {
						// OneDrive
						this.setBusy(true);
						logMessage(context.getResources().getString(R.string.autoSyncLogConnectRemote) + " (" + this.settings.getHost() + ")", 0);
						LiveAuthClient authClient = new LiveAuthClient(this.context, "YOUR_LIVE_CLIENT_ID");
						authClient.initialize(Arrays.asList(CloudScopes.scopes), new AuthCallback(this));
						this.waitWhileBusy(500);
						if (loggedIn) {
							this.syncOneDrive();
						}
					} else {
						// FTP
						// Start to connect to remote server
						ftpClient = new FTPClient();
						try {
							logMessage(context.getResources().getString(R.string.autoSyncLogConnectRemote) + " (" + this.settings.getHost() + ":"
									+ this.settings.getPort() + ") ...", 0);
							ftpClient.setCharset("UTF-8");
							ftpClient.connect(this.settings.getHost(), this.settings.getPort());
							String user = settings.getUser();
							if (user != null && user.length() > 0) {
								ftpClient.login(user, settings.getPassword());
							} else {
								// Anonymous login is used when no user name is configured.
								ftpClient.login("anonymous", "anonymous@mail.example");
							}
							// ftp4j sends NOOP after 15000 ms of idle time, keeping the control
							// connection open during long local work.
							ftpClient.setAutoNoopTimeout(15000);
							// The login directory becomes the base of every remote path in this
							// run.
							this.remoteRoot = ftpClient.currentDirectory();
						} catch (IllegalStateException e) {
							e.printStackTrace();
							this.errorCode = 5;
							this.errorMessage = e.getMessage();
						} catch (IOException e) {
							e.printStackTrace();
							this.errorCode = 6;
							this.errorMessage = e.getMessage();
						} catch (FTPIllegalReplyException e) {
							e.printStackTrace();
							this.errorCode = 7;
							this.errorMessage = e.getMessage();
						} catch (FTPException e) {
							e.printStackTrace();
							this.errorCode = 8;
							this.errorMessage = e.getMessage();
						}

						// A failed connect leaves the client disconnected, with errorCode holding
						// the mapped exception code.
						if (!ftpClient.isConnected() || this.errorCode != 0) {
							// Failed to connect remote server
							this.taskLogDb.updateTaskProgress(this.taskId, this.errorCode);
							logMessage(context.getResources().getString(R.string.autoSyncLogConnectFailre), this.errorCode);
						} else {
							logMessage(context.getResources().getString(R.string.autoSyncLogConnectSuccess), 0);
							// Setup remote environment
							this.errorCode = setupFtpEnv();
							if (this.errorCode != 0) {
								// Failed to create needed environment folders
								// on remote server
								this.taskLogDb.updateTaskProgress(this.taskId, this.errorCode);
								logMessage(context.getResources().getString(R.string.autoSyncLogSetupEnvFail), this.errorCode);
							} else {
								logMessage(context.getResources().getString(R.string.autoSyncLogSetupEnvSuccess), 0);
								logMessage(context.getResources().getString(R.string.autoSyncLogSyncLocalFiles), 0);
								// Sync local files
								int syncCode = syncLocalFiles();
								this.errorCode = syncCode != 0 ? syncCode : this.errorCode;
								if (this.errorCode != 0) {
									this.taskLogDb.updateTaskProgress(this.taskId, this.errorCode);
									if (errorCode == 12) {
										logMessage(context.getResources().getString(R.string.autoSyncUserAbort), this.errorCode);
									} else {
										logMessage(context.getResources().getString(R.string.autoSyncLogLocalFailure), this.errorCode);
									}
								} else {
									logMessage(context.getResources().getString(R.string.autoSyncLogSyncLocalComplete), 13);
								}
							}
						}
					}
				}

			} finally {

				// Finally updates the result
				this.taskLogDb.updateTaskProgress(this.taskId, this.errorCode);
				if (this.errorCode == 0) {
					this.taskLogDb.updateTaskResult(this.taskId, 1, System.currentTimeMillis(), processId + "");
				} else {
					this.taskLogDb.updateTaskResult(this.taskId, 2, System.currentTimeMillis(), processId + "");
				}

				// Disconnect FTP
				this.disconnectFtp();
				// The database is closed and nulled here, so logMessage must not be called after
				// this point.
				this.taskLogDb.close();
				this.taskLogDb = null;
				// Without live broadcasting, one generic broadcast carrying the task id tells
				// listeners that the worker has stopped.
				if (!this.broadcastEnabled) {
					Intent localIntent = new Intent();
					localIntent.setAction("com.valsadex.softdatacable.syncTaskLog");
					localIntent.putExtra("syncTaskLogDetail", taskId);
					context.sendBroadcast(localIntent);
				}
				// Leaves the abort flag set, so isAborted reports true once the worker has
				// finished.
				this.setAbortRequested(true);
			}
		}
	}
}
