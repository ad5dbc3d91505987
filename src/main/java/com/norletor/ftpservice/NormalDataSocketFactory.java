package com.norletor.ftpservice;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * PASV listens on an ephemeral port of the command socket's address; PORT connects out to the
 * address the client named.
 */
public class NormalDataSocketFactory extends DataSocketFactory {

	private static final int TIMEOUT_MS = 30000;

	private MyLog log = new MyLog(getClass().getName());
	private ServerSocket pasvSocket;
	private InetAddress portAddress;
	private int portPort;
	private long traffic;

	public NormalDataSocketFactory() {
	}

	@Override
	public synchronized int onPasv() {
		close();
		portAddress = null;
		try {
			pasvSocket = new ServerSocket();
			pasvSocket.bind(new InetSocketAddress(localIp, 0));
			pasvSocket.setSoTimeout(TIMEOUT_MS);
			return pasvSocket.getLocalPort();
		} catch (IOException e) {
			log.l(Log.WARN, "PASV listen failed: " + e);
			close();
			return 0;
		}
	}

	@Override
	public synchronized boolean onPort(InetAddress dest, int port) {
		close();
		portAddress = dest;
		portPort = port;
		return true;
	}

	@Override
	public Socket onTransfer() {
		ServerSocket listener;
		InetAddress address;
		int port;
		synchronized (this) {
			listener = pasvSocket;
			address = portAddress;
			port = portPort;
		}
		try {
			if (listener != null) {
				Socket socket = listener.accept();
				close();
				return socket;
			}
			if (address != null) {
				Socket socket = new Socket();
				socket.connect(new InetSocketAddress(address, port), TIMEOUT_MS);
				return socket;
			}
		} catch (IOException e) {
			log.l(Log.WARN, "Data connection failed: " + e);
			close();
		}
		return null;
	}

	@Override
	public InetAddress getPasvIp() {
		return localIp;
	}

	@Override
	public void reportTraffic(long bytes) {
		traffic += bytes;
	}

	@Override
	public synchronized void close() {
		if (pasvSocket != null) {
			try {
				pasvSocket.close();
			} catch (IOException e) {
			}
			pasvSocket = null;
		}
	}
}
