/*
 * Relays ftp4j transfer callbacks to a SyncTask2.ProgressReporter as a running byte count. started
 * resets the count and sets the title and total from the local file. transferred adds each chunk
 * and reports the new sum, and completed reports the final sum. aborted and failed report nothing,
 * so the reporter keeps the last value sent.
 */
package com.norletor.softsync;

import it.sauronsoftware.ftp4j.FTPDataTransferListener;

import java.io.File;

public class FtpTransferListener implements FTPDataTransferListener {

	/**
	 * Reset in started, so a reused listener counts each transfer from zero.
	 */
	private long bytesTransferred = 0;
	private SyncTask2.ProgressReporter listener = null;
	private File file = null;
	
	public FtpTransferListener(File file, SyncTask2.ProgressReporter listener) {
		this.file = file;
		this.listener = listener;
	}

	public void aborted() {
	   // Transfer aborted
	}

	public void completed() {
		// Transfer completed
		if(listener != null) {
			listener.reportProgress(bytesTransferred);
		}
	}

	public void failed() {
	   // Transfer failed
	}

	public void started() {
		// Transfer started
		bytesTransferred = 0;
		if(file != null && listener != null) {
			listener.setTitle(file.getName());
			// The total is the local file's length, so chunks of 1000 and 500 against a 1500-byte
			// file end at full.
			listener.setTotal(file.length());
			listener.reportProgress(bytesTransferred);
		}
	}

	public void transferred(int length) {
		// Yet other length bytes has been transferred since the last time
		bytesTransferred += length;
		if(listener != null) {
			listener.reportProgress(bytesTransferred);
		}
	   
	}

}
