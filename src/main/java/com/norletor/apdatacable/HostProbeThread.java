/*
 * Sends one UDP probe to a single target host on port 28002 and reports the outcome to
 * A2AnearbyService as a numeric code. The probe carries the local address, the user name and the
 * device maker and model, separated by colons. The thread then waits for one reply on the same
 * socket and picks the code from the reply's source port and text. An empty target reports code 60
 * without sending anything.
 */
package com.norletor.apdatacable;

import android.os.Build;
import android.text.TextUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

public class HostProbeThread extends Thread{
	
	private DatagramSocket socket;
	private String localIp;
	private String username;
	private String targetIp;
	private A2AnearbyService callback;
	
	public HostProbeThread(DatagramSocket sock, String localIp, String host, String username, A2AnearbyService handler){
		socket = sock;
		this.localIp = localIp;
		targetIp = host;
		this.username = username;
		callback = handler;
	}

	@Override
	public void run(){
		try{
			if(TextUtils.isEmpty(targetIp)){
				callback.notifyUiClients(60, targetIp);
			}else{
				// Colons become dashes because the colon separates the probe's fields.
				String devInfo = (Build.MANUFACTURER + " " + Build.MODEL).replaceAll(":",
						"-");
				String probeDatagram = "a2anearby-request:" + localIp + ":"
						+ username + ":" + devInfo;
				byte[] recvBuf = new byte[1024];
				byte[] sendBuf = probeDatagram.getBytes("UTF-8");
				DatagramPacket sendPkt = new DatagramPacket(sendBuf, sendBuf.length, InetAddress.getByName(targetIp), 28002);
				DatagramPacket recvPkt;
				String responseMsg;

				socket.send(sendPkt);

				recvPkt = new DatagramPacket(recvBuf, recvBuf.length);

				// The first datagram this socket receives counts as the reply, and the codes below
				// carry that datagram's sender address rather than targetIp.
				socket.receive(recvPkt);

				responseMsg = new String(recvPkt.getData(), 0, recvPkt.getLength());

				if(recvPkt.getPort() != 28002){
					//reply did not come from the A2A port
					callback.notifyUiClients(80, recvPkt.getAddress().getHostAddress());
				}else{
					if(responseMsg.equals("iack")){
						callback.notifyMsgClients(40, recvPkt.getAddress().getHostAddress());
					}else if(responseMsg.equals("deny")){
						callback.notifyUiClients(50, recvPkt.getAddress().getHostAddress());
					}else{
						callback.notifyUiClients(80, recvPkt.getAddress().getHostAddress());
					}
				}
			}
		}catch(SocketTimeoutException soe){
			// Only reached if the socket passed in has a receive timeout set.
			callback.notifyUiClients(70, targetIp);
		}catch(IOException ie){
			callback.notifyUiClients(60, targetIp);
		}catch(Exception e){
			callback.notifyUiClients(60, targetIp);
		}
	}
}
