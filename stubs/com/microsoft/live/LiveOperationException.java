/* Stand-in for the Microsoft Live SDK's LiveOperationException: handed to onError/onUploadFailed when the local drive folder fails (I/O). */
package com.microsoft.live;

public class LiveOperationException extends Exception {
	private static final long serialVersionUID = 1L;

	LiveOperationException(String message, Throwable cause) {
		super(message, cause);
	}
}
