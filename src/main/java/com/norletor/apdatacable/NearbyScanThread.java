/*
 * Finds nearby hosts by probing the Wi-Fi subnet over UDP and turning each reply into a
 * "nearby_service_newhost" broadcast. run binds a socket on port 28003 and repeats rounds, each
 * made of sendProbePackets, then listenForHosts, then a one-second pause. sendProbePackets sends
 * "a2anearby" to port 28002, and listenForHosts reads replies until the socket is silent for 3
 * seconds. Odd rounds send one broadcast and even rounds sweep the subnet by unicast. Rounds stop
 * after 61 rounds or once setStopped(true) is seen, and the static running flag tells other code
 * whether a scan is active.
 */
package com.norletor.apdatacable;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.valsadex.util.DeviceUtils;
import org.apache.commons.net.util.SubnetUtils;
import com.norletor.ftpservice.Util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

public class NearbyScanThread extends Thread {
  private String localIp;
  private DatagramSocket socket;

  /**
   * volatile so that a setStopped call from another thread is seen by the probe loops, the listen
   * loop and run's end-of-round check.
   */
  private volatile boolean stopped;
  private Context context;

  /**
   * Static, so it reflects whichever thread last changed it; the constructor clears it, and run
   * sets it only after a Wi-Fi address is found.
   */
  protected static boolean running = false;
  /**
   * Counts host records broadcast during the current run; it is reset to zero before the first
   * round.
   */
  private int hostCount;

  public NearbyScanThread(Context context) {
    this.context = context;
    running = false;
  }

  /**
   * Any exception inside ends this round's probing quietly, and run still goes on to
   * listenForHosts.
   */
  private void sendProbePackets(int time) {
    try {
      // When wlan0's broadcast address is null, an odd round sends nothing at all.
      if (time % 2 == 1) {// send broadcast message
        String bcast = NetworkUtils.getBroadcastAddress("wlan0");
        if (bcast != null) {
          DatagramPacket probePacket = new DatagramPacket("a2anearby".getBytes("UTF-8"), "a2anearby".length(),
              InetAddress.getByName(bcast), 28002);
          socket.send(probePacket);
        }
      } else {
        short prefixLength = NetworkUtils.getPrefixLength("wlan0");
        // Targets every address SubnetUtils lists for localIp with wlan0's prefix length, e.g.
        // x.y.z.10/24; one probe goes to each address except our own.
        String[] hosts = new SubnetUtils(localIp + "/" + prefixLength).getInfo().getAllAddresses();
        for (String host : hosts) {
          if (!host.equals(localIp)) {
            if (stopped) {
              break;
            }
            DatagramPacket probePacket = new DatagramPacket("a2anearby".getBytes("UTF-8"), "a2anearby".length(),
                InetAddress.getByName(host), 28002);
            socket.send(probePacket);
          }
        }
        // When the list holds at least one address the method returns here, so the neighbour walk
        // below runs only for an empty list.
        if (hosts != null && (hosts == null || hosts.length > 0)) {
          return;
        }

        // The walk covers up to 20 addresses on each side of our last octet, or up to 255 on
        // rounds divisible by 6; with last octet 10 and loop 20 it probes .9 down to .1, then .11
        // up to .30.
        int loop = 20;
        if (time % 6 == 0) {
          loop = 255;
        }

        int last = localIp.lastIndexOf('.');
        if (last != -1) {
          String ip = localIp.substring(0, last);
          String nth = localIp.substring(last + 1, localIp.length());
          int in = Integer.parseInt(nth);
          int in2 = in - 1;
          // in2 > 0 keeps the downward walk from reaching .0.
          for (int i = 0; in2 > 0 && i < loop; i++, in2--) {
            if (stopped) {
              break;
            }
            String tosend = ip + "." + in2;
            DatagramPacket probePacket = new DatagramPacket("a2anearby".getBytes("UTF-8"), "a2anearby".length(),
                InetAddress.getByName(tosend), 28002);
            socket.send(probePacket);
          }
          in2 = in + 1;
          // in2 < 255 keeps the upward walk below .255.
          for (int i = 0; in2 < 255 && i < loop; i++) {
            if (stopped) {
              break;
            }
            String tosend = ip + "." + in2;
            DatagramPacket probePacket = new DatagramPacket("a2anearby".getBytes("UTF-8"), "a2anearby".length(),
                InetAddress.getByName(tosend), 28002);
            socket.send(probePacket);
            in2++;
          }
        }
      }
    } catch (IOException e) {
    } catch (Exception e) {
    }
  }

  private void listenForHosts(DatagramSocket socket) {
    byte[] buff = new byte[1024];
    try {
      while (!stopped) {
        DatagramPacket rcvpkt = new DatagramPacket(buff, buff.length);
        // Blocks up to the 3000 ms socket timeout; the timeout leaves through the catch below and
        // ends this round's listen step.
        socket.receive(rcvpkt);
        String response = new String(rcvpkt.getData(), 0, rcvpkt.getLength());
        // A bare probe string carries no host data and is skipped.
        if (response.equals("a2anearby")) {// just send prob packet
          continue;
        } else {
          // The -1 limit keeps trailing empty fields, so a reply ending in blank fields still
          // splits to its full field count.
          String[] hi = response.split(":", -1);
          // A reply whose field count is not a multiple of 3 is ignored as a whole.
          if (hi != null && hi.length % 3 == 0) {
            int i = 0;
            while (i < hi.length) {
              String usr = DeviceUtils.encodeColons(hi[i++], false);
              String ip = hi[i++];
              String ui = DeviceUtils.encodeColons(hi[i++], false);
              // A record carrying our own IP ends parsing of the whole reply, not only that
              // record.
              if (ip.equals(localIp)) {// not the service side
                break;
              }
              DeviceInfo host = null;
              // Record width comes from the total count. A multiple of 9 means 9-field records
              // with whatsup, avatar and IMEI; otherwise a multiple of 6 means 6-field records
              // without IMEI; otherwise records have 3 fields. For example, 18 fields parse as two
              // 9-field records.
              if (hi.length % 9 == 0) {
                String whatsup = DeviceUtils.encodeColons(hi[i++], false);
                DeviceUtils.encodeColons(hi[i++], false);
                String avatar = hi[i++];
                String imei = DeviceUtils.encodeColons(hi[i++], false);
                // the reply ends with two blank fields
                i += 2;
                // Replies carry no SSID or network id, so every host gets an empty SSID, network
                // id -1 and port 28003.
                host = new DeviceInfo("", usr, ip, ui, 28003, -1, avatar);
                host.setImei(imei);
                host.setWhatsup(whatsup);
              } else if (hi.length % 6 == 0) {
                String whatsup = hi[i++];
                i++; // unused field
                String avatar = hi[i++];
                host = new DeviceInfo("", usr, ip, ui, 28003, -1, avatar);
                host.setWhatsup(whatsup);
              } else {
                host = new DeviceInfo("", usr, ip, ui, 28003, -1, null);
              }
              // These Bundle keys are the ones NearbyEventReceiver reads back to rebuild the
              // DeviceInfo.
              Bundle data = new Bundle();
              data.putString("m_ssid", host.getSsid());
              data.putString("m_username", host.getUsername());
              data.putString("m_userintro", host.getIntro());
              data.putString("m_ipAddr", host.getIp());
              data.putString("m_avatar", host.getAvatar());
              data.putString("m_imei", host.getImei());
              data.putString("m_whatsup", host.getWhatsup());
              data.putInt("m_port", host.getPort());
              data.putInt("m_networkId", host.getNetworkId());
              data.putInt("m_status", host.getState());
              Intent intent = new Intent();
              intent.setAction("nearby_service_newhost");
              intent.putExtras(data);
              context.sendBroadcast(intent);
              hostCount++;
            }
          }
        }
      }
    } catch (SocketTimeoutException e) {
    } catch (Exception e) {
    }
  }


  public static boolean isRunning() {
    return running;
  }

  public void setStopped(boolean stopped) {
    this.stopped = stopped;
  }

  @SuppressWarnings("deprecation")
  @Override
  public void run() {
    WifiManager wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
    WifiInfo wifiInfo = wifiManager.getConnectionInfo();

    int ip = wifiInfo.getIpAddress();
    // An address of 0 means Wi-Fi has no address, so run returns without opening a socket or
    // setting running.
    if (ip == 0) {
      return;
    }
    localIp = Util.intToInet(ip).getHostAddress();
    running = true;

    try {
      // The socket is created unbound so that reuse-address can be set before bind. Broadcast is
      // enabled for the odd-round probes, and the 3000 ms timeout is what ends each listen step.
      socket = new DatagramSocket(null);
      socket.setReuseAddress(true);
      socket.setBroadcast(true);
      socket.setSoTimeout(3000);
      socket.bind(new InetSocketAddress(28003));

      hostCount = 0;
      int time = 0;
      boolean scanStopped = false;
      // time is incremented after each probe, so rounds 0 to 60 run and the loop ends once time
      // reaches 61; each round normally lasts at least the 3 s listen timeout plus the 1 s pause.
      while (!scanStopped) {
        sendProbePackets(time++);
        listenForHosts(socket);
        if (time > 60) {
          scanStopped = true;
        }
        // Checked after listening, so a stop request takes effect at the end of the current round,
        // with the socket closed and running cleared before the return.
        if (stopped) {
          if (socket != null) {
            socket.close();
          }
          running = false;
          return;
        }
        Util.sleepIgnoreInterupt(1000);
      }
    } catch (Exception ex) {
    }

    // Reached after the last round or after a setup failure; it closes the socket and clears
    // running.
    try {
      if (socket != null) {
        socket.close();
      }
    } catch (Exception ex) {
    }
    running = false;
  }

}
