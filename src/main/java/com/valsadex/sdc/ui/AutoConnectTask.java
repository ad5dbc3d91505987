/*
 * Runs a UDP auto-connect handshake with a peer on port 28002 in the background and reports the
 * outcome on the UI thread. connectInBackground opens a socket with a 3000 ms receive timeout and
 * calls sendAutoConnect, which sends a request carrying the device id, waits for one reply and, on
 * the expected acknowledgement, sends the stored avatar. On any other result a failure packet is
 * sent before the socket closes. showConnectResult then either resets the owner's connection state
 * or schedules message 18 after ten seconds.
 */
package com.valsadex.sdc.ui;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.valsadex.softdatacable.R;
import com.norletor.softdatacable.GlobalConfig;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

class AutoConnectTask extends AsyncTask<String, Integer, Integer> {
	
	final FileManagerFragment owner;
	
	private DatagramSocket socket;
	
	AutoConnectTask(FileManagerFragment owner) {
		this.owner = owner;
	}
	
	/**
	 * Returns 0 only when the reply equals the acknowledgement string; an empty or different
	 * reply, a receive timeout or any thrown exception gives -1. A missing avatar preference still
	 * counts as success, and no second packet is sent.
	 */
	protected int sendAutoConnect(DatagramSocket socket, String ip, String meid) {
		int sendCode = 0;
		String request = "a2anearby-auto-connect:"+meid;
		byte[] data = new byte[1024];
		byte[] reqT = null;
		try {
			reqT = request.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		try {
			DatagramPacket sd = new DatagramPacket(reqT, reqT.length,
					InetAddress.getByName(ip), 28002);
			socket.send(sd);
			DatagramPacket received = new DatagramPacket(data, data.length);
			socket.receive(received);
			String reply = new String(received.getData(), 0, received.getLength());
			if (reply != null && reply.length() > 0) {
				if (reply.equals("ConnAutoReceivedDone")) { //send avatar
					SharedPreferences prefs = owner.getActivity().getSharedPreferences(
						            GlobalConfig.getAppName(), GlobalConfig.getMode());
					String useravatar = prefs.getString("directpush_useravatar", null);
					if (useravatar != null) {
						request = "a2anearby-auto-connect-avatar:"+meid+":"+useravatar;
						reqT = null;
						try {
							reqT = request.getBytes("UTF-8");
							sd = new DatagramPacket(reqT, reqT.length,
									InetAddress.getByName(ip), 28002);
							socket.send(sd);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				} else { //invalid reply
					sendCode = -1;
				}
			} else {
				sendCode = -1;
			}
		} catch (IOException e) {
			sendCode = -1;
		} catch (Exception e2) {
			sendCode = -1;
		}
		return sendCode;
	}
	
	/**
	 * params[0] is the target address and params[1] the id appended to the request prefix.
	 * bind(null) picks an ephemeral local port for the peer to reply to.
	 */
	protected Integer connectInBackground(String... params) {
		int result = -1; //fail as default
		String ip = params[0];
		String meid = params[1];
		try {
			socket = new DatagramSocket(null);
			socket.setSoTimeout(3000);
			socket.bind(null);
			result = sendAutoConnect(socket, ip, meid);
			if (result == 0) {
				socket.close();
				socket = null;
				return Integer.valueOf(result);
			}
		} catch (SocketException e) {
			result = -1;
		} catch (Exception e) {
			result = -1;
		}
		// Reached when the handshake returned -1 or socket setup threw; the failure notice goes to
		// the same address and port, and the finally block closes the socket.
		String request = "a2anearby-auto-connect-failure";
		byte[] reqT = null;
		try {
			reqT = request.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		try {
			DatagramPacket sd = new DatagramPacket(reqT, reqT.length,
					InetAddress.getByName(ip), 28002);
			socket.send(sd);
		} catch (IOException e2) {
			result = -1;
		} catch (Exception e2) {
			result = -1;
		} finally {
			if (socket != null) socket.close();
			socket = null;
		}
		return Integer.valueOf(result);
	}
	
	/**
	 * Any nonzero result shows an error toast, stops all transfers and resets the connection state
	 * to -1.
	 */
	protected void showConnectResult(Integer connectResult) {
		if (connectResult != 0) {
			Toast.makeText(owner.getActivity(), R.string.connectionFtpError, Toast.LENGTH_SHORT).show();
			owner.stopAllTransfers();
			owner.setConnectionState(-1, 0, "");
		} else {
			owner.handler.sendEmptyMessageDelayed(18, 10000);
		}
	}
	
	@Override
	protected Integer doInBackground(String... params) {
		return connectInBackground(params);
	}
	
	@Override
	protected void onPostExecute(Integer v) {
		showConnectResult(v);
	}
}
