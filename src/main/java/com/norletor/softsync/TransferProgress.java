/*
 * Mutable holder for one transfer's label, total bytes and bytes done, both counts starting at
 * zero, plus an int state read through getState, initially 0.
 */
package com.norletor.softsync;

public class TransferProgress {
	private long totalBytes = 0;
	private long bytesDone = 0;
	private String label;
	private int state = 0;
	
	public TransferProgress() {
		
	}

    public long getTotalBytes() {
		return totalBytes;
	}

	public void setTotalBytes(long totalBytes) {
		this.totalBytes = totalBytes;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getState() {
		return state;
	}

	/**
	 * Stored as given, with no check against totalBytes.
	 */
	public void setBytesDone(long bytesDone) {
		this.bytesDone = bytesDone;
	}

	public String getLabel() {
		return label;
	}

	public long getBytesDone() {
		return bytesDone;
	}
}
