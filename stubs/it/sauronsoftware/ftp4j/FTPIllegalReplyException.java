/*
 * Stands in for FTPIllegalReplyException of the ftp4j library (it.sauronsoftware.ftp4j), which no package registry
 * serves. Written from the app's call sites (apdatacable.FtpManager, softsync); the client work is
 * handed on to commons-net.
 */
package it.sauronsoftware.ftp4j;

public class FTPIllegalReplyException extends Exception {

	public FTPIllegalReplyException(String message, Throwable cause) {
		super(message, cause);
	}
}
