/*
 * Turns ftp4j transfer callbacks into ProgressReporter calls, summing bytes per transfer and
 * reporting the running total, then the final total on completion. Only when built with a local
 * file does started record that file's name and length and send the -1 start signal.
 */
package com.norletor.apdatacable;

import com.norletor.apdatacable.FtpManager.TransferTask.ProgressReporter;

import it.sauronsoftware.ftp4j.FTPDataTransferListener;

import java.io.File;

public class TransferProgressListener implements FTPDataTransferListener {

	private ProgressReporter reporter;
	private long transferredBytes = 0;
	private File localFile = null;

	public TransferProgressListener(ProgressReporter reporter) {
		this.reporter = reporter;
	}

	public TransferProgressListener(File localFile, ProgressReporter reporter) {
		this.localFile = localFile;
		this.reporter = reporter;
	}

	public void aborted() {
	}

	public void completed() {
		if (reporter != null) {
			reporter.reportProgress(transferredBytes);
		}
	}

	public void failed() {
	}

	public void started() {
		this.transferredBytes = 0;
		if (localFile != null && reporter != null) {
			reporter.setFileName(localFile.getName());
			reporter.setFileSize(localFile.length());
			reporter.reportProgress(-1);
		}
	}

	/**
	 * bytes is the size of one chunk; the value reported is the sum since started, e.g. chunks of
	 * 8192 and 1000 report 8192 then 9192.
	 */
	public void transferred(int bytes) {
		this.transferredBytes += bytes;
		if (reporter != null) {
			reporter.reportProgress(transferredBytes);
		}
	}
}
