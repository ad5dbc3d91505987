/*
 * Stands in for FTPClient of the ftp4j library (it.sauronsoftware.ftp4j), which no package registry
 * serves. A working replacement with only the members the app calls (apdatacable.FtpManager,
 * softsync AutoSyncNew, FtpConnectTask, SyncTask2, SyncWorker), each throwing what its call sites
 * catch; the FTP work is handed on to commons-net's FTPClient (passive, binary).
 */
package it.sauronsoftware.ftp4j;

import org.apache.commons.net.MalformedServerReplyException;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPListParseEngine;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class FTPClient {

	private static final int BUFFER_SIZE = 65536;

	private final org.apache.commons.net.ftp.FTPClient ftp = new org.apache.commons.net.ftp.FTPClient();
	private boolean authenticated = false;
	private long autoNoopTimeout = 0;
	private volatile long lastActivity = System.currentTimeMillis();
	private Thread noopThread;

	// The transfer in progress, closed by abortCurrentDataTransfer from another thread.
	private volatile java.io.Closeable currentStream;
	private volatile boolean aborted = false;

	public FTPClient() {
		ftp.setConnectTimeout(10000);
	}

	/** Charset of names on the control connection; set before connect. */
	public void setCharset(String charset) {
		ftp.setControlEncoding(charset);
	}

	/** Sends NOOP after this many idle milliseconds (0 turns it off). */
	public synchronized void setAutoNoopTimeout(long millis) {
		autoNoopTimeout = millis;
		startNoop();
	}

	public boolean isConnected() {
		return ftp.isConnected();
	}

	public boolean isAuthenticated() {
		return ftp.isConnected() && authenticated;
	}

	/** Returns the server's welcome lines. */
	public synchronized String[] connect(String host, int port) throws IllegalStateException, IOException,
			FTPIllegalReplyException, FTPException {
		if (ftp.isConnected()) {
			throw new IllegalStateException("Client already connected to a server");
		}
		authenticated = false;
		try {
			ftp.connect(host, port);
		} catch (MalformedServerReplyException e) {
			closeQuietly();
			throw new FTPIllegalReplyException(e.getMessage(), e);
		}
		int code = ftp.getReplyCode();
		String[] lines = ftp.getReplyStrings();
		if (!FTPReply.isPositiveCompletion(code)) {
			String reply = ftp.getReplyString();
			closeQuietly();
			throw new FTPException(code, reply);
		}
		touch();
		return lines;
	}

	/** A refused login leaves the client connected. */
	public synchronized void login(String user, String password) throws IllegalStateException, IOException,
			FTPIllegalReplyException, FTPException {
		checkConnected();
		authenticated = false;
		try {
			if (!ftp.login(user, password)) {
				throw replyError();
			}
			authenticated = true;
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			ftp.enterLocalPassiveMode();
		} catch (MalformedServerReplyException e) {
			throw new FTPIllegalReplyException(e.getMessage(), e);
		}
		touch();
		startNoop();
	}

	public synchronized String currentDirectory() throws IllegalStateException, IOException,
			FTPIllegalReplyException, FTPException {
		checkConnected();
		try {
			String dir = ftp.printWorkingDirectory();
			touch();
			if (dir == null) {
				throw replyError();
			}
			return dir;
		} catch (MalformedServerReplyException e) {
			throw new FTPIllegalReplyException(e.getMessage(), e);
		}
	}

	public synchronized void changeDirectory(String path) throws IllegalStateException, IOException,
			FTPIllegalReplyException, FTPException {
		checkConnected();
		try {
			boolean ok = ftp.changeWorkingDirectory(path);
			touch();
			if (!ok) {
				throw replyError();
			}
		} catch (MalformedServerReplyException e) {
			throw new FTPIllegalReplyException(e.getMessage(), e);
		}
	}

	public synchronized void createDirectory(String name) throws IllegalStateException, IOException,
			FTPIllegalReplyException, FTPException {
		checkConnected();
		try {
			boolean ok = ftp.makeDirectory(name);
			touch();
			if (!ok) {
				throw replyError();
			}
		} catch (MalformedServerReplyException e) {
			throw new FTPIllegalReplyException(e.getMessage(), e);
		}
	}

	public synchronized void rename(String oldName, String newName) throws IllegalStateException, IOException,
			FTPIllegalReplyException, FTPException {
		checkConnected();
		try {
			boolean ok = ftp.rename(oldName, newName);
			touch();
			if (!ok) {
				throw replyError();
			}
		} catch (MalformedServerReplyException e) {
			throw new FTPIllegalReplyException(e.getMessage(), e);
		}
	}

	/** The entries of the current directory, without "." and "..". */
	public synchronized FTPFile[] list() throws IllegalStateException, IOException, FTPIllegalReplyException,
			FTPException, FTPDataTransferException, FTPAbortedException, FTPListParseException {
		checkConnected();
		org.apache.commons.net.ftp.FTPFile[] entries;
		try {
			FTPListParseEngine engine = ftp.initiateListParsing();
			entries = engine.getFiles(new org.apache.commons.net.ftp.FTPFileFilter() {
				@Override
				public boolean accept(org.apache.commons.net.ftp.FTPFile file) {
					return true;
				}
			});
		} catch (MalformedServerReplyException e) {
			throw new FTPIllegalReplyException(e.getMessage(), e);
		} catch (org.apache.commons.net.ftp.parser.ParserInitializationException e) {
			throw new FTPListParseException();
		}
		touch();
		if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
			throw replyError();
		}
		List<FTPFile> files = new ArrayList<FTPFile>();
		int unparsed = 0;
		for (org.apache.commons.net.ftp.FTPFile e : entries) {
			if (e == null || e.getName() == null) {
				unparsed++;
				continue;
			}
			if (e.getName().equals(".") || e.getName().equals("..")) {
				continue;
			}
			int type = e.isDirectory() ? FTPFile.TYPE_DIRECTORY
					: e.isSymbolicLink() ? FTPFile.TYPE_LINK : FTPFile.TYPE_FILE;
			files.add(new FTPFile(e.getName(), e.getSize(), type));
		}
		if (unparsed > 0 && files.isEmpty()) {
			throw new FTPListParseException();
		}
		return files.toArray(new FTPFile[files.size()]);
	}

	/** Stores the file under its own name in the current directory. */
	public synchronized void upload(File file, FTPDataTransferListener listener) throws IllegalStateException,
			IOException, FTPIllegalReplyException, FTPException, FTPDataTransferException, FTPAbortedException {
		checkAuthenticated();
		InputStream in = new FileInputStream(file);
		try {
			OutputStream out;
			try {
				out = ftp.storeFileStream(file.getName());
			} catch (MalformedServerReplyException e) {
				throw new FTPIllegalReplyException(e.getMessage(), e);
			}
			if (out == null) {
				throw replyError();
			}
			transfer(in, out, out, listener);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	public void download(String remoteFile, File localFile) throws IllegalStateException, IOException,
			FTPIllegalReplyException, FTPException, FTPDataTransferException, FTPAbortedException {
		download(remoteFile, localFile, null);
	}

	public synchronized void download(String remoteFile, File localFile, FTPDataTransferListener listener)
			throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException,
			FTPDataTransferException, FTPAbortedException {
		checkAuthenticated();
		OutputStream out = new FileOutputStream(localFile);
		try {
			InputStream in;
			try {
				in = ftp.retrieveFileStream(remoteFile);
			} catch (MalformedServerReplyException e) {
				throw new FTPIllegalReplyException(e.getMessage(), e);
			}
			if (in == null) {
				throw replyError();
			}
			transfer(in, out, in, listener);
		} finally {
			try {
				out.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Ends the transfer in progress by closing its data connection; the transferring thread then
	 * reads the server's reply and throws FTPAbortedException. sendAbor is accepted for the
	 * callers' sake: no ABOR is sent, so the control connection keeps one reader.
	 */
	public void abortCurrentDataTransfer(boolean sendAbor) throws IOException, FTPIllegalReplyException {
		java.io.Closeable stream = currentStream;
		if (stream != null) {
			aborted = true;
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
	}

	/** sendQuit true says goodbye with QUIT first. */
	public synchronized void disconnect(boolean sendQuit) throws IllegalStateException, IOException,
			FTPIllegalReplyException, FTPException {
		checkConnected();
		try {
			if (sendQuit) {
				ftp.logout();
			}
		} catch (MalformedServerReplyException e) {
			throw new FTPIllegalReplyException(e.getMessage(), e);
		} finally {
			closeQuietly();
		}
	}

	/** Copies one data stream; dataSide is the data connection's stream. */
	private void transfer(InputStream in, OutputStream out, java.io.Closeable dataSide,
			FTPDataTransferListener listener) throws IOException, FTPException, FTPDataTransferException,
			FTPAbortedException {
		aborted = false;
		currentStream = dataSide;
		if (listener != null) {
			listener.started();
		}
		IOException failure = null;
		try {
			byte[] buf = new byte[BUFFER_SIZE];
			int n;
			while (!aborted && (n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
				touch();
				if (listener != null) {
					listener.transferred(n);
				}
			}
			out.flush();
		} catch (IOException e) {
			failure = e;
		} finally {
			currentStream = null;
			try {
				dataSide.close();
			} catch (IOException e) {
			}
		}
		boolean ok;
		try {
			ok = ftp.completePendingCommand();
		} catch (IOException e) {
			if (listener != null) {
				listener.failed();
			}
			throw e;
		}
		touch();
		if (aborted) {
			aborted = false;
			if (listener != null) {
				listener.aborted();
			}
			throw new FTPAbortedException();
		}
		if (failure != null) {
			if (listener != null) {
				listener.failed();
			}
			throw new FTPDataTransferException("Data transfer failed: " + failure.getMessage(), failure);
		}
		if (!ok) {
			if (listener != null) {
				listener.failed();
			}
			throw replyError();
		}
		if (listener != null) {
			listener.completed();
		}
	}

	private FTPException replyError() {
		return new FTPException(ftp.getReplyCode(), ftp.getReplyString());
	}

	private void checkConnected() {
		if (!ftp.isConnected()) {
			throw new IllegalStateException("Client not connected");
		}
	}

	private void checkAuthenticated() {
		checkConnected();
		if (!authenticated) {
			throw new IllegalStateException("Client not authenticated");
		}
	}

	private void touch() {
		lastActivity = System.currentTimeMillis();
	}

	private void closeQuietly() {
		authenticated = false;
		try {
			ftp.disconnect();
		} catch (IOException e) {
		}
	}

	private void startNoop() {
		if (autoNoopTimeout <= 0 || !isAuthenticated() || (noopThread != null && noopThread.isAlive())) {
			return;
		}
		noopThread = new Thread("ftp4j-noop") {
			@Override
			public void run() {
				while (true) {
					try {
						Thread.sleep(Math.min(autoNoopTimeout, 1000));
					} catch (InterruptedException e) {
						return;
					}
					synchronized (FTPClient.this) {
						if (!isAuthenticated() || autoNoopTimeout <= 0 || noopThread != this) {
							return;
						}
						if (System.currentTimeMillis() - lastActivity >= autoNoopTimeout) {
							try {
								ftp.sendNoOp();
							} catch (IOException e) {
								return;
							}
							touch();
						}
					}
				}
			}
		};
		noopThread.setDaemon(true);
		noopThread.start();
	}
}
