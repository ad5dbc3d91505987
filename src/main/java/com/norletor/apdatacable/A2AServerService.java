/*
 * Runs a background server thread that opens two TCP listening sockets and one UDP socket, starts
 * a listener thread on each, and about once a second restarts dead listeners and prunes sessions
 * whose threads have ended. Session threads call back through SessionThread.A2AReceiver to
 * register a session, keyed by meid and session key, with its command thread; a data thread is
 * attached to it later. Bound clients send a Messenger to receive Bundle broadcasts about
 * sessions, transfers and progress, and send messages that accept or reject a session, push file
 * info or request a meid over the command thread. The sessions list is guarded by
 * synchronized(this) and the clients list by its own lock, while configuration is held in static
 * fields.
 */
package com.norletor.apdatacable;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;

import com.valsadex.softdatacable.R;
import com.norletor.ftpservice.MyLog;
import com.norletor.ftpservice.SessionThread;
import com.norletor.ftpservice.Util;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

public class A2AServerService extends Service implements SessionThread.A2AReceiver,Runnable
{
	/**
	 * One peer's session. Its meid is the lookup key for respondToRequest, requestMeid and
	 * sendFileInfo, and its sessionKey is the key for attachSessionThread and isSessionReady.
	 */
	public class SessionInfo
	{
		private String username;
		private String meid;
		/**
		 * Package-visible so the progress callbacks can read m_sessionId directly; null until
		 * attachSessionThread finds a matching session key.
		 */
		SessionThread dataThread;
		private String sessionKey;
		private SessionThread cmdThread;
		/**
		 * Starts false and is changed only by respondToRequest; requestMeid, sendFileInfo and
		 * isSessionReady ignore sessions where it is false.
		 */
		private boolean accepted;

		public SessionInfo(String username, String meid, String sessionKey, SessionThread dataThread, SessionThread cmdThread)
		{
			this.username = username;
			this.meid = meid;
			this.dataThread = dataThread;
			this.sessionKey = sessionKey;
			this.cmdThread = cmdThread;
			this.accepted = false;
		}

		public SessionThread getDataThread()
		{
			return this.dataThread;
		}

		public void setDataThread(SessionThread dataThread)
		{
			this.dataThread = dataThread;
		}

		public void setAccepted(boolean accepted)
		{
			this.accepted = accepted;
		}

		public String getSessionKey()
		{
			return sessionKey;
		}

		public SessionThread getCmdThread()
		{
			return cmdThread;
		}

		public boolean isAccepted()
		{
			return accepted;
		}

		public String getMeid()
		{
			return meid;
		}

		public String getUsername()
		{
			return username;
		}
	}
	
	private TcpListenerThread a2aCmdListener;
	/**
	 * Bound to fixed port 18988 in openServerSockets and served by a2aCmdListener in mode 1.
	 */
	protected ServerSocket a2aCmdSocket;
	
		
	/**
	 * Static so isRunning can report on it without an instance; replaced in onStart and cleared in
	 * onDestroy only after a successful join.
	 */
	protected static Thread      serverThread     = null;
	/**
	 * Loop flag for run(): set true by onDestroy, reset to false by onStart and at the end of
	 * run().
	 */
	protected        boolean     stopping         = false;
	protected        MyLog       log              = new MyLog(getClass().getName());
	protected static MyLog       classLog         = new MyLog(A2AServerService.class.getName());
	protected        ServerSocket    listenSocket;
	/**
	 * loadConfig resets this to 18888 on every run, so a value from setServerPort made before
	 * start does not survive.
	 */
	protected static int         serverPort;
	protected static WifiManager.WifiLock     wifiLock         = null;
	public  PowerManager.WakeLock            wakeLock;

	protected static String hostIp  = null;
	protected static String localUsername  = null;
	protected static String directPushUsername  = null;
	private static SharedPreferences prefs = null;
	protected static String ssid  = null;
	protected static String interfaceName  = null;
	protected static  String directPushAvatar = null;

	protected static String accessKey   = null;
	protected static String accessSecret = null;

	protected static String deviceName  = null;

	protected static List<String> pendingFiles = new ArrayList<String>();
	private NotificationManager   notificationManager   = null;
	// Accepts new connections on listenSocket
	private TcpListenerThread       wifiListener     = null;

	// Listens on multicastListenSocket
	private UdpListenerThread       udpListener = null;
	/**
	 * Bound to UDP port 18001 in openServerSockets.
	 */
	protected DatagramSocket multicastListenSocket;

	// A list of our session threads. Something removes dead sessions from this.
	private List<SessionInfo> sessions = new ArrayList<SessionInfo>();

	/**
	 * Reply Messengers of bound clients; added by message 1, removed by message 2 or when a send
	 * to them throws.
	 */
	private ArrayList<Messenger> clients = new ArrayList<Messenger>();

	/**
	 * Its binder is what onBind returns; the handler is created at field initialization, so it
	 * binds to the looper of the thread constructing the service.
	 */
	private final Messenger messenger = new Messenger(new IncomingHandler());

	//为客户端提供通道
	@SuppressLint("HandlerLeak")
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {

			// Codes handled: 1 adds replyTo, 2 removes it, 4 and 5 accept or reject the session
			// with the Bundle's meid, 8 sends file info, 13 asks a session for its meid; any other
			// code goes to the base Handler.
			switch (msg.what) {
			case 1:
				synchronized (clients) {
					clients.add(msg.replyTo);
				}
				break;
			case 2:
				synchronized (clients) {
					clients.remove(msg.replyTo);
				}
				break;
			case 4:
			case 5:
			{
				Bundle b1 = (Bundle)msg.obj;
				String meid = b1.getString("meid");;
				respondToRequest(msg.what,meid);

				break;
			}
			case 8:
			{
				String meid = null;
				String path = null;
				Bundle b2 = (Bundle)msg.obj;
				meid = b2.getString("meid");
				path = b2.getString("a2ad_path");
				// Both meid and a2ad_path are required, otherwise the message is dropped.
				if(meid != null && path != null)
					sendFileInfo(meid, path);

				break;
			}
			case 13:
			{
				String meid = null;
				Bundle c1 = (Bundle)msg.obj;
				meid = c1.getString("meid");
				if(meid != null)
				{
					requestMeid(meid);
				}
				break;
			}
			default:
				super.handleMessage(msg);
			}
		}
	}

	//broadcast(info with size） to the client activity
	private void broadcastWithSize(int msgId, long size, String meid)
	{
		// Each client gets its own copy via Message.obtain(msg), because a Message handed to
		// Messenger.send cannot be sent again; the Bundle itself is shared by all the copies.
		Message msg = Message.obtain();
		msg.what = msgId;
		Bundle arg = new Bundle();
		arg.putLong("size", size);
		arg.putString("meid", meid);
		msg.obj = arg;

		synchronized (clients) {
			for (int i = 0; i < clients.size(); i++) {
				try {
					clients.get(i).send(Message.obtain(msg));
				}
				catch (RemoteException e) {
					// Removing slot i and stepping i back re-examines the element that shifted
					// into it; with clients [A,B,C] and B failing at i=1, B is removed, i becomes
					// 0, then the loop moves on to 1, which is now C.
					clients.remove(i);
					i--;
				}
			}
		}
	}


	//broadcast(info with username)
	private void broadcastWithUser(int msgId, String username, String meid) {

		Message msg = Message.obtain();
		msg.what = msgId;
		Bundle arg = new Bundle();
		arg.putString("username", username);
		arg.putString("meid", meid);
		msg.obj = arg;

		synchronized (clients) {
			for (int i = 0; i < clients.size(); i++) {
				try {
					clients.get(i).send(Message.obtain(msg));
				} catch (RemoteException e) {
					clients.remove(i);
					i--;
				}
			}
		}
	}

	/**
	 * The avatar key is put only when an avatar is given, so receivers find it missing rather than
	 * null.
	 */
	private void broadcastSessionRegistered(int msgId, String username, String meid, String model,boolean autoAccept, String avatar) {

		Message msg = Message.obtain();
		msg.what = msgId;
		Bundle arg = new Bundle();
		arg.putString("username", username);
		arg.putString("meid", meid);
		arg.putString("model", model);
		arg.putBoolean("autoAccept", autoAccept);
		if(avatar!=null)
			arg.putString("avatar", avatar);
		msg.obj = arg;

		synchronized (clients) {
			for (int i = 0; i < clients.size(); i++) {
				try {
					clients.get(i).send(Message.obtain(msg));
				} catch (RemoteException e) {
					clients.remove(i);
					i--;
				}
			}
		}
	}

	public static void setServerPort(int port) {
		A2AServerService.serverPort = port;
	}

	public static void setLocalUsername(String localUsername) {
		A2AServerService.localUsername = localUsername;
	}

	/**
	 * Reports whether the server thread exists; a non-null thread counts as running even if it is no longer alive.
	 */
	public static boolean isRunning()
	{
		boolean running;
		if (serverThread == null)
		{
			classLog.l(3, "A2AServer is not running (null serverThread)");
			running = false;
		}
		else
		{
			if (!serverThread.isAlive())
			{
				classLog.l(3, "A2AServerThread non-null but !isAlive()");
			}
			else
			{
				classLog.l(3, "A2AServer is alive");
			}
			running = true;
		}
		return running;
	}

	public static void setHostIp(String hostIp) {
		A2AServerService.hostIp = hostIp;
	}

	public static void setAccessKey(String accessKey) {
		A2AServerService.accessKey = accessKey;
	}

	public static void setAccessSecret(String accessSecret) {
		A2AServerService.accessSecret = accessSecret;
	}

	public static String getAccessKey() {
		return accessKey;
	}

	public static String getAccessSecret() {
		return accessSecret;
	}

	public static String getSsid() {
		return ssid;
	}

	public static void setSsid(String ssid) {
		A2AServerService.ssid = ssid;
	}

	public static void setInterfaceName(String interfaceName) {
		A2AServerService.interfaceName = interfaceName;
	}

	/**
	 * Hotspot state is inferred only from ssid having been set.
	 */
	public static boolean isHotspotActive() {
		return ssid != null;
	}

	public static String getDeviceName() {
		return deviceName;
	}

	public static String getDirectPushUsername() {
		return directPushUsername;
	}

	public static String getDirectPushAvatar() {
		return directPushAvatar;
	}

	public static String getHostIp() {
		return hostIp;
	}

	/**
	 * Returns true only when a directpush_username is stored, hostIp has been set and "/" is a
	 * directory, in which case "/" becomes the GlobalState data directory; run() stops the service
	 * on false.
	 */
	private boolean loadConfig()
	{
		boolean ret = false;
		serverPort = 18888;

		prefs = getSharedPreferences(com.norletor.softdatacable.AppConfig.getAppName(),     com.norletor.softdatacable.AppConfig.getMode());

		directPushUsername = prefs.getString("directpush_username", null);

		if (directPushUsername != null)
		{
			deviceName = Build.MANUFACTURER + " " + Build.MODEL;


			if (deviceName == null)
			{
				deviceName = com.norletor.softdatacable.GlobalState.getAppContext().getResources().getString(R.string.unknownDevice);
			}
			directPushAvatar = prefs.getString("directpush_useravatar", null);

			if (hostIp != null)
			{
				String rootPath = "/";

				File tmpFile = new File(rootPath);
				if(tmpFile.isDirectory())
				{
					com.norletor.softdatacable.GlobalState.setDataDirectory(tmpFile);
					ret = true;
				}
			}
		}
		return ret;
	}

	/**
	 * Remove and delete any session threads which have terminated
	 */
	private void cleanupFinishedSessions()
	{
		// A session is dropped when its command thread is null or dead, or its data thread is
		// dead; sessions with a null meid are never examined. Removals are collected in temp
		// because removing inside the for-each would throw ConcurrentModificationException.
		// Joining a dead thread returns promptly, and the sockets are closed after it. If a join
		// is interrupted, the session stays and is retried on the next pass.
		synchronized (this)
		{
			List<SessionInfo>  temp = new ArrayList<SessionInfo>();

			for (SessionInfo si : sessions)
			{
				if(si.getMeid() == null)
					continue;
				
				SessionThread st1 = si.getCmdThread();
				if(st1 == null)
				{
					temp.add(si);
					continue;
				}
				else if(!st1.isAlive())
				{
					log.l(3, "Cleaning up finished session - " + si.getMeid());
					try
					{
						st1.join();
						log.l(3, "Thread joined");
						temp.add(si);
						st1.closeDataSocket();
						st1.closeSocket();
					}
					catch (InterruptedException e)
					{
						log.l(3, "Interrupted while joining");
					}					
					
				}
				SessionThread st2 = si.getDataThread();
				if (st2!= null && (!st2.isAlive()))
				{
					log.l(3, "Cleaning up finished session - " + si.getMeid());
					try
					{
						st2.join();
						log.l(3, "Thread joined");
						// Prevents a second removal and a second code-6 broadcast when both
						// threads of the session are dead.
						if (!temp.contains(si))
							temp.add(si);
						st2.closeDataSocket();
						st2.closeSocket();
					}
					catch (InterruptedException e)
					{
						log.l(3, "Interrupted while joining");
					}					
				}	
			}

			//broadcast session end
			for(SessionInfo si : temp)
			{
				// Each removed session produces exactly one code-6 broadcast with its username and
				// meid.
				broadcastWithUser(6, si.getUsername(), si.getMeid());
				sessions.remove(si);
			}
		}
	}


	/**
	 * Terminate all session threads
	 */
	private void terminateSessions()
	{
		// Only the sockets of attached data threads are closed here; the sessions list is left as
		// it is.
		log.i("Terminating " + sessions.size() + " session thread(s)");
		synchronized (this)
		{
			for (SessionInfo si : sessions)
			{
				if(si.getDataThread() != null)
				{
					si.getDataThread().closeDataSocket();
					si.getDataThread().closeSocket();
				}
			}
		}
	}


	/**
	 * The lock is created once and is not reference counted, so several acquire calls are undone
	 * by the single release in releaseWakeLock. FULL_WAKE_LOCK keeps the screen and CPU on.
	 */
	private void acquireWakeLock()
	{
		if (wakeLock == null)
		{
			PowerManager powerMgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = powerMgr.newWakeLock
					(PowerManager.FULL_WAKE_LOCK, "DirectPush");
			wakeLock.setReferenceCounted(false);
		}

		log.d("Acquiring wake lock");
		this.wakeLock.acquire();
	}

	private void releaseWakeLock()
	{
		log.d("Releasing wake lock");
		if (wakeLock != null)
		{
			wakeLock.release();
			// Clearing the field makes the next acquireWakeLock create a new lock.
			wakeLock = null;
			log.d("Finished releasing wake lock");

		}
		else
			log.i("Couldn't release null wake lock");
	}

	private void releaseWifiLock()
	{
		log.d("Releasing wifi lock");
		if (wifiLock != null)
		{
			wifiLock.release();
			wifiLock = null;
		}
	}
	
	/**
	 * Fetches the NotificationManager lazily; any failure is printed, not thrown.
	 */
	private void cancelNotifications()
	{
		try
		{
			if (notificationManager == null)
			{
				notificationManager
						= (NotificationManager) getSystemService (Context.NOTIFICATION_SERVICE);
			}

			notificationManager.cancelAll();
			log.d ("Cleared notification");
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void notifyEndOfWorld()
	{
		synchronized (this)
		{
			for (SessionInfo st : sessions)
			{
				// Called first in onDestroy so peers are told before sockets and threads are torn
				// down.
				st.getCmdThread().writeString("EndOfWorld\r\n");
			}
		}
	}
	
	/**
	 * Finds the first session whose meid matches under the lock, then writes to its command thread
	 * outside the lock. Type 4 sends 9999 with the access key and secret and marks it accepted;
	 * type 5 sends 7777 reject, quits the command thread and marks it unaccepted. Any other type,
	 * or an unknown meid, does nothing.
	 */
	public void respondToRequest(int type, String meid)
	{
		SessionInfo temp = null;

		synchronized (this)
		{
			for(SessionInfo si:sessions )
			{
				if(si.getMeid().equals(meid))
				{
					temp = si;
					break;
				}
			}
		}
		if (temp != null)
		{
			SessionThread st1 = temp.getCmdThread();
			if ( type == 4 )
			{
				st1.writeString("9999:"+getAccessKey()+":"+getAccessSecret()+"\r\n");
				temp.setAccepted(true);
			}
			else if(type == 5 )
			{
				st1.writeString("7777 reject\r\n");

				st1.quit();
				temp.setAccepted(false);
			}
		}
	}
	
	/**
	 * Unlike respondToRequest, writes to every accepted session whose meid matches, not just the
	 * first.
	 */
	public void requestMeid(String meid)
	{
		synchronized (this)
		{
			for (SessionInfo si : sessions)
			{
				if (si.getMeid().equals(meid) && (si.getCmdThread() != null) && si.isAccepted())
				{
					si.getCmdThread().writeString("5566:meid\r\n");
				}
			}
		}
	}

	/**
	 * Only the first session with a matching key gets the thread; if none matches, st is not
	 * stored anywhere.
	 */
	public void attachSessionThread(String sessionKey, SessionThread st)
	{
		synchronized (this)
		{
			for (SessionInfo si : sessions)
			{
				if (si.getSessionKey().equals(sessionKey))
				{
					si.setDataThread(st);
					break;
				}
			}
		}
	}

	/**
	 * For example, a 2048-byte file /sdcard/a.txt yields "5555:/sdcard/a.txt:file:2048\r\n", while
	 * a directory yields "5555:<path>:dir".
	 */
	public void sendFileInfo(String meid, String path)
	{
		synchronized (this)
		{
			for (SessionInfo si : sessions)
			{
				if (si.getMeid().equals(meid) && (si.getCmdThread() != null) && si.isAccepted())
				{
					File f = new File(path);

					if (!f.exists())
					{
						// A missing path ends the whole scan, so no session receives anything.
						break;
					}

					String info;

					if (f.isDirectory())
					{
						info = "5555:" + path + ":dir\r\n";
					}
					else
					{
						info = "5555:" + path + ":file:" + f.length() + "\r\n";
					}
					si.getCmdThread().writeString(info);
				}
			}
		}
	}
	
	/**
	 * First prunes sessions whose data thread has died, without the code-6 broadcast that
	 * cleanupFinishedSessions sends, then appends a new unaccepted SessionInfo with st as its
	 * command thread and no data thread, and broadcasts code 3. An existing entry with the same
	 * meid is kept, and respondToRequest acts on the first match in list order.
	 */
	public void registerSession(String username, String meid, String model, String sessionKey, SessionThread st,boolean autoAccept, String avatar)
	{
		synchronized (this)
		{

			List<SessionInfo>  temp = new ArrayList<SessionInfo>();

			for(SessionInfo si:sessions)
			{
				SessionThread st2 = si.getDataThread();
				
				if (st2!= null && (!st2.isAlive()))
				{
					log.l(3, "Cleaning up finished session...");
					try
					{
						st2.join();
						log.l(3, "Thread joined");
						temp.add(si);
						st2.closeSocket();
					}
					catch (InterruptedException e)
					{
						log.l(3, "Interrupted while joining");
					}					
				}				
			}

			for(SessionInfo si:temp)
			{
				sessions.remove(si);
			}
			
			SessionInfo si = new SessionInfo(username, meid, sessionKey, null, st);
			sessions.add(si);
			broadcastSessionRegistered(3, username, meid, model, autoAccept, avatar);
		}
		log.d("Registered session thread");
	}


	/**
	 * Reuse-address is set before each bind so a port can be bound again while earlier connections
	 * linger. DatagramSocket(null) creates the socket unbound so the option can be set before
	 * binding. A failed bind throws to run(), leaving the sockets opened before it assigned.
	 */
	void openServerSockets() throws IOException {
		
		listenSocket = null;


		listenSocket       = new ServerSocket();
		listenSocket.setReuseAddress(true);
		listenSocket.bind(new InetSocketAddress(serverPort));

		a2aCmdSocket = null;
		a2aCmdSocket = new ServerSocket();
		a2aCmdSocket.setReuseAddress(true);
		a2aCmdSocket.bind(new InetSocketAddress(18988));
			
		multicastListenSocket = null;

		multicastListenSocket = new DatagramSocket(null);
		multicastListenSocket.setReuseAddress(true);
		multicastListenSocket.bind(new InetSocketAddress(18001));

	}
	
	public void shutdownService()
	{
		Context ctx = getApplicationContext();
		
		// Stopping the service leads to onDestroy; the locks and notifications are released here
		// as well.
		ctx.stopService(new Intent(ctx, A2AServerService.class));
		
		releaseWifiLock();
		releaseWakeLock();
		cancelNotifications();
	}
	
	/**
	 * True only for a session with this key that respondToRequest has accepted.
	 */
	public boolean isSessionReady(String sessionKey)
	{
		synchronized (this)
		{
			for (SessionInfo si : sessions)
			{
				if (si.getSessionKey().equals(sessionKey)&&si.isAccepted())
				{
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	public void newFilePushed(String a2ad_path)
	{
		// The path travels in the "meid" slot with a null username; newFileReceived does the same
		// with code 7.
		broadcastWithUser(11, null, a2ad_path);
	}
	
	@Override
	public void newFileReceived(String a2ad_path)
	{
		broadcastWithUser(7, null, a2ad_path);
	}
	//往客户端发布传输数据
	@Override
	public void userFileTransferStart(String a2ad_filename, long size, boolean autoAccept)
	{
		// Always code 10, whatever autoAccept is; the variant without a size picks 9 or 10 from
		// autoAccept.
		broadcastWithSize(10, size, a2ad_filename);
	}
	
	@Override
	public void  userFileTransferStart(String a2ad_filename, boolean autoAccept)
	{
		if(autoAccept)
			broadcastWithUser(9, null, a2ad_filename);		
		else
			broadcastWithUser(10, null, a2ad_filename);
	}
	
	@Override
	public IBinder onBind(Intent arg0) 
	{
		return messenger.getBinder();
	}

	@Override
	public void onCreate() 
	{		
		// Fills in the global application context only if nothing has set it yet.
		if( com.norletor.softdatacable.GlobalState.getAppContext() == null )
		{
			Context ctx = getApplicationContext();
			if(ctx != null)
				com.norletor.softdatacable.GlobalState.setAppContext(ctx);
		}		
	}

	@Override
	public void onDestroy()
	{
		// Peers are notified and notifications cleared before stopping is set. The server thread
		// is then interrupted and given up to 10 s to finish.
		notifyEndOfWorld();
		cancelNotifications();
		log.l(4,"onDestroy() Stopping server");
		this.stopping = true;

		if (this.serverThread == null)
		{
			log.l(5,"Stopping with null serverThread");
		}
		else
		{
			this.serverThread.interrupt();

			try
			{
				this.serverThread.join(10000);
			}
			catch (InterruptedException e) { } // Ignored.

			if (this.serverThread.isAlive())
			{
				// The field stays non-null here, so isRunning keeps reporting true.
				log.l(5,"Server thread failed to exit");
				// it may still exit eventually if we just leave
				// it running

			}
			else
			{
				log.d("serverThread join()ed ok");
				this.serverThread = null;
			}

			try
			{
				// Closing a ServerSocket makes an accept() blocked on it throw, which is what ends
				// the listener threads. The first IOException skips the remaining closes.
				if (this.listenSocket != null)
				{
					log.l(4,"Closing listenSocket");
					this.listenSocket.close();

				}

				if (this.a2aCmdSocket != null)
				{
					log.l(4,"Closing a2aCmdSocket");
					this.a2aCmdSocket.close();

				}

				if(this.multicastListenSocket != null)
				{
					log.l(4,"Closing multicastListenSocket");
					this.multicastListenSocket.close();
				}
			}
			catch (IOException e) { } // Ignore.

			if (wifiLock != null)
			{
				wifiLock.release();
				wifiLock = null;
			}
			log.d("A2AServerService.onDestroy() finished");
		}

	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		// Reset before the new thread starts so its loop runs; any earlier server thread is
		// interrupted and waited on for up to 500 ms first.
		this.stopping = false;

		if (serverThread != null)
		{
			try
			{
				serverThread.interrupt();
				serverThread.join(500);
				serverThread = null;
			}
			catch (InterruptedException iEx){ /*just go on*/ }
			catch (Exception e) {/*just go on*/}
		}

		log.l(3,"Creating server thread");
		this.serverThread = new Thread(this);
		this.serverThread.start();
	}
	
	@Override
	public void run()
	{
		log.l(3, "Server thread running");

		// A config failure stops the service before any socket is opened.
		if(!loadConfig())
		{
			shutdownService();
			return;
		}

		Boolean ready = false;
		Integer retryCount  = 0;
		// With maxRetries at 1 the loop makes a single attempt; on failure the port is raised by
		// one, and the next loadConfig sets it back to 18888.
		Integer maxRetries  = 1;

		while (! ready && retryCount < maxRetries)
		{
			try
			{
				this.openServerSockets();
				ready = true;
			}
			catch (IOException ioe)
			{
				log.l(5,"Error opening port, check your network connection.");
				ioe.printStackTrace();
				this.setServerPort( this.serverPort + 1 );
				ready = false;
				retryCount++;
			}
		}

		if(!ready)
		{
			shutdownService();
			return;
		}

		acquireWakeLock();
		log.l(4,"A2AServerService ready");
		
		int listenWaitMs  = 1000;

		// Each pass joins listener threads that have died, starts new ones on the same sockets,
		// prunes finished sessions and sleeps 1000 ms; stopping is checked once per pass.
		while(!this.stopping)
		{
			// Check for crashed listen threads and join() them, so that
			// we release resources, and are ready to attempt a recovery
			// of the listen port.
			if ( (wifiListener != null) && (wifiListener.isAlive() == false) )
			{
				log.l(3,"Joining crashed wifiListener thread");
				try
				{
					wifiListener.join();
				}
				catch (InterruptedException iEx)
				{ }
				wifiListener = null;
			}

			if ( (a2aCmdListener != null) && (a2aCmdListener.isAlive() == false) )
			{
				log.l(3,"Joining crashed m_a2aCmdListener thread");
				try
				{
					a2aCmdListener.join();
				}
				catch (InterruptedException iEx)
				{ }
				a2aCmdListener = null;
			}

			if ( (udpListener != null) && (udpListener.isAlive() == false) )
			{
				log.l(3,"Joining crashed udpListener thread");
				try
				{
					udpListener.join();
				}
				catch (InterruptedException iEx)
				{ }
				udpListener = null;
			}

			if(a2aCmdListener == null)
			{
				// The last argument is 1 for the command socket and 0 for the main listen socket.
				a2aCmdListener             = new TcpListenerThread(a2aCmdSocket, this,1);
				a2aCmdListener.start();
			}		
			if (wifiListener == null)
			{
				wifiListener             = new TcpListenerThread(listenSocket, this,0);
				wifiListener.start();
			}			
			if (udpListener == null )
			{
				udpListener = new UdpListenerThread(multicastListenSocket,this);
				udpListener.start();
			}
			
			this.cleanupFinishedSessions();
						
			Util.sleepIgnoreInterupt(listenWaitMs);

		} // while (! this.stopping)


		// Orderly shutdown - typically initiated from onDestroy()
		// ---------------
		terminateSessions();

		if (wifiListener != null)
		{
			wifiListener.closeListener(); // Should return fast.
			wifiListener = null;
		}

		if (udpListener != null)
		{
			udpListener.closeListener(); // Should return fast.
			udpListener = null;
		}

		// Cleared so a later onStart does not see a stale stop request.
		this.stopping = false;
		log.l(3,"Exiting cleanly, returning from run()");

		cancelNotifications();
		releaseWakeLock();
		releaseWifiLock();
	}

	@Override
	public void updServerRcvProgress(int sessionId, String fileName, long fileProgress, boolean complete, String errString, String speed) {
		
		// Code 14 carries fileName, errString, fileProgress and complete, plus fromImei taken from
		// the session whose data thread has this sessionId, or "" when none matches.
		Message msg = Message.obtain();
		msg.what = 14;
		Bundle bundle = new Bundle();
		bundle.putString("fileName", fileName);
		bundle.putString("errString", errString);
		bundle.putLong("fileProgress", fileProgress);
		bundle.putBoolean("complete", complete);
		
		String fromImei="";;
		synchronized (this)
		{
			for (SessionInfo si:sessions)
			{
				if(si.dataThread != null && si.dataThread.m_sessionId == sessionId)
				{
					fromImei = si.meid;
					break;
				}
			}
		}
		
		bundle.putString("fromImei", fromImei); 
		
		msg.obj = bundle;
		
		synchronized (clients) {
			for (int i = 0; i < clients.size(); i++) {
				try {
					clients.get(i).send(Message.obtain(msg));
				} catch (RemoteException e) {
					clients.remove(i);
					i--;
				}
			}
		}
	}

	@Override
	public void updPushProgress(int sessionId, String filename,
			long progress, long maxLength, boolean complete, String error, String speed) {

		// Code 12 carries every argument under push_ keys, plus push_toImei taken from the session
		// whose data thread has this sessionId, or "" when none matches.
		Message msg = Message.obtain();
		msg.what = 12;
		Bundle bundle = new Bundle();
		bundle.putInt("push_sessionId", sessionId);
		bundle.putString("push_filename", filename);
		bundle.putLong("push_progress", progress);
		bundle.putLong("push_maxLength", maxLength);
		bundle.putBoolean("push_complete", complete);
		bundle.putString("push_error", error);
		bundle.putString("push_speed", speed);

		String toImei="";
		synchronized (this)
		{
			for (SessionInfo si:sessions)
			{
				if(si.dataThread != null && si.dataThread.m_sessionId == sessionId)
				{
					toImei = si.meid;
					break;
				}
			}
		}

		bundle.putString("push_toImei", toImei);

		msg.obj = bundle;
		
		synchronized (clients) {
			for (int i = 0; i < clients.size(); i++) {
				try {
					clients.get(i).send(Message.obtain(msg));
				} catch (Exception e) {
					clients.remove(i);
					i--;
					e.printStackTrace();
				}
			}
		}
		
	}
	
}
