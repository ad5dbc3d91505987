/* Stand-in for the Microsoft Live SDK's LiveUploadOperationListener (upload callbacks with progress). */
package com.microsoft.live;

public interface LiveUploadOperationListener {
	void onUploadCompleted(LiveOperation operation);

	void onUploadFailed(LiveOperationException exception, LiveOperation operation);

	void onUploadProgress(int totalBytes, int bytesRemaining, LiveOperation operation);
}
