/*
 * Answers discovery probes over UDP: each datagram whose text is exactly a2aprobe gets a reply,
 * sent to its sender's address and port, describing this device, and anything else is logged. The
 * identity fields are read from A2AServerService once, at construction.
 */
package com.norletor.apdatacable;

import android.util.Log;

import com.norletor.ftpservice.MyLog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

// UdpListener thread
public class UdpListenerThread extends Thread {

	DatagramSocket socket;
	String deviceName = null;
	String deviceModel = null;
	private String extraInfo = null;
	private String avatar = null;
	private String status = null;
	String ssid = null;
	MyLog logger = new MyLog(this.getClass().getName());
	A2AServerService service;

	public UdpListenerThread(DatagramSocket s, A2AServerService service) {
		socket = s;
		this.service = service;
		deviceName = A2AServerService.getDirectPushUsername();
		deviceModel = A2AServerService.getDeviceName();
		avatar = A2AServerService.getDirectPushAvatar();
		status = "TODO";
		ssid = A2AServerService.getSsid();
	}

	public void closeListener() {
		try {
			socket.close();
		} catch (Exception e) {
			logger.l(Log.DEBUG, "Exception closing TcpListener listenSocket");
		}
	}

	@Override
	public void run() {
		try {
			// Closing here makes the first receive throw, so the thread ends through the catch
			// without answering any probe.
			if (deviceName == null || A2AServerService.getHostIp() == null
					|| ssid == null || deviceModel == null) {
				closeListener();
			}

			// create a byte array
			byte[] buffer = new byte[1024];
			while (true) {
				DatagramPacket incPkt = new DatagramPacket(buffer,
						buffer.length);
				socket.receive(incPkt);
				InetAddress address = incPkt.getAddress();
				int port = incPkt.getPort();
				String msg = new String(incPkt.getData(), 0,
						incPkt.getLength());

				if (msg.equals("a2aprobe")) {

					// The reply joins name, host IP, model, status, extraInfo and avatar with
					// colons and is sent as UTF-8.
					byte[] outData = (deviceName + ":"
							+ A2AServerService.getHostIp() + ":"
							+ deviceModel + ":" + status + ":" + extraInfo
							+ ":" + avatar).getBytes("UTF-8");
					DatagramPacket outPkt = new DatagramPacket(outData,
							outData.length, address, port);
					socket.send(outPkt);

				} else {
					logger.l(Log.ERROR, "Invalid packet received from: "
							+ address.getHostAddress());
				}
			}
		} catch (Exception e) {
			logger.l(Log.DEBUG, "Exception in UdpListener");
			closeListener();
		}
	}

}
