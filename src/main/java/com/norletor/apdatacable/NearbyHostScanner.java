/*
 * Discovers nearby hosts by sending a2anearby probes to port 28002 and collecting replies on a
 * socket bound to port 28003, announcing each host as a nearby_service_newhost broadcast Intent.
 * run repeats rounds of sendProbes then receiveHosts, which blocks until three seconds pass with
 * no datagram, then sleeps one second, for at most 61 rounds. Odd rounds broadcast; even rounds
 * unicast to the subnet host list, or sweep nearby last octets when there is none.
 */
package com.norletor.apdatacable;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.valsadex.util.SdcUtils;
import org.apache.commons.net.util.SubnetUtils;
import com.norletor.ftpservice.Util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

public class NearbyHostScanner extends Thread{

	private Context context;
	private DatagramSocket socket;
	private int hostCount;
	/**
	 * Written by another thread and checked between sends, at each receive and after each round,
	 * so a stop usually takes effect within one three-second receive timeout.
	 */
	private volatile boolean stopRequested;
	/**
	 * Every usable address of the local subnet, or null when the prefix length is unknown, memory
	 * is low, or SubnetUtils fails.
	 */
	private String[] subnetHosts;
	private String localIp;
	/**
	 * Shared by all instances and reset by the constructor; run sets it once a Wi-Fi address is
	 * found and clears it when the scan loop finishes or is stopped.
	 */
	protected static boolean running;

	public NearbyHostScanner(Context ctx){
		context = ctx;
		running = false;
	}

	private void sendProbes(int slept){

		DatagramPacket request;

		int i;
		try{
			// With times starting at 0, rounds 1, 3, 5 and so on broadcast, while rounds 0, 2, 4
			// unicast.
			if((slept%2) == 1){
				// odd rounds: broadcast the scan request

				String brdcst = NetworkUtils.getBroadcastAddress("wlan0");
				
				if(brdcst != null){
					request = new DatagramPacket("a2anearby".getBytes("UTF-8"),
							"a2anearby".length(),
							InetAddress.getByName(brdcst), 28002);
					socket.send(request);
				}
			}else{
				//send request to every host of the subnet host list
				if(subnetHosts != null){
					for(String hostIp : subnetHosts){
						if(hostIp.equals(localIp)){
							continue;
						}else if(stopRequested){
							break;
						}
						request = new DatagramPacket("a2anearby".getBytes("UTF-8"),
								"a2anearby".length(),
								InetAddress.getByName(hostIp), 28002);
						socket.send(request);
					}
				}
				
				// The sweep runs only on even rounds, so endNumber is 255 on rounds 0, 6, 12 and
				// 20 otherwise. With a local last octet of 10 and endNumber 20, the down loop
				// probes 9 through 1 and the up loop 11 through 30; octets 0 and 255 are never
				// probed.
				if(subnetHosts == null || (subnetHosts != null && subnetHosts.length <= 0)){
					// no host list: probe up to 20 hosts below and above the local address,
					// or up to 255 on every sixth round

					int endNumber;
					
					if((slept%6) == 0){
						endNumber = 255;
					}else{
						endNumber = 20;
					}

					int lastDot = localIp.lastIndexOf('.');
					if(lastDot != -1){
						String subnet = localIp.substring(0, lastDot);
						int me = Integer.parseInt(localIp.substring(lastDot+1, localIp.length()));

						String remoteHost;

						me--;
						for(i=0; (me > 0) && (i < endNumber); i++){
							if(stopRequested){
								break;
							}
							remoteHost = subnet + "." + me;
							request = new DatagramPacket("a2anearby".getBytes("UTF-8"),
									"a2anearby".length(),
									InetAddress.getByName(remoteHost), 28002);
							socket.send(request);

							me--;
						}

						// hosts above the local address
						me = Integer.parseInt(localIp.substring(lastDot+1, localIp.length()));
						me++;
						for(i=0; (me < 255) && (i < endNumber); i++){
							if(stopRequested){
								break;
							}
							remoteHost = subnet + "." + me;
							request = new DatagramPacket("a2anearby".getBytes("UTF-8"),
									"a2anearby".length(),
									InetAddress.getByName(remoteHost), 28002);
							socket.send(request);

							me++;
						}
					}
				}
			}
		}catch(IOException ie){
			;
		}catch(Exception e){

		}
	}

	private void receiveHosts(DatagramSocket sock){
		byte [] recvBuf = new byte[1024];
		String rec;
		DatagramPacket r = new DatagramPacket(recvBuf, recvBuf.length);
		String[] tuples;
		String name;
		String remoteIp;
		String devModel;
		String avatar;
		String remark;
		String token;
		String id;
		Bundle bundle;
		Intent intent;
		DeviceInfo newHost;

		int i, nextStart;

		try{
			while(!stopRequested){
				// receive shrinks the packet length to the last datagram's size, so it is reset
				// before each call.
				r.setLength(recvBuf.length);
				sock.receive(r);

				rec = new String(r.getData(), 0, r.getLength());

				if(!rec.equals("a2anearby")){
					// The -1 limit keeps trailing empty fields, so the two blank fields closing a
					// nine-field record still count toward the length checks.
					tuples = rec.split(":", -1);

					if((tuples != null) && (tuples.length%3 == 0)){
						// The layout comes from the total field count, tested for 9 first: a
						// 9-field reply is one record of name, address, model, token, id, avatar,
						// remark and two blanks; a 12-field reply is two records of name, address,
						// model, id, remark, avatar; a 3-field reply is one name, address and
						// model.
						for(i=0; i<tuples.length; ){
							name = SdcUtils.encodeColons(tuples[i++], false);
							remoteIp = tuples[i++];
							devModel = SdcUtils.encodeColons(tuples[i++], false);

							// A record carrying the local address ends parsing of this datagram,
							// dropping any records after it.
							if(remoteIp.equals(localIp)){
								break;
							}else{
								//create a remote host object and announce it
								if(tuples.length%9 == 0){
									//with connect token
									token = SdcUtils.encodeColons(tuples[i++], false);
									id = SdcUtils.encodeColons(tuples[i++], false);
									avatar = tuples[i++];
									remark = SdcUtils.encodeColons(tuples[i++], false);
									// the reply ends with two blank fields
									i += 2;

									newHost = new DeviceInfo("", name, remoteIp, devModel, 28003, -1, avatar);
									newHost.setImei(remark);
									newHost.setWhatsup(token);
								}else if(tuples.length%6 == 0){
									//without connect token
									id = tuples[i++];
									remark = tuples[i++];
									avatar = tuples[i++];
									newHost = new DeviceInfo("", name, remoteIp, devModel, 28003, -1, avatar);
									newHost.setImei(remark);
								}else{
									//name, address and model only
									newHost = new DeviceInfo("", name, remoteIp, devModel, 28003, -1, null);
								}

								bundle = new Bundle();
								bundle.putString("m_ssid", newHost.getSsid());
								bundle.putString("m_username", newHost.getUsername());
								bundle.putString("m_userintro", newHost.getIntro());
								bundle.putString("m_ipAddr", newHost.getIp());
								bundle.putString("m_avatar", newHost.getAvatar());
								bundle.putString("m_imei", newHost.getImei());
								bundle.putString("m_whatsup", newHost.getWhatsup());
								bundle.putInt("m_port", newHost.getPort());
								bundle.putInt("m_networkId", newHost.getNetworkId());
								bundle.putInt("m_status", newHost.getState());

								intent = new Intent();
								intent.setAction("nearby_service_newhost");
								intent.putExtras(bundle);
								context.sendBroadcast(intent);

								hostCount++;
							}
						}
					}
				}
			}
		}catch(SocketTimeoutException te){
			//nothing to do
		}catch(Exception e){

		}
	}

	public static boolean isRunning(){
		return running;
	}

	public void setStopRequested(boolean stop){
		stopRequested = stop;
	}

	@Override
	public void run() {
		WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
		int ipAddress = wifiInfo.getIpAddress();

		if(ipAddress == 0){
			//no address on wifi
			return;
		}

		localIp = Util.intToInet(ipAddress).getHostAddress();
		running = true;
		
		short prefixLength = NetworkUtils.getPrefixLength("wlan0");
		if(prefixLength >= 0 && prefixLength <= 32){
			try{
				ActivityManager.MemoryInfo meminfo = new ActivityManager.MemoryInfo();
				ActivityManager actMgr = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
				actMgr.getMemoryInfo(meminfo);

				// The list is skipped under low memory; a /24 prefix already yields 254 addresses
				// and wider prefixes grow it quickly.
				if(!meminfo.lowMemory){
					SubnetUtils sublist = new SubnetUtils(localIp + "/" + prefixLength);
					subnetHosts = sublist.getInfo().getAllAddresses();
				}
			}catch(Exception ze){

			}
		}

		int times = 0;

		//UDP socket for sending probes and receiving host replies
		try{

			// Created unbound so SO_REUSEADDR can be set before binding to port 28003.
			socket = new DatagramSocket(null);
			socket.setReuseAddress(true);
			socket.setBroadcast(true);
			socket.setSoTimeout(3000);

			socket.bind(new InetSocketAddress(28003));

			hostCount = 0;

			while(true){
				sendProbes(times);
				receiveHosts(socket);
				times++;

				if(stopRequested){
					if(socket != null){
						socket.close();
					}
					running = false;
					return;
				}
				
				Util.sleepIgnoreInterupt(1000);

				// times is checked after its increment, so rounds 0 through 60 run before the loop
				// ends.
				if(times > 60){
					break;
				}
			}
		}catch(Exception se){
			;
		}

		if(socket != null){
			try{
				socket.close();
			}catch(Exception e){

			}
		}
		NearbyHostScanner.running = false;
	}
}
