/*
 * Stands in for FTPDataTransferListener of the ftp4j library (it.sauronsoftware.ftp4j), which no package registry
 * serves. Written from the app's call sites (apdatacable.FtpManager, softsync); the client work is
 * handed on to commons-net.
 */
package it.sauronsoftware.ftp4j;

public interface FTPDataTransferListener {

	void started();

	/** length = bytes moved since the last call. */
	void transferred(int length);

	void completed();

	void aborted();

	void failed();
}
