/*
 * Runs a background UDP loop. The loop answers nearby-device discovery requests and exchanges
 * hello probes, chat messages and connection requests with other devices. Bound clients reach the
 * service through a Messenger, whose handler registers reply Messengers and queues outgoing
 * datagrams. SendTask sends those datagrams from the socket bound to port 28002, and the loop
 * reads from that same socket. Each incoming datagram is dispatched by its text prefix to a
 * handler, which replies, records the peer, posts a notification or sends a broadcast. onStart
 * reads the settings and starts the thread; a restart or onDestroy sets the stop flag and closes
 * the sockets so the blocking receive ends.
 */
package com.norletor.apdatacable;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.valsadex.sdc.ui.SdcMainUi;
import com.valsadex.util.SdcUtils;
import com.norletor.anyness.SdcNearbyMsgView;
import com.norletor.anyness.SyncRecord;
import com.norletor.softdatacable.AppConfig;
import com.norletor.softsync.SyncDatabase;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Acts both as the bound service and as the Runnable of serviceThread, so instance fields such as
 * username, ackPending and the sockets are shared between the main thread and the receive loop.
 */
public class A2AnearbyService extends Service implements Runnable {
	
	// Background service thread.
	protected static Thread         serviceThread = null;
	/**
	 * Set before the sockets are closed, so the receive loop sees it and exits once its blocked
	 * receive fails.
	 */
	protected boolean               stopped       = false; 
	
	// Used to send/receive datagram to/from other devices.
    protected DatagramSocket        sendSocket, recvSocket; 
   
    // Acknowledge semaphore.
    protected boolean               ackPending = false;
    
    // the local username and avatar
    protected String                username       = null;
    protected String                userAvatar     = null;
    /**
     * Holds the name field of the last accepted connection request or auto-connect datagram.
     */
    protected String                remoteName     = null;
    protected String                deviceModel    = null;
    /**
     * Tag of this device's own contact record, or empty when there is none; loaded in onStart and
     * included in discovery replies.
     */
    protected String                userIntro      = null;
    
    // The local ip address.
    protected static String         localIp        = null;
    
    // The hosts reported through the new host broadcast.
    protected ArrayList<DeviceInfo> nearbyHosts    = new ArrayList<DeviceInfo>();
    
    /**
     * Regenerated in each onCreate and sent with every hello probe and probe reply, so peers see a
     * new id after the service is recreated.
     */
    private static String localUuid                = null;
    
    /**
     * Maps a peer's device id to the uuid it last sent in a hello probe or probe reply; a later
     * probe from the same device overwrites the entry.
     */
    private static Map<String, String>   peers     = new HashMap<String, String>();

    
    /**
     * Reply Messengers added with code 10, removed with code 11 or when a send to them fails.
     */
    ArrayList<Messenger>    uiMessengers   = new ArrayList<Messenger>();
    
    /**
     * Added with code 12 and guarded by its own lock, because the receive loop sends to these from
     * the background thread.
     */
    ArrayList<Messenger>    msgMessengers  = new ArrayList<Messenger>();
    
    /**
     * Built in startConnect around the socket bound to port 28004; closeSockets interrupts it and
     * waits up to one second.
     */
    protected static HostProbeThread connectThread = null;
    
    // Required of the senders of the app's own broadcasts (the manifest's signature permission).
    public static final String BROADCAST_PERMISSION = "com.valsadex.softdatacable.permission.BROADCAST";
	
    
    /**
     * Codes 30, 110 and 90 expect msg.obj to be a Bundle carrying the keys read below.
     */
    class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch ( msg.what )
			{
				case 10:
					uiMessengers.add( msg.replyTo );
					break;
					
				case 11:
					uiMessengers.remove( msg.replyTo );
					break;
					
				case 12:
					synchronized ( msgMessengers ) {
						msgMessengers.add( msg.replyTo );
					}
					break;
					
				case 13:
					synchronized ( msgMessengers ) {
						msgMessengers.remove( msg.replyTo );
					}
					break;
					
				case 30:
					Bundle data = (Bundle)msg.obj;
					String ipAddr = data.getString("ipAddr");
					String userName = data.getString("userName");
					startConnect(ipAddr, userName);
					break;
					
				case 110:
					Bundle bundle = (Bundle)msg.obj;
					sendNearbyMsg(bundle);
					break;
					
				case 90:
					bundle = (Bundle)msg.obj;
					String remoteip = bundle.getString("nearbymsg_remoteIp");
					String fromimei = bundle.getString("nearbymsg_fromimei");
					sendHelloProbe(remoteip, fromimei);
					break;
			}
				
		}
	}
    
    
	/**
	 * Runs sendDatagram off the calling thread; the params are host, text and port as a decimal
	 * string, and any failure, including an unparsable port, is dropped silently.
	 */
	private class SendTask extends AsyncTask{

		protected Void sendInBackground(String... params) {
			try {
				String host = params[0];
				String content = params[1];
				int port = Integer.parseInt(params[2]);
				
				sendDatagram(host, content, port);
				
			} catch ( Exception e ) {
			}
			
			return null;
		}
		
		@Override
		protected Object doInBackground(Object[] params) {
			return sendInBackground((String[]) params);
		}
		
	}
	
    
    public static void setLocalIp( String ip ){
    	localIp = ip;
    }
    
    public static boolean isRunning(){
    	return serviceThread != null;
    }
    
    public static String getLocalIp(){
    	return localIp;
    }
    
    /**
     * Does nothing until run has bound sendSocket, so calls made before the thread starts or after
     * the sockets close are lost; packets leave from port 28002.
     */
    void sendDatagram( String hostAddr, String msg, int port ){
    	if ( sendSocket != null && hostAddr != null && msg != null ){
	    	try {			
				byte[] buf = msg.getBytes("UTF-8");
				DatagramPacket dp = new DatagramPacket( buf, buf.length, InetAddress.getByName(hostAddr), port );
				sendSocket.send(dp);
			} catch (Exception e) {
			} 
    	}
    }
    
    
    /**
     * Each client gets what=retValue, with the sender address under fromIpAddr.
     */
    public void notifyUiClients( int retValue, String hostAddr )
    {
    	Message msg = Message.obtain();
    	msg.what = retValue;
    	Bundle data = new Bundle();
    	data.putString("fromIpAddr", hostAddr);
    	msg.obj = data;
    	sendToUiClients(msg);
    }
    
    
    public void notifyMsgClients( int retValue, String hostAddr )
    {
    	Message msg = Message.obtain();
    	msg.what = retValue;
    	Bundle data = new Bundle();
    	data.putString("fromIpAddr", hostAddr);
    	msg.obj = data;
    	sendToUiClients(msg);
    }
    
    
    /**
     * Builds the six-field datagram 8003:user:imei:avatar:model:content with the colons inside
     * each value encoded, so the receiver's split yields six fields; a null or empty avatar is
     * sent as an empty field.
     */
    public void sendNearbyMsg( Bundle bundle )
    {
    	final String hostAddr = bundle.getString("nearbymsg_remoteIp");
    	final String content = bundle.getString("nearbymsg_content");
    	final String username = bundle.getString("nearbymsg_username");
    	final String imei = bundle.getString("nearbymsg_imei");
    	final String avatar = bundle.getString("nearbymsg_avatar");
    	final String model = bundle.getString("nearbymsg_model");
    	final String avatarTmp = TextUtils.isEmpty(avatar) ? "" : avatar;
    	String dataStr = "8003" 
    			+ ":" + SdcUtils.encodeColons( username, true ) 
    			+ ":" + SdcUtils.encodeColons( imei, true ) 
    			+ ":" + SdcUtils.encodeColons( avatarTmp, true ) 
				+ ":" + SdcUtils.encodeColons( model, true ) 
    			+ ":" + SdcUtils.encodeColons( content, true );
    	new SendTask().execute(new String[]{hostAddr, dataStr, "28002"});
    }
    
    
    /**
     * The peer answers from sendProbeReply with an 8002 datagram sent back to this device's source
     * port 28002, which the receive loop passes to handleProbeReply.
     */
    public void sendHelloProbe( String hostAddr, String local )
    {
    	String dataStr = "8001"
    			+ ":" + SdcUtils.encodeColons( local, true ) 
    			+ ":" + SdcUtils.encodeColons( localUuid, true );
    	new SendTask().execute(new String[]{hostAddr, dataStr, "28002"});
    }
    
    /**
     * Ignored when ip is null or before run has created recvSocket.
     */
    public void startConnect( String ip, String localName ){
    	if ( ip != null && recvSocket != null ){
    		connectThread = new HostProbeThread( recvSocket, localIp, ip, localName, this );
    		connectThread.start();
    	}
    }
	
    
    private void sendToUiClients( Message msg ) 
    {
		// On a RemoteException the dead Messenger is removed and i steps back, so the element that
		// shifted into slot i is still tried; with clients A, B and C where B fails, C moves to
		// index 1 and is sent next.
		for ( int i=0; i<uiMessengers.size(); i++ )
		{
			try {
				uiMessengers.get(i).send(msg);
			} catch (RemoteException e) {
				uiMessengers.remove(i);
				i--;
			}
		}
    }
    
    
    private void sendToMsgClients( Message msg ) 
    {
		// Holds the same lock as codes 12 and 13, so the list cannot change during the loop.
		synchronized ( msgMessengers ) {
			for ( int i=0; i<msgMessengers.size(); i++ )
			{
				try {
					msgMessengers.get(i).send(msg);
				} catch (RemoteException e) {
					msgMessengers.remove(i);
					i--;
				}
			}
		}
    }
    
    
    // The broadcast receiver of the acknowledgment message sent by user and of new hosts.
    public BroadcastReceiver ackReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ( action != null )
			{
				// The user's answer to a connection request. iack or deny goes back to the
				// requester's port, 28004 if the extra is absent, and ackPending records whether
				// the next auto-connect datagram may be accepted.
				if ( "nearby_broadcast_ack".equals( action ) ){
					boolean ack = intent.getBooleanExtra( "nearby_ack_value", false );
					String ip = intent.getStringExtra( "nearby_ack_fromIp" );
					int port = intent.getIntExtra("nearby_ack_fromPort", 28004 );
					if ( ack ){
						new SendTask().execute( new String[]{ ip, "iack", "" + port } );
						ackPending = true;
					} else {
						new SendTask().execute( new String[]{ ip, "deny", "" + port } );
						ackPending = false;
					}
				} 
				else if ( "nearby_service_newhost".equals( action ) ){
					Bundle bundle = intent.getExtras();
					final DeviceInfo info = 
							new DeviceInfo( 
									bundle.getString("m_ssid"), 
									bundle.getString("m_username"), 
									bundle.getString("m_ipAddr"),
									bundle.getString("m_userintro"),
									bundle.getInt("m_port"), 
									bundle.getInt("m_networkId"),
									bundle.getString("m_avatar") );
					info.setImei( bundle.getString("m_imei") );
					info.setWhatsup( bundle.getString("m_whatsup") );
					info.setState( bundle.getInt("m_status") );
					// Hosts without a device id are ignored, and the rest are deduplicated by that
					// id.
					if ( !TextUtils.isEmpty( info.getImei() ) ){
						boolean found = false;
						for( DeviceInfo tmp : nearbyHosts )
						{
							if ( tmp.getImei().equals( info.getImei() ) ){
								found = true;
								break;
							}
						}
						// Comparing sizes tells whether this host was new. With two known hosts
						// and a new id the size becomes three and the notification shows; a
						// duplicate leaves it at two. Nothing is shown while the main UI is
						// resumed.
						int value = nearbyHosts.size();
						if ( !found )						
							nearbyHosts.add( info );
						if ( !SdcMainUi.isUiResumed() ){
							if ( nearbyHosts.size() > value )
								SdcUtils.showNearbyDevicesNotification( A2AnearbyService.this, nearbyHosts );
						}
					}
				}
			}
		}
	};
    /**
     * Expects 8002:deviceId:uuid, three fields, where index starts at 1 to skip the code; message
     * clients get what=100 once the peer is recorded.
     */
    private void handleProbeReply(String data, String ipAddr, int fromPort) {
		String[] tmp = data.split(":");
		if (tmp != null) {
			if (tmp.length % 3 == 0) {
				int index = 1;
				String imei = SdcUtils.encodeColons(tmp[index++], false);
				String uuid = SdcUtils.encodeColons(tmp[index++], false);
				peers.put(imei, uuid);
				Message msg = Message.obtain(null, 100);
				sendToMsgClients(msg);
			}
		}
	}
	
	/**
	 * Records the sender of an 8001:deviceId:uuid probe and answers with 8002, this device's id
	 * and localUuid, to the address and port the probe came from.
	 */
	private void sendProbeReply(String data, String hostAddr, int port){
		String[] tmp = data.split(":");
		if (tmp != null) {
			if (tmp.length % 3 == 0) {
				int index = 1;
				String imei = SdcUtils.encodeColons(tmp[index++], false);
				String uuid = SdcUtils.encodeColons(tmp[index++], false);
				peers.put(imei, uuid);
				String local = "8002" + ":"
						+ SdcUtils.encodeColons(SdcUtils.getDeviceId2(this), true) + ":"
						+ SdcUtils.encodeColons(localUuid, true);
				new SendTask().execute(new String[]{hostAddr, local, "" + port});
			}
		}
	}
	
	/**
	 * Parses the six fields written by sendNearbyMsg and looks up the sender's contact record by
	 * device id.
	 */
	private void handleIncomingMessage(String data, String hostAddr) {
		String[] tmp = data.split(":");
		if (tmp != null) {
			if (tmp.length % 6 == 0) {
				SyncDatabase db = new SyncDatabase(this);
				db.open();
				int index = 1;
				String user = SdcUtils.encodeColons(tmp[index++], false);
				String imei = SdcUtils.encodeColons(tmp[index++], false);
				String avatar = SdcUtils.encodeColons(tmp[index++], false);
				String model = SdcUtils.encodeColons(tmp[index++], false);
				String content = SdcUtils.encodeColons(tmp[index++], false);
				SyncRecord record = db.getContact(imei);
				String sendNote = SdcUtils.resolveCommandText( this, content );
				// An open chat screen receives the message (what=120) only from known contacts;
				// otherwise a notification is shown, and the text is stored only when the sender
				// is a contact.
				if (SdcNearbyMsgView.isChatResumed() && record != null) {
					Message msg = Message.obtain(null, 120);
					Bundle bundle = new Bundle();
					bundle.putString("nearbymsg_content", sendNote);
					bundle.putString("nearbymsg_username", user);
					bundle.putString("nearbymsg_imei", imei);
					bundle.putString("nearbymsg_avatar", avatar);
					msg.obj = bundle;
					sendToMsgClients(msg);
				} else {
					SdcUtils.showNearbyMessageNotification(
							this, user, imei, avatar, model, sendNote, record, hostAddr, "" );
					if (record != null) {
						db.insertMessage(imei, SdcUtils.getDeviceId2(this), sendNote);
					}
				}
				db.close();
				// Runs on the raw content of every accepted message, whichever branch was taken
				// above.
				SdcUtils.handleVibrateCommand(this, content);
			}
		}
	}
	
	/**
	 * Closing a socket makes a receive blocked on it throw, which is how the loop in run is woken;
	 * each close has its own try so one failure does not skip the other.
	 */
	private void closeSockets(){
		try {
            if ( sendSocket != null )
            	sendSocket.close();
        } catch (Exception e1){
        }
		try {
            if ( recvSocket != null )
            	recvSocket.close();
        } catch (Exception e1){
        }
		
		if ( connectThread != null ){
			connectThread.interrupt();
			try {
				connectThread.join( 1000 );
			} catch (InterruptedException e) {
			}
			// connectThread is kept if it is still alive after the wait.
			if ( connectThread == null || !connectThread.isAlive() )
				connectThread = null;
		}
	}
	
	/**
	 * Reached only while ackPending is set. Accepts exactly a2anearby-auto-connect:name, confirms
	 * to the sender's port and broadcasts the connection details with host port 18988 and
	 * auto-accept on.
	 */
	private void handleAutoConnect(String data, String ipAddr, int fromPort) {
		String[] tmp = data.split(":");
		if ( tmp.length == 2 ){
			remoteName = tmp[1];
			new SendTask().execute( new String[]{ ipAddr, "ConnAutoReceivedDone", "" + fromPort } );
			Intent intent = new Intent();
			intent.setAction( "nearby_broadcast_autoconn" );
			intent.putExtra( "conn_hostip", ipAddr );
			intent.putExtra( "conn_hostport", 18988 );
			intent.putExtra( "conn_remoteName", remoteName );
			intent.putExtra( "conn_localName", username );
			intent.putExtra( "conn_autoAccept", true );
			sendBroadcast( intent );
		}
	}
	
	/**
	 * Expects a2anearby-auto-connect-avatar:user:uuid and forwards both fields as received.
	 */
	private void broadcastAutoConnAvatar(String data) {
		String[] tmp = data.split(":");
		if ( tmp.length % 3 == 0 ){
			String avatar_user = tmp[ 1 ];
			String avatar_uuid = tmp[ 2 ];
			Intent intent = new Intent();
			intent.setAction( "nearby_broadcast_autoconn" );
			intent.putExtra( "msg_avatar_user", avatar_user );
			intent.putExtra( "msg_avatar_uuid", avatar_uuid );
			sendBroadcast( intent );
		}
	}
	
	private void broadcastAutoConnFailure() {
		Intent intent = new Intent();
		intent.setAction( "nearby_broadcast_autoconn" );
		intent.putExtra( "conn_autoError", true );
		sendBroadcast( intent );
	}
	
	private void handleConnectRequest(String data, String fromip, int fromport) {
		String fields[] = data.split( ":" );
		if ( fields.length == 4 ){
			if ( fromip.equals( fields[1] ) && fromport == 28004 ){
				remoteName = fields[2];
				String devInfo = fields[3];
				Intent intent = new Intent();
				intent.putExtra( "main_nearby_user", remoteName );
				intent.putExtra( "main_nearby_devInfo", devInfo );
				intent.putExtra( "main_nearby_fromIp", fromip );
				intent.putExtra( "main_nearby_fromPort", fromport );
				
				// With the main UI not resumed, it is launched in a fresh task carrying the
				// request; otherwise the running UI gets the request as a broadcast.
				if ( !SdcMainUi.isUiResumed() ){
					intent.putExtra( "com.norletor.filemanager.nearby", true );
					intent.setAction( Intent.ACTION_MAIN );
					intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
					intent.setClass( A2AnearbyService.this, SdcMainUi.class );
					startActivity( intent );
				} else {
					intent.setAction( "com.norletor.filemanager.nearby" );
					sendBroadcast( intent );
				}
			}
		}
	}
    
    ////////////////  Override methods ///////////////
    
    @Override
	public IBinder onBind(Intent intent) {
		// Every binding gets the same Messenger, so all clients share one IncomingHandler.
		return messenger.getBinder();
	}
	
    private final Messenger messenger = new Messenger( new IncomingHandler() );
	
	
	@Override
	public void onCreate() {
		IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction( "nearby_broadcast_ack" );
        intentFilter.addAction( "nearby_service_newhost" );
        // Only senders holding BROADCAST_PERMISSION can deliver ack or new-host broadcasts to this
        // receiver.
        registerReceiver( ackReceiver, intentFilter, BROADCAST_PERMISSION, null );
        
        localUuid = UUID.randomUUID().toString();
	}
	
	
	@Override
	public void onDestroy() {
		unregisterReceiver( ackReceiver );
		stopped = true;
		closeSockets();
		// Wait the background thread finish.
		if ( serviceThread != null ){
			serviceThread.interrupt();
			try {
				serviceThread.join( 500 );
			} catch (InterruptedException e) {
			}
			if ( serviceThread == null || !serviceThread.isAlive() )
				serviceThread = null;
			
			SharedPreferences prefs = 
					getSharedPreferences( AppConfig.getAppName(), AppConfig.getMode() );
	    	// The preference listener is removed only when a thread had been started, matching its
	    	// registration in onStart.
	    	prefs.unregisterOnSharedPreferenceChangeListener( prefListener );
		}
	}
    
	
	@Override
	public void onStart( Intent intent, int startId ) {
		super.onStart(intent, startId);
		// A repeated start stops the running loop first, since the new thread binds the same two
		// ports.
		if ( serviceThread != null ){
			stopped = true;
			closeSockets();
			try {
				serviceThread.interrupt();
				serviceThread.join( 500 );
				serviceThread = null;
			} catch ( InterruptedException interupt ){
			} catch ( Exception e ){
			}
		}
		// Cleared for the new thread after the old one was told to stop.
		stopped = false;
		
		// Read the user settings.
		SharedPreferences prefs = 
				getSharedPreferences( AppConfig.getAppName(), AppConfig.getMode() );
		username = prefs.getString( "directpush_username", null );
		// A missing name is replaced with a generated one and saved, so later starts reuse it.
		if ( username == null ){
			username = SdcUtils.generateRandomName( 8, 2 );
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString( "directpush_username", username );
			edit.commit();
		}
		
		userAvatar = prefs.getString( "directpush_useravatar", null );
    	prefs.registerOnSharedPreferenceChangeListener( prefListener );
    	
    	deviceModel = Build.MANUFACTURER + " " + Build.MODEL;	
		// Get the IP address of the local device.
    	localIp = SdcUtils.getWifiInfo( this, 0 );
    	
    	SyncDatabase db = new SyncDatabase( this );
    	db.open();
		SyncRecord record = db.getContact( SdcUtils.getDeviceId2(this) );
		db.close();
		if ( record == null )
			userIntro = "";
		else {
			userIntro = record.getTag();
		}	
    	
    	serviceThread = new Thread( this );
		serviceThread.start();
	}
	
	
	////////////////////  Background thread methods ////////////////////////
	@Override
	public void run() {
		sendSocket      = null;
		recvSocket      = null;
		
		try {
			// Created unbound so that address reuse can be set before binding.
			recvSocket = new DatagramSocket( null );
            recvSocket.setReuseAddress(true);
            recvSocket.setSoTimeout( 30000 );
            recvSocket.bind( new InetSocketAddress( 28004 ) );
			
			sendSocket = new DatagramSocket( null );
            sendSocket.setReuseAddress(true);
            // A timeout of 0 makes receive on this socket block until a datagram arrives or the
            // socket is closed.
            sendSocket.setSoTimeout( 0 );
            sendSocket.bind( new InetSocketAddress( 28002 ) );
		} catch ( Exception e ){
			stopped = true;
		}
		
		// Without a user name or a local ip address the service can't work.
		if ( username == null || localIp == null ){
			stopped = true;
			closeSockets();
		}
		
		try {
			/////////////////////////////////////////////////////////////////////
			// Main loop to receive packet continually.
			/////////////////////////////////////////////////////////////////////
			while ( !stopped ){				
				try {
					// 65507 is the largest UDP payload over IPv4: 65535 minus 8 bytes of UDP
					// header and 20 of IP header.
					byte buf[] = new byte[65507]; // a whole datagram: a chat message can be long
					DatagramPacket dp = new DatagramPacket( buf, buf.length );
					// Incoming traffic is read from the 28002 socket, the one SendTask packets
					// leave from, so replies addressed to that port arrive here.
					sendSocket.receive( dp );
					InetAddress clientAddr = dp.getAddress();
					int port = dp.getPort();
					String str = new String( dp.getData(), 0, dp.getLength() );					
					if ( !TextUtils.isEmpty( str ) ){
						// Discovery reply: name, ip, model, intro, an empty field, avatar and
						// device id, then ": : " adds two single-space fields, nine in all.
						if ( str.equals( "a2anearby" ) ){
							String local = SdcUtils.encodeColons( username, true ) 
									+ ":" + localIp 
									+ ":" + SdcUtils.encodeColons( deviceModel, true )
									+ ":" + SdcUtils.encodeColons( userIntro, true )
									+ ":" + SdcUtils.encodeColons( "", true )
									+ ":" + (userAvatar == null ? "" : userAvatar);
							local += ":" + SdcUtils.encodeColons( SdcUtils.getDeviceId2(this), true );
							local += ": : ";
							
							byte[] reply = local.getBytes( "UTF-8" );			
							DatagramPacket sendPacket = new DatagramPacket( reply, reply.length, clientAddr, port );
							sendSocket.send( sendPacket );
						} else if ( str.startsWith("8001:") ){
							sendProbeReply( str, clientAddr.getHostAddress(), port );
						} else if ( str.startsWith("8002:") ){
							handleProbeReply( str, clientAddr.getHostAddress(), port );
						} else if ( str.startsWith("8003:") ){
							handleIncomingMessage( str, clientAddr.getHostAddress() );
						} else if ( str.equals("a2anearby-auto-connect-failure") ){
							broadcastAutoConnFailure();
						} else if ( str.startsWith("a2anearby-request:") ){
							handleConnectRequest( str, clientAddr.getHostAddress(), port );
						} else if ( str.startsWith("a2anearby-auto-connect-avatar:") ){
							broadcastAutoConnAvatar( str );
						} else {
							// Any unmatched datagram clears ackPending, so an auto-connect is
							// accepted only as the next unmatched datagram after the user's ack.
							if ( str.startsWith("a2anearby-auto-connect:") && ackPending ){
								handleAutoConnect( str, clientAddr.getHostAddress(), port );
							}
							ackPending = false;
						}
					}
				} catch (Exception e) {
				} 
			}
			
			closeSockets();
		} catch ( Exception e ){
			// Close the sockets on any failure.
			closeSockets();
		}
	}
	//////////////////// End: Background thread methods //////////////////////
	
	private SharedPreferences.OnSharedPreferenceChangeListener prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			// Keeps the cached name and avatar in step with the settings; a removed or null value
			// keeps the previous one.
			if ( key.equals("directpush_username") ){
	    		String temp = prefs.getString( "directpush_username", null);
	    		if ( temp != null ){
	    			username = temp;
				}
	    	} else if ( key.equals("directpush_useravatar") ){
	    		String temp = prefs.getString( "directpush_useravatar", null);
	    		if ( temp != null ){
	    			userAvatar = temp;
				}
	    	}
		}
	};
	
}
