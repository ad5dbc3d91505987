/*
 * Runs one stored sync task on its own thread, uploading the configured local folders either to an
 * FTP server or to a Live Connect drive, under a remote folder named after the device. run reads
 * the task settings from SyncDatabase, checks the network, connects, prepares the device folder,
 * and then walks each local folder, skipping remote files that already have the same name and
 * size. The Live SDK calls are asynchronous, so each one sets the shared busy flag first, its
 * callback clears it, and the worker thread polls with waitWhileBusy before reading the fields the
 * callback wrote. Progress goes to the caller's Handler, log lines go to the database and
 * optionally to broadcasts, and the final outcome is written back as the task result.
 */
package com.norletor.softsync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.valsadex.softdatacable.R;
import com.valsadex.util.SdcUtils;
import com.norletor.filemanager.filedialog.util.FileUtils;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;
import com.microsoft.live.LiveOperationListener;
import com.microsoft.live.LiveStatus;
import com.microsoft.live.LiveUploadOperationListener;

import it.sauronsoftware.ftp4j.FTPAbortedException;
import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferException;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPFile;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;
import it.sauronsoftware.ftp4j.FTPListParseException;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Worker thread for a single task id; the caller starts it, can stop it between files with
 * setAborted(true), and receives progress messages through the Handler given to the constructor.
 */
public class SyncTask2 extends Thread {
	/**
	 * Opened in the constructor and closed at the end of run, so it stays open for the whole life
	 * of the thread.
	 */
	private SyncDatabase database;
	
	private SyncTask settings;
	private Context context;
	
	/**
	 * Shared error state: 0 means no error. Both the worker thread and the Live SDK callbacks
	 * write it, and most steps return early once it is nonzero. run turns it into a result of 1
	 * (success) or 2 (failure).
	 */
	private int errorCode;
	/**
	 * Text detail for the current error. It is stored with every task log row and is preferred
	 * over the bare code in broadcasts.
	 */
	private String errorMessage = "";
	/**
	 * When true, every log line is broadcast on a task-specific action. When false, only one
	 * broadcast without the task suffix is sent when run ends.
	 */
	private boolean notify;
	
	/**
	 * Polled between files by the upload loops, and set to true by run itself once the task ends.
	 */
	private boolean aborted = false;
	private Handler handler = null;
	private int taskId;
	
	/**
	 * Name of the remote top-level folder for this device, built once in the constructor.
	 */
	private String deviceFolder;
	
	private FTPClient ftpClient;
	/**
	 * Working directory reported by the FTP server right after login; all remote FTP paths are
	 * built from it.
	 */
	private String ftpHomeDir;
	/**
	 * Prefix removed from local paths on the FTP side so that the remote tree starts below
	 * external storage.
	 */
	private String sdcardPath;
	
	/**
	 * The next four fields are written inside Live SDK callbacks and read by the worker thread
	 * only after waitWhileBusy returns.
	 */
	private boolean liveReady;
	private boolean folderExists;
	private String rootFolderId;
	/**
	 * Holds the result of the most recent folder lookup or creation; ensureLiveFolder returns it,
	 * and syncToLive also reuses it as its walk variable.
	 */
	private String folderId;
	
	/**
	 * Label and start time of the Live upload in progress, read by onUploadProgress to fill in the
	 * title and elapsed time.
	 */
	private String currentFileName;
	private long uploadStartTime = 0;
	private LiveConnectClient liveClient = null;
	
	/**
	 * Handshake flag between the worker thread and an async callback; it is only accessed through
	 * the synchronized setBusy and isBusy.
	 */
	private boolean busy;
	/**
	 * Set only when a Live upload completes without an "error" object; it decides whether a file
	 * may be deleted after sync.
	 */
	private boolean uploadSucceeded;
		
	/**
	 * Opens the database at construction time, so run is responsible for closing it on every path.
	 */
	public SyncTask2(Context cxt, Handler h, int tid, boolean n) {
		database = null;
		this.context = cxt;
		this.taskId = tid;
		this.notify = n;		
		
		database = new SyncDatabase(this.context);
		database.open();
		
		// Spaces become underscores and colons are dropped, e.g. model "Pixel 7" with id "ab:cd"
		// gives "Pixel_7_abcd".
		deviceFolder = Build.MODEL + "_" + SdcUtils.getDeviceId2(this.context);
		deviceFolder = deviceFolder.replace(" ", "_");
		deviceFolder = deviceFolder.replace(":", "");
		
		// A null path is stored as an empty string so that later string operations on it do not
		// fail.
		sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();;
		if (sdcardPath == null) {
			sdcardPath = "";
		}
		handler = h;
	}
	
	/**
	 * Blocks the worker thread until an async callback clears busy, checking every delay
	 * milliseconds. An interrupt is only printed and the polling goes on, so the call returns only
	 * after busy becomes false.
	 */
	private void waitWhileBusy(long delay) {
		while (isBusy()) {
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (!isBusy()) {
				break;
			}
		}
	}
	
	/**
	 * Writes one timestamped line, e.g. "14:05:09 text", to the task log table. It appends "(error
	 * code: N)" for any code other than 0 and 13, and broadcasts the line when notify is set. The
	 * errorCode parameter shadows the field, so a caller can pass 13 to mark completion while the
	 * field stays 0.
	 */
	@SuppressLint("SimpleDateFormat")
	private void log(String content, int errorCode) {
		DateFormat df = new SimpleDateFormat("HH:mm:ss");
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		String t = df.format(c.getTime());
		String msg = t + " " + content;
		String errorMsg = "";		

		// 13 marks a successfully completed sync
		if (errorCode != 0 && errorCode != 13) {
			msg += "\n (error code: " + errorCode + ")";
		}

		// The broadcast action carries the task id, e.g. "...syncTaskLog_7" for task 7, so a
		// listener can follow just one task.
		if (notify) {
			Intent intent = new Intent();			
			intent.setAction("com.valsadex.softdatacable.syncTaskLog_" + taskId);
			intent.putExtra("syncTaskLogDetail", msg);
			if (errorMessage != null && errorMessage.length() > 0) {
				intent.putExtra("syncTaskLogDetailError", errorMessage);
			} else if (errorCode != 0 && errorCode != 13) {
				errorMsg = "Error code: " + errorCode;
				intent.putExtra("syncTaskLogDetailError", errorMsg);	
			}

			
			if (errorCode == 13) {
				intent.putExtra("syncTaskLogCompletedSuccess", true);
			}
			context.sendBroadcast(intent);
		}
		
		// The database row is written whether or not notify is set, and it always carries the
		// current errorMessage field rather than the code text built above.
		database.insertTaskLog(this.taskId, msg, System.currentTimeMillis(), errorMessage);
	}
	
	/**
	 * Mirrors one local directory as a subfolder of liveFolderId and recurses into its
	 * subdirectories. Names starting with a dot are skipped together with everything below them.
	 * If the folder cannot be ensured or listed, the whole directory is skipped.
	 */
	private void uploadLiveDirectory(final String liveFolderId, File directory) {
		String name = directory.getName();
		String subFolderId;
		ArrayList<DriveItem> items;
		File current;
		
		if (name.startsWith(".")) {
			log(context.getResources().getString(R.string.msSkipFolder, name), 0);			
		} else {
			// Finds or creates the remote folder with the same name; a null result means errorCode
			// was set and nothing below this directory is uploaded.
			subFolderId = this.ensureLiveFolder(liveFolderId, name);
			if (subFolderId != null) {
				items = new ArrayList<DriveItem>();
				// Remote listing taken once before the loop; files uploaded during the loop are
				// not added to it.
				loadLiveFiles(subFolderId, items);
				if (errorCode == 0) {
					String[] files = directory.list();
					if (files != null) {
						for (String f : files) {
							// Checked before each entry, so an abort takes effect between files
							// and never during an upload.
							if (isAborted()) {
								// 12: aborted by the user
								errorCode = 12;
								break;
							}
							current = new File(directory, f);
							if (current.isDirectory()) {
								this.uploadLiveDirectory(subFolderId, current);
							} else if (current.getName().startsWith(".")) {
								log(context.getResources().getString(R.string.msSkipFile, current.getName()), 0);
							} else {
								boolean doUpload = true;
								// A file counts as already synced only if the remote listing has a
								// "file" item with the same name and byte size; a size mismatch
								// causes a re-upload.
								for (DriveItem item : items) {
									if (item.getType().equals("file") && item.getName().equals(current.getName())
											&& ((FileItem)item).getSize() == current.length()) {
										doUpload = false;
										break;
									}
								}
								if (doUpload) {
									log(context.getResources().getString(R.string.autoSyncLogUploadingFile) + " " + 
											current.getName() + " (" + FileUtils.formatSize(current.length()) + ")", 0);
									uploadStartTime = System.currentTimeMillis();
									currentFileName = current.getName() + " (" +  FileUtils.formatSize(current.length()) + ")";
									// Busy must be raised before uploadAsync is called. If it were
									// raised afterwards, a fast callback could clear it first and
									// waitWhileBusy would then wait forever.
									this.setBusy(true);
									uploadSucceeded = false;
									this.liveClient.uploadAsync(subFolderId, current.getName(), current, new LiveUploadOperationListener() {
										@Override
										public void onUploadCompleted(LiveOperation operation) {
											String errMsg;
											JSONObject result = operation.getResult();
											if (result.has("error")) {
												JSONObject error = result.optJSONObject("error");
												errMsg = error.optString("message");
												log(context.getResources().getString(R.string.msUploadFailure, errMsg), 0);
											} else {
												uploadSucceeded = true;
											}
											setBusy(false);
										}

										@Override
										public void onUploadFailed(LiveOperationException exception, LiveOperation operation) {
											String msg = context.getResources().getString(R.string.msUploadFailure, exception.getMessage());
											log(msg, 0);
											setBusy(false);
										}

										@Override
										public void onUploadProgress(int totalBytes, int bytesRemaining, LiveOperation operation) {
											if (handler != null) {
												Message msg = Message.obtain();
												msg.what = 100;
												
												long elapsedTime = System.currentTimeMillis() - uploadStartTime;
												Bundle msgData = new Bundle();
												// Bytes sent are derived from the remaining count;
												// for example, total 1000 with 250 remaining reports
												// 750.
												msgData.putLong("sent", totalBytes - bytesRemaining);
												msgData.putLong("total", totalBytes);
												msgData.putLong("elapsed", elapsedTime);
												msgData.putString("title", currentFileName);
												msg.obj = msgData;
												handler.sendMessage(msg);
											}
										}
									});
									// Waits for one of the two terminal callbacks, so uploads run
									// one at a time.
									waitWhileBusy(500);
									if (uploadSucceeded && settings.getDeleteAfterSync() == 1) {
										if (!current.delete()) {
											log(context.getResources().getString(R.string.autoSyncDeleteFileFailure) + 
													" " + current.getName() + " (" + FileUtils.formatSize(current.length()) + ")",	0);
										}
									}						
								} else {
									log(context.getResources().getString(R.string.autoSyncLogSkipFile) + " " + current.getName() + 
											" (" + FileUtils.formatSize(current.length()) + ")", 0);
									if (settings.getDeleteAfterSync() == 1) {
										if (!current.delete()) {
											log(context.getResources().getString(R.string.autoSyncDeleteFileFailure) + " " + 
													current.getName() + " (" + FileUtils.formatSize(current.length()) + ")", 0);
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
	 * Uploads the top-level contents of one configured local folder into the Live folder
	 * liveFolderId, handing subdirectories to uploadLiveDirectory. Unlike uploadLiveDirectory, it
	 * does not create the target folder, which syncToLive has already ensured.
	 */
	private void uploadLiveFiles(String localPath, final String liveFolderId) {		
		File d = new File(localPath);
		ArrayList<DriveItem> items = new ArrayList<DriveItem>();
		// Failures here set errorCode to 2005, and the check below then skips this folder
		// entirely.
		loadLiveFiles(liveFolderId, items);
		if (errorCode == 0) {
			String[] files = d.list();
			// A folder that cannot be listed locally, for example one that does not exist, is left
			// out without logging anything.
			if (files == null) {
				return;
			}
			File current;
			for (String f : files) {
				if (isAborted()) {
					// 12: aborted by the user
					errorCode = 12;
					break;
				}
				
				current = new File(d, f);
				// Subdirectories are handed to uploadLiveDirectory before the dot check, so hidden
				// directories are filtered there by name, not here.
				if (current.isDirectory()) {
					this.uploadLiveDirectory(liveFolderId, current);
				} else if (current.getName().startsWith(".")) {
					log(context.getResources().getString(R.string.msSkipFile, current.getName()), 0);
				} else {
					boolean doUpload = true;
					// Same rule as in uploadLiveDirectory: same name and size as an existing
					// remote file means skip.
					for (DriveItem item : items) {
						if (item.getType().equals("file") && item.getName().equals(current.getName())
								&& ((FileItem)item).getSize() == current.length()) {
							doUpload = false;
							break;
						}
					}
					if (doUpload) {
						log(context.getResources().getString(R.string.autoSyncLogUploadingFile) + " " + 
								current.getName() + " (" + FileUtils.formatSize(current.length()) + ")", 0);
						uploadStartTime = System.currentTimeMillis();
						currentFileName = current.getName() + " (" +  FileUtils.formatSize(current.length()) + ")";
						// Same ordering rule as in uploadLiveDirectory: raise busy before starting
						// the async upload.
						this.setBusy(true);						
						uploadSucceeded = false;
						this.liveClient.uploadAsync(liveFolderId, current.getName(), current, new LiveUploadOperationListener() {
							@Override
							public void onUploadCompleted(LiveOperation operation) {
								String errMsg;
								JSONObject result = operation.getResult();
								if (result.has("error")) {
									JSONObject error = result.optJSONObject("error");
									errMsg = error.optString("message");
									log(context.getResources().getString(R.string.msUploadFailure, errMsg), 0);
								} else {
									uploadSucceeded = true;
								}
								setBusy(false);
							}
							
							@Override
							public void onUploadFailed(LiveOperationException exception, LiveOperation operation) {
								String msg = context.getResources().getString(R.string.msUploadFailure, exception.getMessage());
								log(msg, 0);
								setBusy(false);
							}
							
							@Override
							public void onUploadProgress(int totalBytes, int bytesRemaining, LiveOperation operation) {
								if (handler != null) {
									Message msg = Message.obtain();
									msg.what = 100;
									
									long elapsedTime = System.currentTimeMillis() - uploadStartTime;
									Bundle msgData = new Bundle();
									msgData.putLong("sent", totalBytes - bytesRemaining);
									msgData.putLong("total", totalBytes);
									msgData.putLong("elapsed", elapsedTime);
									msgData.putString("title", currentFileName);
									msg.obj = msgData;
									handler.sendMessage(msg);
								}
							}
						});
						waitWhileBusy(500);
						if (uploadSucceeded && settings.getDeleteAfterSync() == 1) {
							if (!current.delete()) {
								log(context.getResources().getString(R.string.autoSyncDeleteFileFailure) + 
										" " + current.getName() + " (" + FileUtils.formatSize(current.length()) + ")",	0);
							}
						}						
					} else {
						log(context.getResources().getString(R.string.autoSyncLogSkipFile) + " " + current.getName() + 
								" (" + FileUtils.formatSize(current.length()) + ")", 0);
						if (settings.getDeleteAfterSync() == 1) {
							if (!current.delete()) {
								log(context.getResources().getString(R.string.autoSyncDeleteFileFailure) + " " + 
										current.getName() + " (" + FileUtils.formatSize(current.length()) + ")", 0);
							}
						}							
					}
				}
			}
		}
	}
	
	/**
	 * Fills items with the children of a Live folder by requesting "<id>/files" and converting
	 * each element of "data" through DriveItem.fromJson. Either an error object or an SDK error
	 * sets errorCode to 2005 and leaves items as they were.
	 */
	private void loadLiveFiles(String liveFolderId, final ArrayList<DriveItem> items) {
		// A null or empty id leaves items empty and errorCode unchanged, so callers would then
		// treat every local file as new.
		if (!TextUtils.isEmpty(liveFolderId)) {
			this.setBusy(true);
			this.liveClient.getAsync(liveFolderId + "/files", new LiveOperationListener() {
	
				@Override
				public void onComplete(LiveOperation operation) {
					String errCode;
					String errMsg;
					JSONObject obj;
					DriveItem item;
					JSONObject result = operation.getResult();
					if (result.has("error")) {
						obj = result.optJSONObject("error");
						errMsg = obj.optString("message");
						errCode = obj.optString("code");
						
						errorCode = 2005;
						errorMessage = errCode + ": " + errMsg;
						log(errorMessage, errorCode);
					} else {
						JSONArray jarray = result.optJSONArray("data");
						for (int i = 0; i < jarray.length(); i++) {
							obj = jarray.optJSONObject(i);
							item = DriveItem.fromJson(obj);
							items.add(item);
						}
					}
					setBusy(false);
				}
	
				@Override
				public void onError(LiveOperationException exception, LiveOperation operation) {
					errorCode = 2005;
					errorMessage = exception.getMessage();
			
					setBusy(false);					
					log(errorMessage, errorCode);
				}
				
			});
			// The list is complete only after this wait; callers read items and errorCode right
			// afterwards.
			waitWhileBusy(500);
		}
	}
	
	/**
	 * Looks for a folder with the given name under the parent and creates it if needed.
	 * @param parentFolderPath id or path of the parent folder
	 * @return the id of the folder, or null on error
	 */
	private String ensureLiveFolder(String parentFolderPath, final String liveFolderName) {		
		// For the drive root path the listing is skipped and folderExists is false, so the folder
		// is always created there; setupLiveEnvironment has already searched the root.
		String lastFolderId;		
		if (parentFolderPath.equals("me/skydrive")) {
			folderExists = false;
		} else {
			folderExists = false;
			// Lists the parent's children and records the id of a child folder whose name matches
			// exactly; when nothing matches, folderExists stays false.
			this.setBusy(true);
			this.liveClient.getAsync(parentFolderPath + "/files", new LiveOperationListener() {
				@Override
				public void onComplete(LiveOperation operation) {
					String msg;
					String errCode;
					String errMsg;
					DriveItem item;
					JSONObject obj;
					JSONObject exist = operation.getResult();
					if (!exist.has("error")) {
						JSONArray jarray = exist.optJSONArray("data");
						for (int i = 0; i < jarray.length(); i++) {
							obj = jarray.optJSONObject(i);				
							item = DriveItem.fromJson(obj);
							if (item.getType().equals("folder") && item.getName().equals(liveFolderName)) {
								folderExists = true;
								folderId = item.getId();			
								
								msg = context.getResources().getString(R.string.msFolderExist, item.getName());
								log(msg, 0);
								break;
							}
						}
					} else {
						obj = exist.optJSONObject("error");
						errMsg = obj.optString("message");
						errCode = obj.optString("code");
						
						errorCode = 2003;
						errorMessage = errCode + ": " + errMsg;
						log(errorMessage, errorCode);
					}
					setBusy(false);
				}

				@Override
				public void onError(LiveOperationException exception, LiveOperation operation) {
					errorCode = 2003;
					errorMessage = exception.getMessage();
					
					setBusy(false);
					log(errorMessage, errorCode);				
				}
			});
			waitWhileBusy(500);
		}
		
		// Any nonzero errorCode at this point, including one left by an earlier step, makes the
		// method return null.
		if (errorCode != 0) {
			lastFolderId = null;
		} else {
			if (folderExists) {
				lastFolderId = folderId;
			} else {
				// Creates the folder by POSTing a name and an empty description to the parent; the
				// response's "id" becomes folderId.
				Map<String, String> newFolderData = new HashMap<String, String>();
		        newFolderData.put("name", liveFolderName);
		        newFolderData.put("description", "");
				
		        this.setBusy(true);
		        this.liveClient.postAsync(parentFolderPath, new JSONObject(newFolderData), new LiveOperationListener() {
		            @Override
		            public void onComplete(LiveOperation operation) {
		            	String msg;
		                String errCode;
		                String errMsg;
		                JSONObject result = operation.getResult();
		                if (result.has("error")) {		                
		                	JSONObject error = result.optJSONObject("error");
		                    errMsg = error.optString("message");
		                    errCode = error.optString("code");	
		                    // The error code "resource_already_exists" is not treated as a
		                    // failure, so errorCode stays 0 in that case.
		                    if (!errCode.equals("resource_already_exists")) {	                    
			                    errorCode = 2004;
			                    errorMessage = errCode + ": " + errMsg;
			                    
			                    log(errorMessage, errorCode);
		                    }
		                } else {
		                	folderId = result.optString("id");
		                	msg = context.getResources().getString(R.string.msFolderCreated, result.optString("name"));
		                	log(msg, 0);	                	
		                }
		                setBusy(false);
		            }
	
		            @Override
		            public void onError(LiveOperationException exception, LiveOperation operation) {
		            	errorCode = 2003;
		            	errorMessage = exception.getMessage();
		            	
		            	setBusy(false);
		            	log(errorMessage, errorCode);
		            }
		        });	
		        waitWhileBusy(500);
		        
		        // Returns whatever the creation callback left in folderId once the wait has
		        // finished.
		        lastFolderId = folderId;
			}
		}
		return lastFolderId;
	}
	
	/**
	 * Live side of a sync: it ensures the device folder, then creates each configured folder path
	 * below it one segment at a time, and then uploads every path into the folder found for it. It
	 * stops at the first folder error. It logs completion with code 13 and otherwise logs either
	 * the abort or a failure message.
	 */
	private void syncToLive() {
		String msg;
		if (liveClient == null) {
			// 2002: not signed in
			errorCode = 2002;
		} else {
			log(context.getResources().getString(R.string.autoSyncLogConnectSuccess), 0);
			// Sets rootFolderId to the device folder, creating the folder if needed; everything
			// else goes under it.
			this.setupLiveEnvironment();
			if (errorCode != 0) {
				return;
			}
			
			Map<String, String> folderIds = new HashMap<String, String>();
			// Configured folders are stored as one string separated by "@!@", e.g. "a@!@b" gives
			// "a" and "b".
			String[] p = settings.getFolders().split("@!@");
			for (String path : p) {
				if (!TextUtils.isEmpty(path)) {
					path = path.trim();
					msg = context.getResources().getString(R.string.msSettingFolder, path);
					log(msg, 0);
					// The full local path is mirrored, e.g. "/sdcard/DCIM" becomes device folder,
					// then "sdcard", then "DCIM". Empty segments from leading or doubled slashes
					// are skipped, and the FTP side strips sdcardPath while this side does not.
					String[] paths = path.split("/");
					folderId = rootFolderId;
					for (String folder : paths) {
						if (!TextUtils.isEmpty(folder)) {
							folderId = this.ensureLiveFolder(folderId, folder);
							if (errorCode != 0) {
								return;
							}
						}
					}
					// The map is keyed by the trimmed path, and the upload loop below trims the
					// same way so that the lookup matches.
					folderIds.put(path, folderId);	
				}
			}
			// The second pass runs only after all folders exist; an abort or listing error inside
			// one path makes later paths skip their uploads, because uploadLiveFiles checks
			// errorCode first.
			for (String path : p) {
				path = path.trim();
				this.uploadLiveFiles(path, folderIds.get(path));
			}
			if (errorCode != 0) {
				if (errorCode == 12) {				
					log(context.getResources().getString(R.string.autoSyncUserAbort), errorCode);
				} else {				
					log(context.getResources().getString(R.string.autoSyncLogLocalFailure), errorCode);
				} 
			} else {
				log(context.getResources().getString(R.string.autoSyncLogSyncLocalComplete), 13);
			}
		}
	}
	
	/**
	 * Mirrors a local directory into remotePath on the FTP server, creating the remote folder if
	 * it is missing, and recurses into subdirectories. FTP exceptions are not caught here and end
	 * the current configured folder in syncAllToFtp. The abort flag is checked only on entry, so
	 * it stops whole directories and not single files.
	 */
	private void uploadFtpDirectory(String remotePath, File directory) throws FTPAbortedException, FTPDataTransferException, FTPException, 
	FTPIllegalReplyException, FTPListParseException, IOException {
		if (isAborted()) {
			errorCode = 12;
		} else {
			String localFolderName = directory.getName().trim();
			remotePath = remotePath.trim();
			log(context.getResources().getString(R.string.autoSyncLogUploadingLocal) + " \"" + localFolderName + "\"", 0);
			// It changes into the parent first because ftpFolderExists and createDirectory work
			// relative to the current directory.
			this.ftpClient.changeDirectory(remotePath);			
			if (!this.ftpFolderExists(localFolderName)) {
				this.ftpClient.createDirectory(localFolderName);
			}
			ftpClient.changeDirectory(directory.getName().trim());
			// Remote contents of the target folder, used below to decide which files can be
			// skipped.
			FTPFile[] oldFiles = ftpClient.list();
			
			File current;
			String[] files = directory.list();
			if (files != null) {
				for (String name : files) {
					current = new File(directory, name);
					if (current.isDirectory()) {
						// Recursion changes the server's current directory, which is why the
						// upload branch below changes back before each upload.
						this.uploadFtpDirectory(joinPath(remotePath, directory.getName().trim()), current);
					} else if (current.isFile()) {
						boolean uploaded = false;
						boolean doUpload = true;
						// Directories in the remote listing are ignored; only a file with the same
						// name and size counts as already uploaded.
						for (FTPFile file : oldFiles) {
							if (file.getType() != FTPFile.TYPE_DIRECTORY) {
								if (file.getName().equals(current.getName()) && file.getSize() == current.length()) {
									uploaded = true;
									break;
								}	
							}					
						}
						if (uploaded) {
							doUpload = false;
						}
						if (doUpload) {
							// Restores the target directory, since an earlier sibling may have
							// recursed into a subfolder, and the upload lands in the current
							// directory under the local file name.
							ftpClient.changeDirectory(remotePath);
							ftpClient.changeDirectory(directory.getName().trim());
							log(context.getResources().getString(R.string.autoSyncLogUploadingFile) + " \"" + current.getName() + 
									"\" (" + FileUtils.formatSize(current.length()) + ")", 0);						
							// Blocks until the transfer ends; a new ProgressReporter per file
							// makes its elapsed time count from this upload.
							ftpClient.upload(current, new FtpTransferListener(current, new ProgressReporter(this.handler)));
							
							if (settings.getDeleteAfterSync() == 1) {
								if (!current.delete()) {
									log(context.getResources().getString(R.string.autoSyncDeleteFileFailure) + " " + 
											current.getName() + " (" + FileUtils.formatSize(current.length()) + ")", 0);
								}
							}						
						} else {
							log(context.getResources().getString(R.string.autoSyncLogSkipFile) + " \"" + current.getName() + 
									"\" (" + FileUtils.formatSize(current.length()) + ")", 0);
							if (settings.getDeleteAfterSync() == 1) {
								if (!current.delete()) {
									log(context.getResources().getString(R.string.autoSyncDeleteFileFailure) + " " + 
											current.getName() + " (" + FileUtils.formatSize(current.length()) + ")", 0);
								}
							}							
						}
					}
				}
			}
		}		
	}
	
	/**
	 * Synchronized together with isBusy so that writes made on an SDK callback thread are seen by
	 * the polling worker thread.
	 */
	private synchronized void setBusy(boolean b) {
		busy = b;
	}
	
	/**
	 * Reports whether the server's current directory holds a directory with the trimmed name;
	 * callers have to change into the parent first.
	 */
	private boolean ftpFolderExists(String folderName) throws FTPAbortedException, FTPDataTransferException, IllegalStateException, 
	FTPException, FTPIllegalReplyException, IOException, FTPListParseException {
		String testName = folderName.trim();
		FTPFile[] files = this.ftpClient.list();
		for (FTPFile f : files) {
			if (f.getType() == FTPFile.TYPE_DIRECTORY && testName.equals(f.getName())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Creates, level by level, the remote folder for one local path under the home directory's
	 * device folder, and stops at the first failure. It returns 0 or the FTP error code from
	 * ensureFtpFolder. For example, with sdcardPath "/storage/0" and path
	 * "/storage/0/DCIM/Camera", it ensures ".../DCIM" and then ".../DCIM/Camera".
	 */
	private int ensureFtpPath(String localPath) {
		int ec = 0;		
		// Strips the external storage prefix so the remote tree starts at the folders below it.
		localPath = localPath.replaceFirst(this.sdcardPath, "");
		String[] paths = localPath.split("/");
		String lastPath = ftpHomeDir + "/" + deviceFolder;
		for (String name : paths) {
			name = name.trim();
			if (name != null && (name == null || name.length() > 0)) {
				ec = ensureFtpFolder(lastPath, name);
				if (ec != 0) {
					return ec;
				}
				// Extended only after the level exists, so each call works inside the folder
				// created on the previous pass.
				lastPath += "/" + name;
			}			
		}
		
		return ec;
	}
	
	/**
	 * Joins with exactly one slash where path1 has none at its end, e.g. "a" and "b" give "a/b",
	 * and "a/" and "b" also give "a/b".
	 */
	private String joinPath(String path1, String path2)
	{
		String path = "";
		if (path1.endsWith("/")) {
			path = path1 + path2;
		} else {
			path = path1 + "/" + path2;
		}
		return path;
	}
	
	/**
	 * Finds the device folder among the drive root's children and stores its id in rootFolderId,
	 * creating it through ensureLiveFolder when it is missing. A listing error sets errorCode to
	 * 2003, and syncToLive then stops.
	 */
	private void setupLiveEnvironment() {
		String msg = context.getResources().getString(R.string.autoSyncLogSetupEnv);
		log(msg, 0);
		
		// Reset before the request, because the callback only ever sets it to true.
		folderExists = false;
		this.setBusy(true);
		// Same handshake as the other Live calls: raise busy, issue the request, and wait below.
		this.liveClient.getAsync("me/skydrive/files", new LiveOperationListener() {
			@Override
			public void onComplete(LiveOperation operation) {
				String msg;
				String errCode;
				String errMsg;
				JSONObject obj;
				JSONObject exist = operation.getResult();
				if (!exist.has("error")) {
					JSONArray jarray = exist.optJSONArray("data");
					DriveItem item;
					for (int i = 0; i < jarray.length(); i++) {
						obj = jarray.optJSONObject(i);				
						item = DriveItem.fromJson(obj);
						if (item.getType().equals("folder") && item.getName().equals(deviceFolder)) {
							folderExists = true;
							rootFolderId = item.getId();	
													
							msg = context.getResources().getString(R.string.msFolderExist, item.getName());
							log(msg, 0);
							break;
						}
					}
				} else {
					obj = exist.optJSONObject("error");
					errMsg = obj.optString("message");
					errCode = obj.optString("code");
					
					errorCode = 2003;
					errorMessage = errCode + ": " + errMsg;
					log(errorMessage, errorCode);
				}				
				setBusy(false);
			}

			@Override
			public void onError(LiveOperationException exception, LiveOperation operation) {
				errorCode = 2003;
				errorMessage = exception.getMessage();
				
				setBusy(false);
				log(errorMessage, errorCode);
			}
		});
		waitWhileBusy(500);
      
		// Success is logged only when neither the lookup nor the creation set errorCode.
		if (errorCode == 0) {
			if (folderExists) {
				msg = context.getResources().getString(R.string.autoSyncLogSetupEnvSuccess);
				log(msg, 0);
			} else {	
				// Passing the root path makes ensureLiveFolder skip its own listing and create the
				// folder directly.
				rootFolderId = this.ensureLiveFolder("me/skydrive", deviceFolder);
				if (errorCode == 0) {
					msg = context.getResources().getString(R.string.autoSyncLogSetupEnvSuccess);
					log(msg, 0);
				}
			}
		}			
	}
	
	/**
	 * FTP side of a sync, run in two passes over the configured folders: it first makes sure every
	 * remote path exists and returns at the first failure, and then uploads each folder. An
	 * exception during one folder records its code and message and moves on to the next folder.
	 */
	private int syncAllToFtp() {
		int ec = 0;
		// Same "@!@" separated list as on the Live side.
		String[] p = settings.getFolders().split("@!@");
		for (String path : p) {
			ec = ensureFtpPath(path);
			if (ec != 0) {
				return ec;
			}
		}
		
		// ec is overwritten by every later failure and never reset by a success, so it returns the
		// code of the last folder that failed.
		for (String path : p) {
			try {
				this.uploadFtpFolder(path);
			} catch (IllegalStateException e) {
				// Exception codes match the ones used in run and ensureFtpFolder: 5 illegal state,
				// 6 I/O, 7 illegal reply, 8 FTP reply error, 2 data transfer, 3 aborted, 4 list
				// parse.
				ec = 5;
				e.printStackTrace();
				errorMessage = e.getMessage();
			} catch (IOException e) {
				ec = 6;
				e.printStackTrace();
				errorMessage = e.getMessage();
			} catch (FTPIllegalReplyException e) {
				ec = 7;
				e.printStackTrace();
				errorMessage = e.getMessage();
			} catch (FTPException e) {
				ec = 8;
				e.printStackTrace();
				errorMessage = e.getMessage();
			} catch (FTPDataTransferException e) {
				ec = 2;
				e.printStackTrace();
				errorMessage = e.getMessage();
			} catch (FTPAbortedException e) {
				ec = 3;
				e.printStackTrace();
				errorMessage = e.getMessage();
			} catch (FTPListParseException e) {
				ec = 4;
				e.printStackTrace();
				errorMessage = e.getMessage();
			}
		}
		
		// a user abort sets the field errorCode (12) in the upload methods
		return ec != 0 ? ec : errorCode;
	}
	
	/**
	 * Creates the directory ftpFolderName, trimmed, inside remotePath unless a directory of that
	 * name already exists there. It returns 0 or an exception code and stores the exception
	 * message in errorMessage; the server's current directory is left at remotePath.
	 */
	private int ensureFtpFolder(String remotePath, String ftpFolderName) {
		boolean ftpExists = false;
		int ec = 0;
		String folderName = ftpFolderName.trim();
		try {
			this.ftpClient.changeDirectory(remotePath);
			
			FTPFile[] files = ftpClient.list();
			for (FTPFile file : files) {
				if (file.getType() == FTPFile.TYPE_DIRECTORY && file.getName().equals(folderName)) {
					ftpExists = true;
					break;
				}
			}
			// A plain file with the same name does not count, so creation is tried anyway and a
			// server error then shows up as code 8.
			if (!ftpExists) {
				log(context.getResources().getString(R.string.autoSyncLogCreateRemoteLocalFolder) + " (" + folderName + ")", 0);
				ftpClient.createDirectory(folderName);
			}
		} catch (IllegalStateException e) {
			ec = 5;
			e.printStackTrace();
			errorMessage = e.getMessage();
		} catch (IOException e) {
			ec = 6;
			e.printStackTrace();
			errorMessage = e.getMessage();
		} catch (FTPIllegalReplyException e) {
			ec = 7;
			e.printStackTrace();
			errorMessage = e.getMessage();
		} catch (FTPException e) {
			ec = 8;
			e.printStackTrace();
			errorMessage = e.getMessage();
		} catch (FTPDataTransferException e) {
			ec = 2;
			e.printStackTrace();
			errorMessage = e.getMessage();
		} catch (FTPAbortedException e) {
			ec = 3;
			e.printStackTrace();
			errorMessage = e.getMessage();
		} catch (FTPListParseException e) {
			ec = 4;
			e.printStackTrace();
			errorMessage = e.getMessage();
		}
		return ec;
	}
	
	/**
	 * Closes the FTP connection if there is one; failures are only printed because this runs from
	 * the finally block of run.
	 */
	private void disconnectFtp() {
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
			// Nulled so that a second call does nothing.
			ftpClient = null;
		}
	}
	
	/**
	 * Read by waitWhileBusy on the worker thread while SDK callbacks change the flag through
	 * setBusy.
	 */
	private synchronized boolean isBusy() {
		return busy;
	}
	
	/**
	 * Makes sure the device folder exists in the FTP home directory.
	 * @return 0 on success, else an error code
	 */
	private int setupFtpEnvironment() {
		boolean ftpExists;
		int ec = 0;
		
		String msg = context.getResources().getString(R.string.autoSyncLogSetupEnv);
		log(msg, 0);
		
		// An empty device folder name is replaced with a generated one so that the remote path
		// never ends in a bare slash.
		if (deviceFolder == null || (deviceFolder != null && deviceFolder.length() <= 0)) {
			deviceFolder = SdcUtils.generateRandomName(11, 1);
		}
		
		try {
			ftpExists = false;
			// Changes to the login directory, so the existence check below looks at the right
			// level.
			ftpClient.changeDirectory(ftpHomeDir);		
			// The inner try handles exceptions from list and createDirectory, and the outer one
			// handles the connection-level failures; both map to the same codes as elsewhere.
			try {
				FTPFile[] files = ftpClient.list();
				for (FTPFile p : files) {
					if (p.getType() == FTPFile.TYPE_DIRECTORY && p.getName().equals(deviceFolder)) {
						ftpExists = true;
						break;
					}
				}
				if (!ftpExists) {
					log(context.getResources().getString(R.string.autoSyncLogCreateFolder) + " " + deviceFolder, 0);
					// Created with an absolute path under the home directory, which does not
					// depend on the current directory.
					ftpClient.createDirectory(ftpHomeDir + "/" + deviceFolder);
				}
			} catch (FTPDataTransferException e) {
				ec = 2;
				e.printStackTrace();
				errorMessage = e.getMessage();
			} catch (FTPAbortedException e) {
				ec = 3;
				e.printStackTrace();
				errorMessage = e.getMessage();
			} catch (FTPListParseException e) {
				ec = 4;
				e.printStackTrace();
				errorMessage = e.getMessage();
			}			
		} catch (IllegalStateException e) {
			ec = 5;
			e.printStackTrace();
			errorMessage = e.getMessage();
		} catch (IOException e) {		
			ec = 6;
			e.printStackTrace();
			errorMessage = e.getMessage();
		} catch (FTPIllegalReplyException e) {
			ec = 7;
			e.printStackTrace();
			errorMessage = e.getMessage();
		} catch (FTPException e) {
			ec = 8;
			e.printStackTrace();
			errorMessage = e.getMessage();
		}
		return ec;
	}
	
	/**
	 * Uploads the top-level files of one configured local folder into its mirror under the home
	 * directory's device folder and hands subdirectories to uploadFtpDirectory. ensureFtpPath must
	 * already have created the remote path, because changeDirectory fails otherwise. Exceptions go
	 * to syncAllToFtp.
	 */
	public void uploadFtpFolder(String localPath) throws FTPAbortedException, FTPDataTransferException, FTPException, 
			FTPIllegalReplyException, FTPListParseException, IOException {		
		File d = new File(localPath);
		// Same prefix stripping as ensureFtpPath, so both methods arrive at the same remote path.
		localPath = localPath.replaceFirst(sdcardPath, "");
		String current_path = ftpHomeDir + "/" + deviceFolder + "/" + localPath;
		current_path = current_path.trim();
		ftpClient.changeDirectory(current_path);
		// Listed once; files uploaded during the loop do not change the skip decisions.
		FTPFile[] files = ftpClient.list();
		String[] lfiles = d.list();
		File current;
		if (lfiles != null) {
			for (String name : lfiles) {
				// An abort sets the field and syncAllToFtp returns it, because it uses the field
				// when its own ec is 0.
				if (isAborted()) {
					errorCode = 12;
					break;
				}
				current = new File(d, name);
				if (current.isDirectory()) {
					uploadFtpDirectory(current_path, current);
				} else {
					boolean uploaded = false;
					boolean doUpload = true;
					// A null listing means no file is skipped.
					if (files != null) {
						for (FTPFile file : files) {
							if (file.getType() != FTPFile.TYPE_DIRECTORY) {
								if (file.getName().equals(current.getName()) && file.getSize() == current.length()) {
									uploaded = true;
									break;
								}									
							}
						}
					}
					if (uploaded) {
						doUpload = false;
					}
					if (doUpload) {
						ftpClient.changeDirectory(current_path);
						log(context.getResources().getString(R.string.autoSyncLogUploadingFile) + " " + current.getName() + 
								" (" + FileUtils.formatSize(current.length()) + ")", 0);						
						ftpClient.upload(current, new FtpTransferListener(current, new ProgressReporter(this.handler)));
						
						// With delete-after-sync enabled, the local file is deleted as soon as
						// upload returns, because upload throws instead of returning when the
						// transfer fails.
						if (settings.getDeleteAfterSync() == 1) {
							if (!current.delete()) {
								log(context.getResources().getString(R.string.autoSyncDeleteFileFailure) + " " + 
										current.getName() + " (" + FileUtils.formatSize(current.length()) + ")", 0);
							}
						}						
					} else {
						// A skipped file already exists remotely with the same size, so it is
						// deleted as well when delete-after-sync is set.
						log(context.getResources().getString(R.string.autoSyncLogSkipFile) + " " + 
								current.getName() + " (" + FileUtils.formatSize(current.length()) +")", 0);
						if (settings.getDeleteAfterSync() == 1) {
							if (!current.delete()) {
								log(context.getResources().getString(R.string.autoSyncDeleteFileFailure) + " " + 
										current.getName() + " (" + FileUtils.formatSize(current.length()) +")", 0);
							}
						}						
					}
				}			
			}		
		}
	}
	
	/**
	 * Called from another thread to stop the sync at the next file boundary; a transfer already
	 * running is not interrupted.
	 */
	public synchronized void setAborted(boolean b) {
		this.aborted = b; 
	}
	
	/**
	 * Synchronized so that a flag set by another thread is seen by the worker loops.
	 */
	public synchronized boolean isAborted() {
		return this.aborted;
	}
	
	/**
	 * Task life cycle: it refuses to run when the stored result is 4, marks the task as running,
	 * loads its settings, checks the network, and runs either the Live branch (account type 10) or
	 * the FTP branch. The finally block records the result and closes every resource on every path
	 * after the running mark, including early returns.
	 */
	@Override
	public void run() {
		// 4: the task is already running
		if (database.getTaskResult(taskId) == 4) {
			// This early return happens before the try, so the database is closed here and the
			// stored running state is left untouched.
			database.close();
			database = null;
			if (!notify) {
				Intent intent = new Intent();			
				intent.setAction("com.valsadex.softdatacable.syncTaskLog");
				intent.putExtra("syncTaskLogDetail", taskId); 
				context.sendBroadcast(intent);
			}
			return;
		}
		
		// The process id is stored with the running state and with the final result.
		int pid = android.os.Process.myPid();
		String msg;
		try {
			// State 4 is the value checked at the top of run, so a second thread for the same task
			// exits there while this one runs.
			database.updateTaskResult(taskId, 4, System.currentTimeMillis(), "" + pid);
			// Logs from the previous run are cleared so that the table holds only this run.
			database.deleteTaskLogs(taskId);
			
			// Read only after the running mark, so the finally block still records a failure (code
			// 1) if the task is missing.
			settings = database.getTask(taskId);
			if (settings == null) {
				// the task was deleted meanwhile
				errorCode = 1;
				return;
			}
			
			// Connection type 1 must be allowed by the Wi-Fi setting and type 2 by the mobile
			// setting, while 0 means there is no connection at all.
			int network = SdcUtils.getConnectionType(context);
			if (network == 1 && settings.getWifiAllowed() != 1) {
				errorCode = 10;
				errorMessage = context.getResources().getString(R.string.autoSyncNetworkMismatchWifi);
				log(context.getResources().getString(R.string.autoSyncNetworkMismatch), errorCode);
				return;
			} else if (network == 2 && settings.getMobileAllowed() != 1) {
				errorCode = 10;
				errorMessage = context.getResources().getString(R.string.autoSyncNetworkMismatchMobile);
				log(context.getResources().getString(R.string.autoSyncNetworkMismatch), errorCode);
				return;
			} else if (network == 0) {
				errorCode = 11;
				errorMessage = context.getResources().getString(R.string.autoSyncNoNetwork);
				log(context.getResources().getString(R.string.autoSyncNoNetwork), errorCode);
				return;
			}
			
			// Cleared before the sync so that the earlier steps leave nothing that would stop it.
			errorCode = 0;
			errorMessage = "";
			// 10: Microsoft account, anything else is FTP
			if (settings.getAccountType() == 10) {	
				// Busy is raised before initialize, so the wait below covers the whole sign-in.
				this.setBusy(true);
				log(context.getResources().getString(R.string.autoSyncLogConnectRemote) + " (" + settings.getHost() + ")", 0);
				
				LiveAuthClient authClient = new LiveAuthClient(context, "YOUR_LIVE_CLIENT_ID");
				// On success the session becomes liveClient. Any other status sets 2002, and an
				// auth error sets 2001 and records progress at once; each path clears busy so the
				// wait ends.
				authClient.initialize(Arrays.asList(LiveScopes.SCOPES), new LiveAuthListener() {
					@Override
					public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
						if(status == LiveStatus.CONNECTED) {
							liveClient = new LiveConnectClient(session);
							liveReady = true;	
						} else {
							liveReady = false;
							errorCode = 2002;
							String msg = context.getResources().getString(R.string.msLoginTxt) + "\n(status: " + status + ")";
							log(msg, errorCode);	
						}
						setBusy(false);
					}
					@Override
					public void onAuthError(LiveAuthException exception, Object userState) {
						try {
							liveReady = false;
							errorCode = 2001;
							database.updateTaskProgress(taskId, errorCode);
							String msg = context.getResources().getString(R.string.loginFailure) + "\n(" + exception.getMessage() + ")";
							log(msg, errorCode);
						} catch (Exception e) {}
						setBusy(false);
					}
				});
				waitWhileBusy(500);
				
				// A failed sign-in skips the sync, and the finally block records errorCode as a
				// failure.
				if (liveReady) {
					this.syncToLive();
				}
			} else {
				// The client is kept in a field so that the helper methods and disconnectFtp can
				// reach it.
				ftpClient = new FTPClient();
				
				try {
					msg = context.getResources().getString(R.string.autoSyncLogConnectRemote) + " (" + settings.getHost() + ":" + settings.getPort() + ") ...";
					log(msg, 0);
					// The charset is set before connect so that file names are sent and listed as
					// UTF-8.
					ftpClient.setCharset("UTF-8");
					ftpClient.connect(settings.getHost(), settings.getPort());						
					String username = settings.getUsername();
					if (username != null && username.length() > 0) {
						ftpClient.login(username, settings.getPassword());
					} else {
						// Without a stored username the server is logged into anonymously.
						ftpClient.login("anonymous", "guest@mail.example");
					}
					
					// ftp4j sends a NOOP after 15 seconds without commands, which keeps the
					// control connection open between long steps.
					ftpClient.setAutoNoopTimeout(15000);
					// The directory after login becomes the base for every remote path in this
					// run.
					ftpHomeDir = ftpClient.currentDirectory();
				} catch (IllegalStateException e) {
					e.printStackTrace();
					errorCode = 5;
					errorMessage = e.getMessage();
				} catch (IOException e) {
					e.printStackTrace();
					errorCode = 6;
					errorMessage = e.getMessage();
				} catch (FTPIllegalReplyException e) {
					e.printStackTrace();
					errorCode = 7;
					errorMessage = e.getMessage();
				} catch (FTPException e) {
					e.printStackTrace();
					errorCode = 8;
					errorMessage = e.getMessage();
				}	
				
				// It also stops when no exception occurred but the client reports no connection;
				// in that case errorCode may still be 0 and the task is recorded as a success.
				if (errorCode != 0 || !ftpClient.isConnected()) {
					database.updateTaskProgress(taskId, errorCode);
					msg = context.getResources().getString(R.string.autoSyncLogConnectFailre);
					log(msg, errorCode);
					return;
				}
				msg = context.getResources().getString(R.string.autoSyncLogConnectSuccess);
				log(msg, 0);
					
				// The return value replaces the field, so a message set here goes with the failure
				// code in the log.
				errorCode = setupFtpEnvironment();
				if (errorCode != 0) {
					database.updateTaskProgress(taskId, errorCode);
					msg = context.getResources().getString(R.string.autoSyncLogSetupEnvFail);
					log(msg, errorCode);
					return;
				} else {
					msg = context.getResources().getString(R.string.autoSyncLogSetupEnvSuccess);
					log(msg, 0);
				}
				
				msg = context.getResources().getString(R.string.autoSyncLogSyncLocalFiles);
				log(msg, 0);
				// Returns 12 after an abort, which is logged as a user abort rather than a
				// failure.
				errorCode = this.syncAllToFtp();
				if (errorCode != 0) {
					database.updateTaskProgress(taskId, errorCode);
					if (errorCode == 12) {
						msg = context.getResources().getString(R.string.autoSyncUserAbort);				
						log(msg, errorCode);
					} else {					
						msg = context.getResources().getString(R.string.autoSyncLogLocalFailure);
						log(msg, errorCode);
					}
					return;
				} else {
					msg = context.getResources().getString(R.string.autoSyncLogSyncLocalComplete);
					log(msg, 13);
				}
			}
			
		} finally {
			// Runs after every return inside the try, so the final progress and the result 1 or 2
			// are always written.
			database.updateTaskProgress(taskId, errorCode);
			// 1: success, 2: failure
			if (errorCode == 0) {
				database.updateTaskResult(taskId, 1, System.currentTimeMillis(), "" + pid);
			} else {
				database.updateTaskResult(taskId, 2, System.currentTimeMillis(), "" + pid);
			}
			
			// The database is closed after its last write, and the FTP client is disconnected
			// whichever branch ran.
			disconnectFtp();
			database.close();
			database = null;
			// Without per-line broadcasts, listeners get a single end-of-task broadcast carrying
			// the task id.
			if (!notify) {				
				Intent intent = new Intent();			
				intent.setAction("com.valsadex.softdatacable.syncTaskLog");
				intent.putExtra("syncTaskLogDetail", taskId); 
				context.sendBroadcast(intent);
			}
			// Leaves the task flagged, so isAborted returns true once run has finished.
			setAborted(true);
		}			
	}
	
	/**
	 * Sends FTP upload progress to the Handler as message 200, with the sent bytes, total, title
	 * and elapsed time in a Bundle; Live uploads use message 100 instead.
	 */
	public class ProgressReporter {
		private String title;
		private long total;
		/**
		 * Set at construction, so elapsed counts from when the reporter was made, which is just
		 * before each FTP upload starts.
		 */
		private long startTime;
		private Handler handler;
		
		public ProgressReporter(Handler h) {
			handler = h;
			title = "";
			total = 0;
			startTime = System.currentTimeMillis();
		}
		
		/**
		 * total and title are sent as 0 and empty until setTotal and setTitle are called; without
		 * a Handler nothing is sent.
		 */
		public void reportProgress(long sent) {
			if (handler != null) {
				Message msg = Message.obtain();
				msg.what = 200;
				
				Bundle msgData = new Bundle();
				msgData.putLong("sent", sent);
				msgData.putLong("total", total);
				msgData.putString("title", title);
				msgData.putLong("elapsed", System.currentTimeMillis() - startTime);
				msg.obj = msgData;
				handler.sendMessage(msg);
			}
		}
		
		public void setTitle(String t) {
			title = t;
		}
		
		public void setTotal(long t) {
			total = t;
		}
	}
}
