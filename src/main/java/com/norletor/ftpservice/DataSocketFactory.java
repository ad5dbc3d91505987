package com.norletor.ftpservice;

import java.net.InetAddress;
import java.net.Socket;

/**
 * Makes the data connection of one FTP session, either passive (PASV: the server listens) or
 * active (PORT: the server connects to the client).
 */
public abstract class DataSocketFactory {

	protected InetAddress localIp;

	/**
	 * The address the session's command socket is bound to; PASV listens there.
	 */
	public void setLocalIp(InetAddress localIp) {
		this.localIp = localIp;
	}

	/**
	 * Opens a listening socket and returns its port, or 0 on failure.
	 */
	public abstract int onPasv();

	/**
	 * Remembers the client's address for an active connection.
	 */
	public abstract boolean onPort(InetAddress dest, int port);

	/**
	 * Returns the connected data socket for the next transfer, or null.
	 */
	public abstract Socket onTransfer();

	public abstract InetAddress getPasvIp();

	public abstract void reportTraffic(long bytes);

	/**
	 * Drops any pending listening socket.
	 */
	public abstract void close();
}
