/*
 * Runs a background discovery loop that finds peers on the current Wi-Fi subnet over UDP and
 * passes what it finds to bound clients through Messengers. onStart starts a worker thread that
 * calls run, which binds a receive socket on port 28004 and a probe socket on port 28003. It then
 * repeats broadcastProbe, listenForPeers and a pause until the stopped flag is set. Each peer
 * reply becomes a DeviceInfo sent as message code 20 to the entries in clients through
 * dispatchToClients, the same path notifyClient and notifyPeer use. onDestroy sets stopped, closes
 * both sockets and joins the worker and any SendTask, so the static thread references also tell
 * isRunning whether work is still alive.
 */
package com.norletor.apdatacable;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class A2AnearbyDiscoverService extends Service implements Runnable {
    private String localIp;
    /**
     * Set false by onStart and true by onDestroy; the probe, listen and main loops check it to end
     * early.
     */
    private boolean stopped;
    private DatagramSocket broadcastSocket;
    /**
     * Static, so isRunning and a later onStart can see the worker of an earlier instance;
     * onDestroy clears it only once the thread has ended.
     */
    protected static Thread discoverThread = null;
    /**
     * Client Messengers to notify; any entry whose send fails is dropped by dispatchToClients.
     */
    ArrayList clients = new ArrayList();
    /**
     * Bound to port 28004 in run but not read in this class; it is handed to each SendTask, so
     * startSending does nothing until run has created it.
     */
    protected DatagramSocket receiveSocket = null;
    protected static SendTask sendTask = null;
    private WifiManager wifiManager = null;
    private final Messenger messenger = new Messenger(new DiscoverServiceHandler(this));

    // Odd rounds send a subnet broadcast, even rounds probe neighbouring addresses one by one.
    private void broadcastProbe(int probeTimes) {
        try {
            // run starts the counter at 0, so round 0 probes neighbours with the 255 cap, round 1
            // broadcasts, rounds 2 and 4 probe up to 10 neighbours on each side, round 6 uses the
            // 255 cap again, and so on.
            if (probeTimes % 2 == 1) {
                byte[] data = "a2anearby".getBytes("UTF-8");
                DatagramPacket b_packet = new DatagramPacket(data, "a2anearby".length(), getBroadcastAddress(), 28002);
                this.broadcastSocket.send(b_packet);
            } else {
                // 46 is the char code of '.', so this splits the dotted IPv4 text into its first
                // three octets and the last one.
                int lastDotPos = this.localIp.lastIndexOf(46);
                if (lastDotPos != -1) {
                    String ipPrefix = this.localIp.substring(0, lastDotPos);
                    int localLast = Integer.parseInt(this.localIp.substring(lastDotPos + 1, this.localIp.length()));
                    int probeMax = 10;
                    if (probeTimes % 6 == 0) {
                        probeMax = 255;
                    }
                    int counter = 0;
                    for (int i = localLast - 1; i > 0 && counter < probeMax; i--) {
                        // Checked for each address so onDestroy can cut a full 254-address sweep
                        // short.
                        if (this.stopped) {
                            return;
                        }
                        counter++;
                        String targetIp = ipPrefix + "." + i;
                        byte[] data2 = "a2anearby".getBytes("UTF-8");
                        DatagramPacket p_packet = new DatagramPacket(data2, "a2anearby".length(), InetAddress.getByName(targetIp), 28002);
                        this.broadcastSocket.send(p_packet);
                    }
                    int counter2 = 0;
                    int i2 = localLast + 1;
                    while (i2 < 255 && counter2 < probeMax && !this.stopped) {
                        counter2++;
                        String targetIp2 = ipPrefix + "." + i2;
                        byte[] data3 = "a2anearby".getBytes("UTF-8");
                        DatagramPacket p_packet2 = new DatagramPacket(data3, "a2anearby".length(), InetAddress.getByName(targetIp2), 28002);
                        this.broadcastSocket.send(p_packet2);
                        i2++;
                    }
                }
            }
        } catch (IOException e) {
        } catch (Exception e2) {
        }
    }

    private void dispatchToClients(Message msg) {
        // The index is stepped back after a removal so the element that shifts into slot i is not
        // skipped.
        int i = 0;
        while (i < this.clients.size()) {
            try {
                Messenger client = (Messenger) this.clients.get(i);
                client.send(msg);
            } catch (RemoteException e) {
                this.clients.remove(i);
                i--;
            }
            i++;
        }
    }

    private void listenForPeers(DatagramSocket ds) {
        // Reads replies until the socket timeout fires; with the 2 s timeout set in run, a
        // SocketTimeoutException ends the call and returns control to the probe loop.
        byte[] buf = new byte[1024];
        try {
            while (!this.stopped) {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                ds.receive(packet);
                String message = new String(packet.getData(), 0, packet.getLength());
                // Probe packets, including this device's own broadcast echo, are ignored; replies
                // are colon-separated triples of device name, IP and SSID.
                if (!message.equals("a2anearby")) {
                    String[] ret = message.split(":");
                    if (ret != null && ret.length % 3 == 0) {
                        int i = 0;
                        while (i < ret.length) {
                            int tmpPort = i + 1;
                            String deviceName = ret[i];
                            int i2 = tmpPort + 1;
                            String deviceIp = ret[tmpPort];
                            i = i2 + 1;
                            String ssid = ret[i2];
                            // Entries carrying this device's own IP are skipped, but on extended
                            // replies the index must still step over the three extra fields.
                            if (!deviceIp.equals(this.localIp)) {
                                DeviceInfo hostrecord;
                                if (ret.length % 6 == 0) {
                                    // the extended reply carries three more fields, only the last one is kept
                                    String extra = ret[i + 2];
                                    hostrecord = new DeviceInfo("", deviceName, deviceIp, ssid, 28003, -1, extra);
                                    i += 3;
                                } else {
                                    hostrecord = new DeviceInfo("", deviceName, deviceIp, ssid, 28003, -1, null);
                                }
                                Message msg = new Message();
                                msg.what = 20;
                                msg.obj = hostrecord;
                                dispatchToClients(msg);
                            } else if (ret.length % 6 == 0) {
                                i += 3;
                            }
                        }
                    }
                }
            }
        } catch (SocketTimeoutException e) {
        } catch (Exception e2) {
        }
    }

    public static boolean isRunning() {
        return discoverThread != null;
    }

    // Subnet broadcast address built from the DHCP info of the current Wi-Fi connection.
    private InetAddress getBroadcastAddress() throws UnknownHostException {
        DhcpInfo dhcp = this.wifiManager.getDhcpInfo();
        if (dhcp != null) {
            int broadcast = (dhcp.ipAddress & dhcp.netmask) | (dhcp.netmask ^ (-1));
            byte[] quads = new byte[4];
            for (int k = 0; k < 4; k++) {
                // DhcpInfo stores the first octet in the low byte, so shifting by k*8 fills quads
                // in dotted order.
                quads[k] = (byte) ((broadcast >> (k * 8)) & 255);
            }
            return InetAddress.getByAddress(quads);
        }
        return null;
    }

    /**
     * Puts the remote IP in a Bundle under fromIpAddr and sends it to every client with the
     * caller's message code.
     */
    public void notifyClient(int what, String remoteIpAddress) {
        Message msg = new Message();
        msg.what = what;
        Bundle data = new Bundle();
        data.putString("fromIpAddr", remoteIpAddress);
        msg.obj = data;
        dispatchToClients(msg);
    }

    public void startSending(String remoteIp, String packageName) {
        // A null IP, or a call before run has bound the receive socket, makes this a no-op;
        // otherwise the task is kept in the static field so onDestroy can interrupt it.
        if (remoteIp != null && this.receiveSocket != null) {
            sendTask = new SendTask(this.receiveSocket, this.localIp, remoteIp, packageName, this);
            sendTask.start();
        }
    }

    /**
     * Same payload shape as notifyClient: the given string is stored under the fromIpAddr key.
     */
    public void notifyPeer(int what, String signature) {
        Message msg = new Message();
        msg.what = what;
        Bundle data = new Bundle();
        data.putString("fromIpAddr", signature);
        msg.obj = data;
        dispatchToClients(msg);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.messenger.getBinder();
    }

    @Override
    public void onCreate() {
        // Seeds the shared app context when it is still unset so the WifiManager lookup below has
        // a context.
        if (com.norletor.softdatacable.GlobalState.getAppContext() == null) {
            Context ctx = getApplicationContext();
            if (ctx != null) {
                com.norletor.softdatacable.GlobalState.setAppContext(ctx);
            }
        }
        this.wifiManager = (WifiManager) com.norletor.softdatacable.GlobalState.getAppContext().getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public void onDestroy() {
        // Set before closing the sockets so loops that wake up from the resulting exceptions see
        // that they should stop.
        this.stopped = true;
        try {
            if (this.broadcastSocket != null) {
                // Closing the sockets unblocks any receive in progress on the worker thread.
                this.broadcastSocket.close();
            }
            if (this.receiveSocket != null) {
                this.receiveSocket.close();
            }
        } catch (Exception e) {
        }
        if (sendTask != null) {
            sendTask.interrupt();
            try {
                sendTask.join(1000L);
            } catch (InterruptedException e2) {
            }
            // A thread still alive after the 1 s wait stays referenced; for discoverThread this
            // keeps isRunning true.
            if (!sendTask.isAlive()) {
                sendTask = null;
            }
        }
        if (discoverThread != null) {
            discoverThread.interrupt();
            try {
                discoverThread.join(1000L);
            } catch (InterruptedException e3) {
            }
            if (!discoverThread.isAlive()) {
                discoverThread = null;
            }
        }
    }

    @Override
    public void onStart(Intent intent, int ver) {
        super.onStart(intent, ver);
        this.stopped = false;
        // The new thread waits up to 10 s for a previous discovery thread to end. If it is still
        // alive, it returns without running discovery.
        final Thread previous = discoverThread;
        discoverThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (previous != null) {
                    try {
                        previous.join(10000L);
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (previous.isAlive()) {
                        // Restores the previous thread only if no newer onStart has replaced this
                        // one in the meantime.
                        if (discoverThread == Thread.currentThread()) {
                            discoverThread = previous;
                        }
                        return;
                    }
                }
                A2AnearbyDiscoverService.this.run();
            }
        });
        discoverThread.start();
    }

    @Override
    public void run() {
        if (this.wifiManager != null) {
            WifiInfo wfInfo = this.wifiManager.getConnectionInfo();
            int wifiIp = wfInfo.getIpAddress();
            // A Wi-Fi IP of 0 means no connection, so discovery does not start.
            if (wifiIp == 0) {
                return;
            }
            this.localIp = com.norletor.ftpservice.Util.intToInet(wifiIp).getHostAddress();
            try {
                this.receiveSocket = new DatagramSocket(null);
                this.receiveSocket.setReuseAddress(true);
                // 30 s timeout on the socket used by SendTask; the probe socket below gets 2 s,
                // which bounds each listen round.
                this.receiveSocket.setSoTimeout(30000);
                this.receiveSocket.bind(new InetSocketAddress(28004));
                this.broadcastSocket = new DatagramSocket(null);
                this.broadcastSocket.setReuseAddress(true);
                // Broadcast must be enabled for the subnet-broadcast rounds; replies to the probes
                // arrive on this same port 28003.
                this.broadcastSocket.setBroadcast(true);
                this.broadcastSocket.setSoTimeout(2000);
                this.broadcastSocket.bind(new InetSocketAddress(28003));
                int probCounter = 0;
                while (!this.stopped) {
                    broadcastProbe(probCounter);
                    probCounter++;
                    listenForPeers(this.broadcastSocket);
                    if (this.stopped) {
                        return;
                    }
                    // The first 10 rounds pause 1 s; after that the pause grows by 50 ms per
                    // round, e.g. round 11 waits 1550 ms and round 20 waits 2000 ms.
                    if (probCounter > 10) {
                        com.norletor.ftpservice.Util.sleepIgnoreInterupt(probCounter * 50 + 1000);
                    } else {
                        com.norletor.ftpservice.Util.sleepIgnoreInterupt(1000L);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
