/*
 * Sends one join request to a single host over UDP and reports the outcome to the service's
 * clients by code. The request goes to targetAddress on port 28002 through the caller's socket.
 * The thread then blocks for exactly one reply on that socket, so any receive timeout comes from
 * how the caller configured it. Replies map to codes: 40 goes to message clients on "iack", 50 on
 * "deny", 80 on an unknown reply or one from another port, 70 on timeout, and 60 on an empty
 * address or any other failure.
 */
package com.norletor.apdatacable;

import android.os.Build;
import android.text.TextUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

public class HostRequestThread extends Thread {
  private String targetAddress;
  private DatagramSocket socket;
  private String userName;
  private String avatar;
  private A2AnearbyService service;

  public HostRequestThread(DatagramSocket socket, String userName, String targetAddress, String avatar, A2AnearbyService service) {
    this.socket = socket;
    this.userName = userName;
    this.targetAddress = targetAddress;
    this.avatar = avatar;
    this.service = service;
  }

  @Override
  public void run() {
    try {
      if (TextUtils.isEmpty(targetAddress)) {
        service.notifyUiClients(60, targetAddress);
        return;
      }
      String model = Build.MANUFACTURER + " " + Build.MODEL;
      // Colons in the manufacturer or model become dashes, so the model cannot add fields to the
      // colon-separated request; e.g. "Maker X:2" becomes "Maker X-2".
      model = model.replaceAll(":", "-");
      String pkt = "a2anearby-request" + ":" + userName + ":" + avatar + ":" + model;
      // A reply longer than 1024 bytes is cut to the buffer size by DatagramPacket before it is
      // compared.
      byte[] buff = new byte[1024];
      byte[] pktbytes = pkt.getBytes("UTF-8");
      DatagramPacket sendpkt = new DatagramPacket(pktbytes, pktbytes.length, InetAddress.getByName(targetAddress), 28002);
      socket.send(sendpkt);
      DatagramPacket rcvpkt = new DatagramPacket(buff, buff.length);
      socket.receive(rcvpkt);
      String response = new String(rcvpkt.getData(), 0, rcvpkt.getLength());
      // The port test comes first, so even an "iack" arriving from a port other than 28002 is
      // reported as 80.
      if (rcvpkt.getPort() != 28002) {
        service.notifyUiClients(80, rcvpkt.getAddress().getHostAddress());
      } else if (response.equals("iack")) {// other side has accepted request,
        // to join host network
        service.notifyMsgClients(40, rcvpkt.getAddress().getHostAddress());
      } else if (response.equals("deny")) {// other side denies join request
        service.notifyUiClients(50, rcvpkt.getAddress().getHostAddress());
      } else {// error
        service.notifyUiClients(80, rcvpkt.getAddress().getHostAddress());
      }
    } catch (SocketTimeoutException e) {
      service.notifyUiClients(70, targetAddress);
    } catch (IOException e) {
      service.notifyUiClients(60, targetAddress);
    } catch (Exception e) {
      service.notifyUiClients(60, targetAddress);
    }
  }
}
