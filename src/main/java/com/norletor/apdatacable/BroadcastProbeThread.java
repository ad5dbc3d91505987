/*
 * Discovers peers on the local Wi-Fi subnet over UDP. After a one-second pause, run binds port
 * 18001 with broadcast on and a three-second read timeout. It broadcasts the probe text to the
 * subnet broadcast address, retrying every 1.5 s while sending throws SocketException. Then
 * listenLoop turns each reply into DeviceInfo objects for the listener and returns at the first
 * receive timeout or other error, after which run closes the socket.
 */
package com.norletor.apdatacable;

import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.norletor.ftpservice.Util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class BroadcastProbeThread extends Thread
{
	private WifiManager wifiManager;
	private String ownName;
	private DeviceSelectListener listener;
	private int mode;
	public BroadcastProbeThread(WifiManager manager,DeviceSelectListener listener,String name,int mode)
	{
		this.listener = listener;
		this.wifiManager = manager;
		this.ownName = name;
		this.mode = mode;
	}
	private InetAddress broadcastAddress() throws UnknownHostException {
	    DhcpInfo dhcp = this.wifiManager.getDhcpInfo();
	    int broadcast;
	    byte[] quads;
	    if( dhcp == null)
	      return null;
	    else
	      broadcast = dhcp.ipAddress & dhcp.netmask | (0xFFFFFFFF ^ dhcp.netmask);
	    quads = new byte[4];
	    int i = 0;
	    for (;;) {
	      if (i >= 4)
	        break;
	      // The lowest int byte goes into quads[0], the order in which DhcpInfo packs the first
	      // octet; masking with 0xFF drops the sign bits of the arithmetic shift.
	      quads[i] = (byte) (0xFF & broadcast >> i * 8);
	      i++;
	      continue;
	    }
	    return InetAddress.getByAddress(quads);
	}
	private void listenLoop(DatagramSocket ds) {
	    byte[] buf = new byte[1024];
	    DatagramPacket recvPkt = null;
	    for (;;) {
	      try {
	        recvPkt = new DatagramPacket(buf, buf.length);
	        ds.receive(recvPkt);
	        String contents = new String(recvPkt.getData(), 0,
	            recvPkt.getLength());
	        // The socket is bound to the same port the probe is sent to, so its own broadcast
	        // comes back and is skipped here.
	        if (contents.equals("a2aprobe"))
	          continue;
	        String[] tokens = contents.split(":");
	        if (tokens == null || tokens.length % 3 != 0)
	          continue;
	        
	        // each device takes three tokens, or six when model, status and avatar are included
	        for (int i = 0;i < tokens.length;) {
	          String username = tokens[i++];
	          String host = tokens[i++];
	          String deviceId = tokens[i++];
	          DeviceInfo device = null;
	          if (tokens.length % 6 == 0) {
	            String model = tokens[i++];
	            String whatsUp = tokens[i++];
	            String avatar = tokens[i++];
	            device = new DeviceInfo(ownName, username, host, deviceId,
	                18988, mode, avatar);
	          } else {
	            device = new DeviceInfo(ownName, username, host, deviceId,
	                18988, mode, null);
	          }
	          listener.onDeviceSelected(device);
	        }
	      } catch (SocketTimeoutException e) {
	        return;
	      } catch (Exception e) {
	        e.printStackTrace();
	        return;
	      }
	    }
	}
	private void sendProbe(DatagramSocket socket) throws SocketException {
	    try
	    {
	      byte[] probe = "a2aprobe".getBytes();
	      socket.send(new DatagramPacket(probe, probe.length, broadcastAddress(), 18001));
	    }
	    catch (SocketException localSocketException)
	    {
	      // Rethrown so that run waits and retries. SocketException is an IOException, so it must
	      // be caught first. Any other failure returns normally, which run counts as sent.
	      throw localSocketException;
	    }
	    catch (IOException localIOException)
	    {
	    	localIOException.printStackTrace();
	    }
	    catch (Exception localException)
	    {
	    }
	}
	public void run(){
		DatagramSocket socket = null;
		try
	    {
	      Util.sleepIgnoreInterupt(1000L);
	      socket = new DatagramSocket(18001);
	      socket.setBroadcast(true);
	      socket.setSoTimeout(3000);
	      boolean probeSent = false;
	      while(true)
	      {
	    	  if (probeSent != false)
	      {
	        listenLoop(socket);
	        socket.close();
	        return;
	      }
	      try
	      {
	        sendProbe(socket);
	        probeSent = true;
	      }
	      catch (SocketException localSocketException)
	      {
	    	  localSocketException.printStackTrace();
	    	  Util.sleepIgnoreInterupt(1500L);
	        }
	      }
	      }
	    catch (IOException localIOException)
	    {
	    	localIOException.printStackTrace();
	    	if (socket != null)
	    		socket.close();
	    }
	    catch (Exception localException)
	    {
	    }
		
	}
}
