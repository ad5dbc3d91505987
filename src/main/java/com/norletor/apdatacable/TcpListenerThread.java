/*
 * Accepts TCP connections on a given server socket in a loop and hands each kept socket to a new
 * SessionThread bound to the service. In mode 0 a connection is kept only when the service reports
 * a session ready for the peer's address, and the thread is then attached to that address. In any
 * other mode the first line sent is parsed as a colon-separated connect command, whose fields are
 * registered with the service together with the new session. The loop runs until something outside
 * the per-request catch throws, for example accept after closeListener closes the socket from
 * another thread.
 */
package com.norletor.apdatacable;

import android.util.Log;

import com.norletor.ftpservice.MyLog;
import com.norletor.ftpservice.NormalDataSocketFactory;
import com.norletor.ftpservice.SessionThread;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

public class TcpListenerThread extends Thread {

	ServerSocket serverSocket;
	MyLog logger = new MyLog(this.getClass().getName());
	A2AServerService service;

	private int mode;

	public TcpListenerThread(ServerSocket serverSocket,
			A2AServerService service, int mode) {
		this.serverSocket = serverSocket;
		this.service = service;
		this.mode = mode;
	}

	public void closeListener() {
		try {
			serverSocket.close();
		} catch (Exception e) {
			logger.l(Log.DEBUG, "Exception closing TcpListener listenSocket");
		}
	}

	@Override
	public void run() {

		try {

			logger.l(Log.INFO, "A2ATcpListener mode " + mode);

			for (;;) {

				Socket socket = serverSocket.accept();

				// Mode 0 sessions get 1 as the fifth constructor argument, command sessions get 2.
				if (mode == 0) {

					logger.l(Log.INFO,
							"New connection from "
									+ socket.getInetAddress().getHostAddress());

					if (service.isSessionReady(socket.getInetAddress()
							.getHostAddress())) {

						SessionThread sessionThread = new SessionThread(socket,
								new NormalDataSocketFactory(),
								SessionThread.Source.LOCAL,
								A2AServerService.getDirectPushUsername(), 1,
								service);

						sessionThread.start();
						service.attachSessionThread(socket.getInetAddress()
								.getHostAddress(), sessionThread);
					} else {
						// Connections from addresses without a ready session are dropped.
						socket.close();
					}
				} else {

					BufferedReader reader;
					String cmdrequest;

					reader = new BufferedReader(new InputStreamReader(socket
							.getInputStream()));

					try {
						// A null request, from a peer that closed or a read error, makes split
						// throw below, and the inner catch then closes that socket.
						cmdrequest = reader.readLine();
					} catch (IOException e) {
						// a peer that reset its connection ends only that connection
						cmdrequest = null;
					}

					logger.l(Log.INFO,
							"New cmd connection from "
									+ socket.getInetAddress().getHostAddress()
									+ ", request = " + cmdrequest);

					try {
						String devicename = null;
						String meid = null;
						String model = null;
						String nearbyFlag = null;
						String avatar = null;

						// Request format is command:devicename:meid:model with optional fields.
						// With 5 fields the fifth is either the flag "nearby1" or an avatar; with
						// 6 the fifth is the flag and the sixth the avatar. "connect:Pad:42:3"
						// gives 4 fields and no avatar. A colon inside a value shifts the count.
						String[] separated = cmdrequest.split(":");

						if (separated.length != 4 && separated.length != 5
								&& separated.length != 6) {
							// A wrong field count closes the connection without any reply.
							socket.close();
						} else {

							devicename = separated[1];
							meid = separated[2];
							model = separated[3];

							if (separated.length == 5) {
								if (separated[4].equals("nearby1")) {
									nearbyFlag = "nearby1";
								} else {
									avatar = separated[4];
								}
							}
							if (separated.length == 6) {
								// With six fields the fifth only matters when it is nearby1; any
								// other fifth value is ignored.
								if (separated[4].equals("nearby1")) {
									nearbyFlag = "nearby1";
								}
								avatar = separated[5];
							}

							// Only the connect command starts a session; the flag passed to the
							// service is true only when nearby1 was seen.
							if (separated[0].equals("connect")) {

								SessionThread sessionThread = new SessionThread(
										socket, new NormalDataSocketFactory(),
										SessionThread.Source.LOCAL,
										A2AServerService
												.getDirectPushUsername(), 2,
										service);
								sessionThread.start();
								service.registerSession(devicename, meid,
										model, socket.getInetAddress()
												.getHostAddress(),
										sessionThread,
										(nearbyFlag != null) ? true : false,
										avatar);

							} else {
								socket.close();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						socket.close();
					}
				}
			}

		} catch (Exception e) {
			// Any exception escaping the loop, including one from accept, ends the thread after
			// closing the listening socket.
			logger.l(Log.DEBUG, "Exception in TcpListener");
			closeListener();
		}
	}
}
