/*
 * Wraps one FTP client for connecting, downloading and uploading files or whole folders, running
 * each network step in an AsyncTask and reporting results to a Handler as numbered messages. The
 * client field is static, so all instances share it and each new instance replaces it; login must
 * succeed (message 16) before the transfer methods act, since they check isConnected and otherwise
 * return silently. Folder transfers walk the tree recursively, moving the server's current
 * directory as they go, and stop between entries once cancelTransfer sets the cancelled flag.
 * Uploads go under /ReceivedFiles on the server; downloads land in the directory given at
 * construction.
 */
package com.norletor.apdatacable;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.norletor.filemanager.filedialog.util.FileUtils;

import it.sauronsoftware.ftp4j.FTPAbortedException;
import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferException;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPFile;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;
import it.sauronsoftware.ftp4j.FTPListParseException;

import java.io.File;
import java.io.IOException;

public class FtpManager {

	/**
	 * Shared by all instances; set to null after disconnect, which makes isConnected false and
	 * makes ConnectTask return -1.
	 */
	private static FTPClient client;
	private Handler handler;
	private String host;
	private int port;
	private String downloadDir;
	/**
	 * Checked by the folder loops between entries; cleared by the folder methods when they finish
	 * and by onDone after every transfer.
	 */
	private boolean cancelled;

	private class DisconnectTask extends AsyncTask<String, Void, Void> {

		protected Void disconnectClient(String... params) {

			try {
				// Any failure is ignored and the client is dropped either way, so later use needs
				// a new FtpManager to create a fresh client.
				client.disconnect(true);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (FTPIllegalReplyException e) {
				e.printStackTrace();
			} catch (FTPException e) {
				e.printStackTrace();
			} catch (Exception e) {
			}
			client = null;
			return null;
		}

		protected Void doInBackground(String... params) {
			return disconnectClient(params);
		}

	}

	public FtpManager(Handler handler, String host, int port, String dir) {
		this.handler = handler;
		client = new FTPClient();
		this.host = host;
		this.port = port;
		downloadDir = dir;
	}

	private class ConnectTask extends AsyncTask<String, Void, Integer> {

		protected Integer connectAndLogin(String... params) {
			if (client == null) {
				// Negative results name the failing stage: -1 no client, -2 illegal state, -3 I/O,
				// -4 bad reply, -5 server refusal; onConnected only tells 0 from the rest.
				return -1;
			}
			try {
				client.setCharset("UTF-8");
				client.connect(host, port);
				client.login(params[0], params[1]);
				// The library sends a NOOP after 15000 ms without activity, keeping the control
				// connection open while idle.
				client.setAutoNoopTimeout(15000);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				return -2;
			} catch (IOException e) {
				e.printStackTrace();
				return -3;
			} catch (FTPIllegalReplyException e) {
				e.printStackTrace();
				return -4;
			} catch (FTPException e) {
				e.printStackTrace();
				return -5;
			}

			return 0;
		}

		protected void onConnected(Integer result) {

			// Message 16 means logged in; every failure code collapses into message 6.
			if (result == 0)
				handler.sendEmptyMessage(16);
			else
				handler.sendEmptyMessage(6);
		}

		@Override
		protected Integer doInBackground(String... params) {
			return connectAndLogin(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			onConnected(result);
		}

	}

	/**
	 * type picks file or folder handling, the boolean picks download (true) or upload (false), and
	 * an optional third argument gives either a size value or a name to rename the upload to.
	 */
	public class TransferTask extends AsyncTask<String, Long, Boolean> {

		private int type;
		private String remotePath;
		private boolean remote;
		private ProgressReporter reporter;
		/**
		 * Stays -1 unless set by the offset constructor; it is only passed on as size in progress
		 * messages.
		 */
		private long size;
		private String newName;

		public TransferTask(int type, boolean download) {
			size = -1;
			this.type = type;
			remote = download;
			reporter = new ProgressReporter(this);
		}

		public TransferTask(int type, boolean download, long offset) {
			this.type = type;
			remote = download;
			size = offset;
			reporter = new ProgressReporter(this);
		}

		public TransferTask(int type, boolean download, String newname) {
			size = -1;
			this.type = type;
			remote = download;
			newName = newname;
			reporter = new ProgressReporter(this);
		}

		/**
		 * Lets the listener, called from inside the transfer, push values into the task's
		 * publishProgress and record the current file's name and size for the start announcement.
		 */
		public class ProgressReporter {
			private TransferTask task;
			private long fileSize;
			private String fileName;

			public ProgressReporter(TransferTask task) {
				this.task = task;
				this.fileName = "";
				this.fileSize = 0;
			}

			public String getFileName() {
				return fileName;
			}

			public void reportProgress(long progress) {
				task.publishProgress(progress);
			}

			public void setFileName(String fileName) {
				this.fileName = fileName;
			}

			public long getFileSize() {
				return fileSize;
			}

			public void setFileSize(long fileSize) {
				this.fileSize = fileSize;
			}

		}

		/**
		 * params[0] is the server path for downloads and the local path for uploads; either way it
		 * is kept as remotePath for the messages.
		 */
		protected Boolean transfer(String... params) {
			remotePath = params[0];
			try {
				if (remote) {
					if (type == FTPFile.TYPE_DIRECTORY) {
						downloadFolder(remotePath);
					} else {
						downloadFile(remotePath, reporter);
					}

				} else {
					if (type == FTPFile.TYPE_DIRECTORY) {
						uploadFolder(remotePath, reporter);
					} else {
						uploadFile(remotePath, reporter);
					}
				}

				// The rename runs only for uploads given a new name; it uses the file's bare name,
				// resolved against the server's current directory, which uploadFile leaves at
				// /ReceivedFiles.
				if (!remote && newName != null) {
					client.rename(FileUtils.getLastSegment(remotePath), newName);
				}
			} catch (Exception exc) {
				exc.printStackTrace();
				return false;
			}

			return true;
		}

		protected void onDone(Boolean result) {
			// Cleared here so a cancellation does not stop the next transfer at its first entry.
			cancelled = false;
			Message msg = Message.obtain();
			msg.what = 9;
			Bundle extras = new Bundle();
			extras.putString("downloadPath", remotePath);
			extras.putBoolean("downloadFlag", remote);
			extras.putBoolean("status", result.booleanValue());
			msg.obj = extras;
			handler.sendMessage(msg);
		}

		protected void onProgress(Long... progress) {
			Message msg = Message.obtain();
			Bundle extras = new Bundle();
			// -1 is the start signal from TransferProgressListener.started, so message 10
			// announces the file name and length; any other value is a running byte count, sent as
			// message 7 with the path's last segment, the size field and the direction.
			if (progress[0] == -1) {
				msg.what = 10;
				extras.putString("filename", reporter.getFileName());
				extras.putLong("size", reporter.getFileSize());
			} else {
				msg.what = 7;
				extras.putString("filename",
						FileUtils.getLastSegment(remotePath));
				extras.putLong("size", size);
				extras.putBoolean("download", remote);
				extras.putLong("progress", progress[0]);
			}

			msg.obj = extras;
			handler.sendMessage(msg);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			return transfer(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onDone(result);
		}

		@Override
		protected void onProgressUpdate(Long... values) {
			onProgress(values);
		}

	}

	public void login(String user, String password) {
		// Returns at once; the outcome arrives later as message 16 or 6.
		new ConnectTask().execute(user, password);
	}

	public boolean isConnected() {
		// Also false when the client was never created or has been dropped by disconnect.
		return (client != null && client.isConnected() && client
				.isAuthenticated());
	}

	public void downloadRemote(String remotePath, boolean isDirectory) {
		if (isConnected()) {
			if (isDirectory) {
				new TransferTask(FTPFile.TYPE_DIRECTORY, true)
						.execute(remotePath);
			} else {
				new TransferTask(FTPFile.TYPE_FILE, true).execute(remotePath);
			}
		}
	}

	/**
	 * A folder starts over exactly as in downloadRemote; only a single file carries the offset
	 * into the task's size field.
	 */
	public void resumeDownload(String remotePath, boolean isDirectory,
			long offset) {
		if (isConnected()) {
			if (isDirectory) {
				new TransferTask(FTPFile.TYPE_DIRECTORY, true)
						.execute(remotePath);
			} else {
				new TransferTask(FTPFile.TYPE_FILE, true, offset)
						.execute(remotePath);
			}
		}
	}

	/**
	 * Sets the flag first so folder loops stop before their next entry, then aborts the data
	 * transfer in progress.
	 */
	public synchronized void cancelTransfer() {
		try {
			cancelled = true;
			client.abortCurrentDataTransfer(true);
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (FTPIllegalReplyException e1) {
			e1.printStackTrace();
		}
	}

	public void downloadFolder(String remotePath) throws FTPAbortedException,
			FTPDataTransferException, FTPException, FTPIllegalReplyException,
			FTPListParseException, IOException {
		// The local folder takes the last segment of the server path, e.g. /music/live becomes
		// downloadDir/live.
		File dir = new File(downloadDir, FileUtils.getLastSegment(remotePath));
		downloadDirectory(remotePath, dir);
		cancelled = false;
	}

	private void downloadDirectory(String remoteDirPath, File localDir)
			throws FTPAbortedException, FTPDataTransferException, FTPException,
			FTPIllegalReplyException, FTPListParseException, IOException {

		// The server directory is set before listing, and set again before each file because
		// recursing into a subfolder leaves the server inside that subfolder.
		client.changeDirectory(remoteDirPath);
		FTPFile[] files = client.list();
		if (!localDir.exists()) {
			localDir.mkdirs();
		}

		for (FTPFile file : files) {
			if (cancelled)
				break;
			String name = file.getName();
			File localFile = new File(localDir, name);
			// Skips any entry whose name resolves outside localDir, such as .. or a name holding a
			// path separator, keeping every write inside the target folder.
			if (!isWithin(localDir, localFile))
				continue;

			if (file.getType() == FTPFile.TYPE_FILE) {
				client.changeDirectory(remoteDirPath);
				client.download(name, localFile);
			} else if (file.getType() == FTPFile.TYPE_DIRECTORY) {

				// Entries of any other type, such as links, are passed over.
				downloadDirectory(joinPath(remoteDirPath, name), localFile);
			}
		}
	}

	private static boolean isWithin(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		// The trailing separator keeps a sibling such as /data/dir2 from matching the base
		// /data/dir.
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

	private void uploadDirectory(String remoteParent, File localDir,
			TransferTask.ProgressReporter reporter) throws FTPAbortedException,
			FTPDataTransferException, FTPException, FTPIllegalReplyException,
			FTPListParseException, IOException {

		// Creates the folder's name under remoteParent when absent and works inside it;
		// remoteParent must be an absolute server path, since each file step changes back to it.
		client.changeDirectory(remoteParent);
		if (!isRemoteDirectory(localDir.getName())) {
			client.createDirectory(localDir.getName());
		}

		client.changeDirectory(localDir.getName());

		// listFiles gives null for an unreadable folder, which then stays empty on the server.
		File[] files = localDir.listFiles();
		if (files == null)
			return;
		for (File file : files) {
			if (cancelled)
				break;
			if (file.isDirectory()) {

				uploadDirectory(joinPath(remoteParent, localDir.getName()),
						file, reporter);
			} else if (file.isFile()) {

				client.changeDirectory(remoteParent);
				client.changeDirectory(localDir.getName());
				client.upload(file, new TransferProgressListener(file, reporter));
			}

		}

	}

	/**
	 * Adds a slash only when parent lacks one: joinPath("/ReceivedFiles", "a") gives
	 * /ReceivedFiles/a.
	 */
	private String joinPath(String parent, String child) {
		return (parent.endsWith("/") ? parent : parent + "/") + child;
	}

	/**
	 * Lists the server's current directory, so callers change into the parent first; a plain file
	 * with that name does not count.
	 */
	private static boolean isRemoteDirectory(String name)
			throws FTPAbortedException, FTPDataTransferException, FTPException,
			FTPIllegalReplyException, FTPListParseException, IOException {
		FTPFile[] files = client.list();

		for (FTPFile file : files) {
			if (file.getType() == FTPFile.TYPE_DIRECTORY
					&& name.equals(file.getName())) {
				return true;
			}
		}
		return false;
	}

	public void uploadFolder(String path, TransferTask.ProgressReporter reporter)
			throws FTPAbortedException, FTPDataTransferException, FTPException,
			FTPIllegalReplyException, FTPListParseException, IOException {

		File dir = new File(path);

		// Folder uploads root at /ReceivedFiles whatever the local parent folders were.
		client.changeDirectory("/ReceivedFiles");

		if (!isRemoteDirectory(dir.getName())) {
			client.createDirectory(dir.getName());
		}

		client.changeDirectory(dir.getName());
		String remoteParent = joinPath("/ReceivedFiles", dir.getName());

		// Subfolders recurse through uploadDirectory; files are sent after changing back to
		// remoteParent, because recursion moves the current directory.
		for (String child : dir.list()) {
			if (cancelled)
				break;
			File file = new File(dir, child);
			if (file.isDirectory()) {
				uploadDirectory(remoteParent, file, reporter);
			} else {

				client.changeDirectory(remoteParent);
				client.upload(file, new TransferProgressListener(file, reporter));
			}
		}
		cancelled = false;
	}

	public void upload(String path) {
		File src = new File(path);
		if (src.exists()) {
			if (isConnected()) {
				if (src.isDirectory()) {
					new TransferTask(FTPFile.TYPE_DIRECTORY, false)
							.execute(path);
				} else {
					new TransferTask(FTPFile.TYPE_FILE, false).execute(path);
				}
			}
		}
	}

	public void downloadFile(String path, TransferTask.ProgressReporter reporter)
			throws IllegalStateException, IOException, FTPIllegalReplyException,
			FTPException, FTPDataTransferException, FTPAbortedException {
		// Only the last segment of the server path names the local file inside downloadDir.
		File dest = new File(downloadDir, FileUtils.getLastSegment(path));
		client.download(path, dest, new TransferProgressListener(reporter));
	}

	public void uploadFile(String path, TransferTask.ProgressReporter reporter)
			throws FTPException, FTPIllegalReplyException, IOException,
			FTPDataTransferException, FTPAbortedException {
		File src = new File(path);
		// This listener has no file, so started sends no start announcement and only byte counts
		// reach the handler.
		client.changeDirectory("/ReceivedFiles");
		client.upload(src, new TransferProgressListener(reporter));
	}

	// Uploads a single file and renames it on the server afterwards
	public void uploadAndRename(String srcPath, String newName) {
		File src = new File(srcPath);
		if (src.exists()) {
			// Directories are refused, so the later rename always targets one uploaded file.
			if (isConnected() && !src.isDirectory()) {
				new TransferTask(FTPFile.TYPE_FILE, false, newName)
						.execute(srcPath);
			}
		}
	}

	public void disconnect() {
		if (client != null) {
			// A client that never connected is dropped at once; a connected one is disconnected
			// off the calling thread and dropped by that task.
			if (!client.isConnected()) {
				client = null;
			} else {
				new DisconnectTask().execute("");
			}
		}
	}

}
