/*
 * Stands in for FTPFile of the ftp4j library (it.sauronsoftware.ftp4j), which no package registry
 * serves. Written from the app's call sites (apdatacable.FtpManager, softsync); the client work is
 * handed on to commons-net.
 */
package it.sauronsoftware.ftp4j;

public class FTPFile {

	public static final int TYPE_FILE = 0;
	public static final int TYPE_DIRECTORY = 1;
	public static final int TYPE_LINK = 2;

	private String name;
	private long size;
	private int type;

	FTPFile(String name, long size, int type) {
		this.name = name;
		this.size = size;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public long getSize() {
		return size;
	}

	public int getType() {
		return type;
	}
}
