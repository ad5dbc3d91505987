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

public class ProbeThread extends Thread {
	
	// Used to send message to UI.
    private ProbeListener       listener;
    
    private boolean             discovered = false;
    
    private WifiManager         wifiManager;
    
    private int         		networkId;
    
    private String              ssid;
    
    private volatile boolean    stopped = false;
    
    private volatile DatagramSocket client;
    
    
    /**
     * Probe the local subnet for nearby hosts.
     */
    public ProbeThread( WifiManager wm, ProbeListener listener, String ssid, int netid ) {
        this.listener = listener;
        this.wifiManager = wm;
        this.ssid = ssid;
        this.networkId = netid;
    }
    
    
    /**
     * Receives probe replies until a valid one arrives, reporting each host
     * it lists to the listener. Returns on timeout or error.
     */
    private void receiveReplies( DatagramSocket client ){
        byte[] buf = new byte[ 1024 ];
        try {
        	DatagramPacket dp = new DatagramPacket( buf, buf.length );
        	while ( true ){
        		dp.setLength( buf.length );
        		client.receive( dp );
        		String received = new String( dp.getData(), 0, dp.getLength() );
        		if ( !received.equals( "a2aprobe" ) ){
        			String[] tmp = received.split( ":" );
        			if ( tmp != null ){
        				if ( tmp.length % 3 == 0 ){
        					discovered = true;
        					int index = 0;
        					while ( index < tmp.length ){
        						DeviceInfo info = null;
        						final String m_username = tmp[ index++ ]; // user
        						final String m_ipAddress = tmp[ index++ ]; // ip
            					final String m_userIntro = tmp[ index++ ]; // intro
        						if ( tmp.length % 6 == 0 ){
            						final String m_tag = tmp[ index++ ];
            						final String m_iso = tmp[ index++ ];
            						final String m_avatar = tmp[ index++ ]; // avatar for this user.
            						info = new DeviceInfo( ssid, m_username, m_ipAddress, m_userIntro,
            								18988, networkId, m_avatar );
        						} else {
        							info = new DeviceInfo( ssid, m_username, m_ipAddress, m_userIntro,
        									18988, networkId, null );
        						}									
        						if ( listener != null )
        							listener.onHostFound( info );
        					}
        					
        					break;
        				}
        			}
        		}
        	}
        } catch (SocketTimeoutException timeout){
        } catch (Exception e) {
        } 
    }
    
    /**
     * Get broadcast ip address of the subnet connected by the wireless adapter.
     * @return
     */
    private InetAddress getBroadcastAddress() throws UnknownHostException {
    	InetAddress retval;
        DhcpInfo dhcp = wifiManager.getDhcpInfo();
        if ( dhcp == null )
            retval = null;
        else { 
        	int broadcast = ( dhcp.ipAddress & dhcp.netmask ) | ~dhcp.netmask;
        	byte[] quads = new byte[4];
        	for (int k = 0; k < 4; k++) {
        		quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        	}
        	retval = InetAddress.getByAddress(quads);
        }
        return retval;
    }

    
    /**
     * Send probe to the broadcasted subnet.
     */
    private void sendProbe( DatagramSocket server ) throws SocketException {
        try {
            server.send( new DatagramPacket( "a2aprobe".getBytes(), "a2aprobe".length(), getBroadcastAddress(), 18001));
        } catch ( SocketException se ){
        	throw se;
        } catch (IOException e) {
        } catch (Exception e) {
        }
    }
    
    
    /**
     * Ends the probe: the loop stops and its socket closes, so that port 18001 is free again.
     */
    public void stopProbe() {
        stopped = true;
        DatagramSocket socket = client;
        if ( socket != null )
            socket.close();
    }
    
    
    /**
     * Returns the SSID this probe was created with.
     * @return
     */
    public String getSsid(){
    	return ssid;
    }
    
    
    @Override
    public void run() {
        try {
            // Wait for the wifi service fully up.
            Util.sleepIgnoreInterupt( 1000L );
            client = new DatagramSocket( 18001 );
            client.setBroadcast( true );
            client.setSoTimeout( 3000 );
            while ( !this.discovered && !stopped ) {
                try {
                	sendProbe( client );
                } catch (SocketException e) {
                	e.printStackTrace();
                    Util.sleepIgnoreInterupt( 1500L );
                }
                receiveReplies( client );
            }
            client.close();
        } catch (IOException e) {
        } catch ( Exception e ){
        }
    }

    
    /**
     * The call back interface for the user class of ProbeThread. It is generated when
     * a host is found in the subnet.
     */
    public static interface ProbeListener {
        public void onHostFound(DeviceInfo info);
    }
}
