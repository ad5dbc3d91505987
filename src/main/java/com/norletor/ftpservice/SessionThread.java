package com.norletor.ftpservice;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.util.Log;

import com.norletor.apdatacable.A2AServerService;
import com.norletor.filemanager.filedialog.util.FileUtils;
import com.norletor.softdatacable.GlobalState;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * One connection of the phone's servers. Four kinds, chosen by the constructor:
 * - an FTP session of FTPServerService (a PC client or browser);
 * - an A2A data session on 18888 (mode 1): FTP for a peer phone that logs in with
 *   A2AServerService's user and password, with /ReceivedFiles mapped to the received-files folder;
 * - an A2A command session on 18988 (mode 2), host side: reads the peer's 5000/5001/5100/5200
 *   lines, the host writes 9999/7777/5566/5555/EndOfWorld through writeString;
 * - the client side of a command session (FileManagerFragment): sends the connect line and
 *   hands the host's lines to an STReceiver.
 */
public class SessionThread extends Thread {

	public enum Source {
		LOCAL
	}

	/** Callbacks of the client side of a command session. */
	public interface STReceiver {
		void connectServerRsp(String ip, String username, String password);

		void forceDownload(String path, boolean isDirectory);

		void forceDownload(String path, boolean isDirectory, long size);

		void forceCancelTransfer();

		void serverDisconnected();
	}

	/** Callbacks of the host's command and data sessions. */
	public interface A2AReceiver {
		void newFilePushed(String path);

		void newFileReceived(String path);

		void userFileTransferStart(String name, long size, boolean autoAccept);

		void userFileTransferStart(String name, boolean autoAccept);

		void updServerRcvProgress(int sessionId, String fileName, long progress, boolean complete,
				String err, String speed);

		void updPushProgress(int sessionId, String filename, long progress, long maxLength,
				boolean complete, String error, String speed);
	}

	static final int MODE_FTP = 0;
	static final int MODE_A2A_DATA = 1;
	static final int MODE_A2A_CMD = 2;
	static final int MODE_A2A_CLIENT = 3;

	private static final String RECEIVED_DIR = "/ReceivedFiles";
	private static final int BUFFER_SIZE = 65536;
	private static final long PROGRESS_INTERVAL_MS = 500;

	private static int sessionCounter = 0;

	public int m_sessionId;

	protected MyLog log = new MyLog(getClass().getName());
	protected Socket cmdSocket;
	protected DataSocketFactory dataSocketFactory;
	protected Source source;
	private int mode;
	private A2AReceiver a2aReceiver;
	private STReceiver stReceiver;
	private String localUsername;
	private String localName;
	private String localDeviceName;
	private boolean autoStart;
	private String avatar;

	private BufferedReader in;
	private Writer out;
	private final Object writeLock = new Object();
	private final ExecutorService writer = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "SessionWriter");
			t.setDaemon(true);
			return t;
		}
	});
	private volatile boolean quitting = false;
	private volatile boolean remoteAccepted = false;
	private boolean disconnectReported = false;

	// FTP state
	private File rootDir = new File("/");
	private File receivedDir;
	private String loginUser;
	private String loginPassword;
	private boolean anonymousAllowed;
	private Context context;
	private boolean mediaScan;
	private String cwd = "/";
	private String userName;
	private boolean authenticated = false;
	private String renameFrom;
	private long restartOffset = 0;
	private volatile Socket dataSocket;

	/** An FTP session of FTPServerService. */
	public SessionThread(Socket socket, DataSocketFactory dataSocketFactory, Source source) {
		this(socket, dataSocketFactory, source, MODE_FTP);
	}

	/** A session of A2AServerService: mode 1 data (FTP for the peer), mode 2 command. */
	public SessionThread(Socket socket, DataSocketFactory dataSocketFactory, Source source,
			String localUsername, int mode, A2AReceiver receiver) {
		this(socket, dataSocketFactory, source, mode == 2 ? MODE_A2A_CMD : MODE_A2A_DATA);
		this.localUsername = localUsername;
		this.a2aReceiver = receiver;
	}

	/** The client side of a command session to a host's 18988. */
	public SessionThread(Socket socket, DataSocketFactory dataSocketFactory, Source source,
			String localName, String localDeviceName, boolean autoStart, STReceiver receiver,
			String avatar) {
		this(socket, dataSocketFactory, source, MODE_A2A_CLIENT);
		this.localName = localName;
		this.localDeviceName = localDeviceName;
		this.autoStart = autoStart;
		this.stReceiver = receiver;
		this.avatar = avatar;
	}

	private SessionThread(Socket socket, DataSocketFactory dataSocketFactory, Source source, int mode) {
		this.cmdSocket = socket;
		this.dataSocketFactory = dataSocketFactory;
		this.source = source;
		this.mode = mode;
		synchronized (SessionThread.class) {
			m_sessionId = ++sessionCounter;
		}
		try {
			out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
		} catch (IOException e) {
			log.l(Log.WARN, "No output stream: " + e);
		}
	}

	/** Login, root and media scan of an FTP session; set by FTPServerService before start(). */
	void setFtpConfig(File root, String user, String password, boolean anonymous, Context ctx,
			boolean scanMedia) {
		rootDir = root;
		loginUser = user;
		loginPassword = password;
		anonymousAllowed = anonymous;
		context = ctx;
		mediaScan = scanMedia;
	}

	public boolean isRemoteAccepted() {
		return remoteAccepted;
	}

	/**
	 * Sends a line (the caller gives the CRLF). Writes are queued in order on a writer thread,
	 * so the UI thread may call this.
	 */
	public void writeString(final String str) {
		try {
			writer.execute(new Runnable() {
				@Override
				public void run() {
					writeNow(str);
				}
			});
		} catch (Exception e) {
			log.l(Log.DEBUG, "Session closed, line dropped");
		}
	}

	/** Ends the session after the lines already queued are sent. */
	public void quit() {
		quitting = true;
		try {
			writer.execute(new Runnable() {
				@Override
				public void run() {
					closeSocket();
				}
			});
		} catch (Exception e) {
			closeSocket();
		}
	}

	public void closeSocket() {
		quitting = true;
		try {
			if (cmdSocket != null) {
				cmdSocket.close();
			}
		} catch (IOException e) {
		}
	}

	public void closeDataSocket() {
		if (dataSocketFactory != null) {
			dataSocketFactory.close();
		}
		Socket s = dataSocket;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
			}
			dataSocket = null;
		}
	}

	/** background true closes on a background task, as the UI thread must not do it. */
	public void closeSocket(boolean background) {
		if (background) {
			quitting = true;
			new SocketCloseTask(this, false).execute();
		} else {
			closeSocket();
		}
	}

	public void closeDataSocket(boolean background) {
		if (background) {
			new SocketCloseTask(this, true).execute();
		} else {
			closeDataSocket();
		}
	}

	private void writeNow(String str) {
		synchronized (writeLock) {
			try {
				out.write(str);
				out.flush();
			} catch (Exception e) {
				log.l(Log.DEBUG, "Write failed: " + e);
			}
		}
	}

	private void reply(String line) {
		writeNow(line + "\r\n");
	}

	@Override
	public void run() {
		try {
			in = new BufferedReader(new InputStreamReader(cmdSocket.getInputStream(), "UTF-8"));
			dataSocketFactory.setLocalIp(cmdSocket.getLocalAddress());
			switch (mode) {
			case MODE_A2A_CMD:
				runHostCommands();
				break;
			case MODE_A2A_CLIENT:
				runClientCommands();
				break;
			case MODE_A2A_DATA:
				rootDir = GlobalState.getDataDirectory() != null ? GlobalState.getDataDirectory()
						: new File("/");
				Context ctx = GlobalState.getAppContext();
				if (ctx != null) {
					receivedDir = new File(FileUtils.getReceivedFilesDir(ctx));
				}
				runFtp();
				break;
			default:
				runFtp();
				break;
			}
		} catch (IOException e) {
			log.l(Log.DEBUG, "Session ended: " + e);
		} finally {
			closeDataSocket();
			closeSocket();
			writer.shutdown();
			if (mode == MODE_FTP) {
				UiUpdater.updateClients();
			}
		}
	}

	// ---------------------------------------------------------------- A2A command sessions

	private void runHostCommands() throws IOException {
		String line;
		while (!quitting && (line = in.readLine()) != null) {
			line = line.trim();
			if (line.length() == 0 || a2aReceiver == null) {
				continue;
			}
			String[] parts = line.split(":");
			String name = parts.length > 1 ? parts[1] : "";
			if (parts[0].equals("5000")) {
				a2aReceiver.newFileReceived(name);
			} else if (parts[0].equals("5001")) {
				a2aReceiver.newFilePushed(name);
			} else if (parts[0].equals("5100")) {
				a2aReceiver.userFileTransferStart(name, true);
			} else if (parts[0].equals("5200")) {
				long size = -1;
				if (parts.length > 2) {
					try {
						size = Long.parseLong(parts[2]);
					} catch (NumberFormatException e) {
					}
				}
				if (size >= 0) {
					a2aReceiver.userFileTransferStart(name, size, false);
				} else {
					a2aReceiver.userFileTransferStart(name, false);
				}
			} else {
				log.l(Log.DEBUG, "Unknown command line: " + line);
			}
		}
	}

	private void runClientCommands() throws IOException {
		String model = (Build.MANUFACTURER + " " + Build.MODEL).replace(':', '-');
		StringBuilder hello = new StringBuilder("connect:");
		hello.append(localName).append(':').append(localDeviceName).append(':').append(model);
		if (autoStart) {
			hello.append(":nearby1");
		}
		if (avatar != null && avatar.length() > 0) {
			hello.append(':').append(avatar);
		}
		reply(hello.toString());
		try {
			String line;
			while (!quitting && (line = in.readLine()) != null) {
				line = line.trim();
				if (line.startsWith("9999:")) {
					String[] parts = line.split(":", 3);
					remoteAccepted = true;
					stReceiver.connectServerRsp(cmdSocket.getInetAddress().getHostAddress(),
							parts[1], parts.length > 2 ? parts[2] : "");
				} else if (line.startsWith("7777")) {
					remoteAccepted = false;
					break;
				} else if (line.startsWith("5566")) {
					stReceiver.forceCancelTransfer();
				} else if (line.startsWith("5555:")) {
					handleFileOffer(line.substring(5));
				} else if (line.equals("EndOfWorld")) {
					break;
				}
			}
		} finally {
			// A close this side asked for (closeSocket) is no news to the screen.
			if (!quitting && !disconnectReported) {
				disconnectReported = true;
				stReceiver.serverDisconnected();
			}
		}
	}

	/** "path:dir", "path:file:length" or "path:file"; the path may hold colons. */
	private void handleFileOffer(String offer) {
		if (offer.endsWith(":dir")) {
			stReceiver.forceDownload(offer.substring(0, offer.length() - 4), true);
			return;
		}
		int idx = offer.lastIndexOf(":file:");
		if (idx >= 0) {
			try {
				long size = Long.parseLong(offer.substring(idx + 6));
				stReceiver.forceDownload(offer.substring(0, idx), false, size);
				return;
			} catch (NumberFormatException e) {
			}
		}
		if (offer.endsWith(":file")) {
			stReceiver.forceDownload(offer.substring(0, offer.length() - 5), false);
		} else if (idx >= 0) {
			stReceiver.forceDownload(offer.substring(0, idx), false);
		}
	}

	// ---------------------------------------------------------------- FTP

	private void runFtp() throws IOException {
		reply("220 SDC FTP server ready");
		String line;
		while (!quitting && (line = in.readLine()) != null) {
			if (!handleFtpCommand(line)) {
				break;
			}
		}
	}

	/** Returns false after QUIT. */
	private boolean handleFtpCommand(String line) {
		int sp = line.indexOf(' ');
		String cmd = (sp < 0 ? line : line.substring(0, sp)).trim().toUpperCase(Locale.US);
		String arg = sp < 0 ? "" : line.substring(sp + 1);
		if (cmd.equals("PASS")) {
			log.l(Log.DEBUG, "FTP < PASS ***");
		} else {
			log.l(Log.DEBUG, "FTP < " + line);
		}

		if (!authenticated && !cmd.equals("USER") && !cmd.equals("PASS") && !cmd.equals("QUIT")
				&& !cmd.equals("SYST") && !cmd.equals("FEAT") && !cmd.equals("OPTS")
				&& !cmd.equals("NOOP")) {
			reply("530 Please log in with USER and PASS.");
			return true;
		}

		if (cmd.equals("USER")) {
			userName = arg;
			authenticated = false;
			reply("331 Password required for " + arg + ".");
		} else if (cmd.equals("PASS")) {
			if (userName == null) {
				reply("503 Login with USER first.");
			} else if (checkLogin(userName, arg)) {
				authenticated = true;
				reply("230 Login successful.");
			} else {
				reply("530 Login incorrect.");
			}
		} else if (cmd.equals("SYST")) {
			reply("215 UNIX Type: L8");
		} else if (cmd.equals("FEAT")) {
			writeNow("211-Features:\r\n SIZE\r\n MDTM\r\n REST STREAM\r\n UTF8\r\n211 End\r\n");
		} else if (cmd.equals("OPTS")) {
			if (arg.toUpperCase(Locale.US).startsWith("UTF8")) {
				reply("200 UTF8 mode always on.");
			} else {
				reply("501 Option not understood.");
			}
		} else if (cmd.equals("TYPE")) {
			reply("200 Type set to " + arg + ".");
		} else if (cmd.equals("MODE") || cmd.equals("STRU")) {
			reply("200 OK.");
		} else if (cmd.equals("PWD") || cmd.equals("XPWD")) {
			reply("257 \"" + cwd.replace("\"", "\"\"") + "\" is the current directory.");
		} else if (cmd.equals("CWD") || cmd.equals("XCWD")) {
			changeDirectory(resolve(arg));
		} else if (cmd.equals("CDUP") || cmd.equals("XCUP")) {
			changeDirectory(resolve(".."));
		} else if (cmd.equals("PASV")) {
			doPasv(false);
		} else if (cmd.equals("EPSV")) {
			doPasv(true);
		} else if (cmd.equals("PORT")) {
			doPort(arg);
		} else if (cmd.equals("LIST") || cmd.equals("NLST")) {
			doList(arg, cmd.equals("NLST"));
		} else if (cmd.equals("RETR")) {
			doRetr(arg);
		} else if (cmd.equals("STOR")) {
			doStor(arg, false);
		} else if (cmd.equals("APPE")) {
			doStor(arg, true);
		} else if (cmd.equals("REST")) {
			try {
				restartOffset = Long.parseLong(arg.trim());
				reply("350 Restarting at " + restartOffset + ".");
			} catch (NumberFormatException e) {
				reply("501 Bad offset.");
			}
		} else if (cmd.equals("DELE")) {
			File f = toFile(resolve(arg));
			reply(f.isFile() && f.delete() ? "250 File deleted." : "550 Cannot delete file.");
		} else if (cmd.equals("MKD") || cmd.equals("XMKD")) {
			String path = resolve(arg);
			File f = toFile(path);
			if (!f.exists() && f.mkdir()) {
				reply("257 \"" + path.replace("\"", "\"\"") + "\" created.");
			} else {
				reply("550 Cannot create directory.");
			}
		} else if (cmd.equals("RMD") || cmd.equals("XRMD")) {
			File f = toFile(resolve(arg));
			reply(f.isDirectory() && f.delete() ? "250 Directory removed." : "550 Cannot remove directory.");
		} else if (cmd.equals("RNFR")) {
			String path = resolve(arg);
			if (toFile(path).exists()) {
				renameFrom = path;
				reply("350 Ready for RNTO.");
			} else {
				reply("550 No such file.");
			}
		} else if (cmd.equals("RNTO")) {
			if (renameFrom == null) {
				reply("503 RNFR first.");
			} else {
				boolean ok = toFile(renameFrom).renameTo(toFile(resolve(arg)));
				renameFrom = null;
				reply(ok ? "250 Renamed." : "553 Rename failed.");
			}
		} else if (cmd.equals("SIZE")) {
			File f = toFile(resolve(arg));
			reply(f.isFile() ? "213 " + f.length() : "550 No such file.");
		} else if (cmd.equals("MDTM")) {
			File f = toFile(resolve(arg));
			if (f.exists()) {
				SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
				fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
				reply("213 " + fmt.format(new Date(f.lastModified())));
			} else {
				reply("550 No such file.");
			}
		} else if (cmd.equals("NOOP")) {
			reply("200 NOOP ok.");
		} else if (cmd.equals("ABOR")) {
			closeDataSocket();
			reply("226 ABOR ok.");
		} else if (cmd.equals("QUIT")) {
			reply("221 Goodbye.");
			return false;
		} else {
			reply("502 Command not implemented.");
		}
		return true;
	}

	private boolean checkLogin(String user, String password) {
		if (mode == MODE_A2A_DATA) {
			String u = A2AServerService.getAccessKey();
			String p = A2AServerService.getAccessSecret();
			return u != null && p != null && u.equals(user) && p.equals(password);
		}
		if (anonymousAllowed) {
			return true;
		}
		return loginUser != null && loginPassword != null && loginUser.equals(user)
				&& loginPassword.equals(password);
	}

	/** The absolute virtual path for an argument, never above "/". */
	private String resolve(String arg) {
		arg = arg == null ? "" : arg.trim();
		String path = arg.startsWith("/") ? arg : (cwd.endsWith("/") ? cwd : cwd + "/") + arg;
		List<String> parts = new ArrayList<String>();
		for (String seg : path.split("/")) {
			if (seg.length() == 0 || seg.equals(".")) {
				continue;
			}
			if (seg.equals("..")) {
				if (!parts.isEmpty()) {
					parts.remove(parts.size() - 1);
				}
			} else {
				parts.add(seg);
			}
		}
		StringBuilder sb = new StringBuilder();
		for (String seg : parts) {
			sb.append('/').append(seg);
		}
		return sb.length() == 0 ? "/" : sb.toString();
	}

	private File toFile(String path) {
		if (receivedDir != null && (path.equals(RECEIVED_DIR) || path.startsWith(RECEIVED_DIR + "/"))) {
			receivedDir.mkdirs();
			return new File(receivedDir, path.substring(RECEIVED_DIR.length()));
		}
		return new File(rootDir, path);
	}

	private void changeDirectory(String path) {
		if (toFile(path).isDirectory()) {
			cwd = path;
			reply("250 Directory changed to " + path + ".");
		} else {
			reply("550 No such directory.");
		}
	}

	private void doPasv(boolean extended) {
		int port = dataSocketFactory.onPasv();
		InetAddress addr = dataSocketFactory.getPasvIp();
		if (port == 0) {
			reply("425 Cannot open passive connection.");
		} else if (extended) {
			reply("229 Entering Extended Passive Mode (|||" + port + "|)");
		} else if (!(addr instanceof Inet4Address)) {
			dataSocketFactory.close();
			reply("425 Use EPSV.");
		} else {
			byte[] b = addr.getAddress();
			reply("227 Entering Passive Mode (" + (b[0] & 0xff) + "," + (b[1] & 0xff) + ","
					+ (b[2] & 0xff) + "," + (b[3] & 0xff) + "," + (port >> 8) + "," + (port & 0xff) + ")");
		}
	}

	private void doPort(String arg) {
		String[] f = arg.trim().split(",");
		try {
			if (f.length != 6) {
				throw new NumberFormatException();
			}
			byte[] b = new byte[4];
			for (int i = 0; i < 4; i++) {
				b[i] = (byte) Integer.parseInt(f[i].trim());
			}
			int port = Integer.parseInt(f[4].trim()) * 256 + Integer.parseInt(f[5].trim());
			InetAddress dest = InetAddress.getByAddress(b);
			// Data goes only to the client that holds this session.
			if (!dest.equals(cmdSocket.getInetAddress())) {
				reply("500 PORT to a foreign address refused.");
				return;
			}
			dataSocketFactory.onPort(dest, port);
			reply("200 PORT command successful.");
		} catch (Exception e) {
			reply("501 Bad PORT argument.");
		}
	}

	private Socket openData() {
		reply("150 Opening data connection.");
		Socket s = dataSocketFactory.onTransfer();
		dataSocket = s;
		if (s == null) {
			reply("425 Cannot open data connection.");
		}
		return s;
	}

	private void finishData(Socket s, boolean ok) {
		try {
			s.close();
		} catch (IOException e) {
		}
		dataSocket = null;
		reply(ok ? "226 Transfer complete." : "426 Connection closed; transfer aborted.");
	}

	private void doList(String arg, boolean namesOnly) {
		// Options such as "-la" are dropped.
		String target = arg.trim();
		while (target.startsWith("-")) {
			int sp = target.indexOf(' ');
			target = sp < 0 ? "" : target.substring(sp + 1).trim();
		}
		File dir = toFile(resolve(target));
		if (!dir.exists()) {
			reply("550 No such file or directory.");
			return;
		}
		File[] files = dir.isDirectory() ? dir.listFiles() : new File[] { dir };
		if (files == null) {
			files = new File[0];
		}
		StringBuilder sb = new StringBuilder();
		for (File f : files) {
			sb.append(namesOnly ? f.getName() : listLine(f)).append("\r\n");
		}
		Socket s = openData();
		if (s == null) {
			return;
		}
		boolean ok = true;
		try {
			OutputStream os = s.getOutputStream();
			byte[] bytes = sb.toString().getBytes("UTF-8");
			os.write(bytes);
			os.flush();
			dataSocketFactory.reportTraffic(bytes.length);
		} catch (IOException e) {
			ok = false;
		}
		finishData(s, ok);
	}

	private static String listLine(File f) {
		long time = f.lastModified();
		boolean recent = Math.abs(System.currentTimeMillis() - time) < 180L * 24 * 3600 * 1000;
		SimpleDateFormat fmt = new SimpleDateFormat(recent ? "MMM dd HH:mm" : "MMM dd  yyyy", Locale.US);
		String perms = (f.isDirectory() ? "d" : "-") + (f.canRead() ? "r" : "-") + (f.canWrite() ? "w" : "-")
				+ (f.isDirectory() ? "x" : "-") + "r--r--";
		return perms + " 1 owner group " + (f.isDirectory() ? 0 : f.length()) + " " + fmt.format(new Date(time))
				+ " " + f.getName();
	}

	private void doRetr(String arg) {
		File f = toFile(resolve(arg));
		long offset = restartOffset;
		restartOffset = 0;
		if (!f.isFile()) {
			reply("550 No such file.");
			return;
		}
		Socket s = openData();
		if (s == null) {
			return;
		}
		Progress progress = new Progress(true, f.getAbsolutePath(), f.length());
		InputStream is = null;
		String error = null;
		try {
			is = new FileInputStream(f);
			if (offset > 0) {
				is.skip(offset);
			}
			OutputStream os = s.getOutputStream();
			byte[] buf = new byte[BUFFER_SIZE];
			long done = offset;
			int n;
			while ((n = is.read(buf)) > 0) {
				os.write(buf, 0, n);
				done += n;
				dataSocketFactory.reportTraffic(n);
				progress.report(done, false, null);
			}
			os.flush();
			progress.report(done, true, null);
		} catch (IOException e) {
			error = e.getMessage() != null ? e.getMessage() : e.toString();
			progress.report(-1, true, error);
		} finally {
			closeQuietly(is);
		}
		finishData(s, error == null);
	}

	private void doStor(String arg, boolean append) {
		File f = toFile(resolve(arg));
		long offset = restartOffset;
		restartOffset = 0;
		File parent = f.getParentFile();
		if (f.isDirectory() || parent == null || !parent.isDirectory()) {
			reply("553 Cannot store there.");
			return;
		}
		Socket s = openData();
		if (s == null) {
			return;
		}
		Progress progress = new Progress(false, f.getAbsolutePath(), 0);
		RandomAccessFile raf = null;
		String error = null;
		long done = 0;
		try {
			raf = new RandomAccessFile(f, "rw");
			if (append) {
				raf.seek(raf.length());
			} else {
				raf.setLength(offset > 0 ? Math.min(offset, raf.length()) : 0);
				raf.seek(raf.length());
			}
			done = raf.length();
			InputStream is = s.getInputStream();
			byte[] buf = new byte[BUFFER_SIZE];
			int n;
			while ((n = is.read(buf)) > 0) {
				raf.write(buf, 0, n);
				done += n;
				dataSocketFactory.reportTraffic(n);
				progress.report(done, false, null);
			}
		} catch (IOException e) {
			error = e.getMessage() != null ? e.getMessage() : e.toString();
		} finally {
			closeQuietly(raf);
		}
		progress.report(done, true, error);
		finishData(s, error == null);
		if (error == null && mode == MODE_FTP && mediaScan && context != null) {
			try {
				MediaScannerConnection.scanFile(context, new String[] { f.getAbsolutePath() }, null, null);
			} catch (Exception e) {
				log.l(Log.DEBUG, "Media scan failed: " + e);
			}
		}
	}

	private static void closeQuietly(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Progress of one transfer to the screens: at most one message per 500 ms while it runs and
	 * exactly one final message with complete true.
	 */
	private class Progress {
		final boolean sending;
		final String fileName;
		final long maxLength;
		final long start = System.currentTimeMillis();
		long lastReport = 0;
		long lastBytes = 0;
		boolean finished = false;

		Progress(boolean sending, String fileName, long maxLength) {
			this.sending = sending;
			this.fileName = fileName;
			this.maxLength = maxLength;
		}

		void report(long bytes, boolean complete, String error) {
			if (finished) {
				return;
			}
			long now = System.currentTimeMillis();
			if (!complete && now - lastReport < PROGRESS_INTERVAL_MS) {
				return;
			}
			if (bytes < 0) {
				bytes = lastBytes;
			}
			lastReport = now;
			lastBytes = bytes;
			finished = complete;
			long elapsed = Math.max(1, now - start);
			String speed = formatSpeed(bytes * 1000 / elapsed);
			if (mode == MODE_FTP) {
				// An upload's length is known only at its end: until then the size so far is its
				// length, and no position in it is given.
				UiUpdater.updateProgress(sending, fileName, sending || complete ? bytes : 0,
						sending ? maxLength : bytes, complete, error, speed);
			} else if (a2aReceiver != null) {
				if (sending) {
					a2aReceiver.updPushProgress(m_sessionId, fileName, bytes, maxLength, complete, error, speed);
				} else {
					a2aReceiver.updServerRcvProgress(m_sessionId, fileName, bytes, complete, error, speed);
				}
			}
		}
	}

	static String formatSpeed(long bytesPerSecond) {
		if (bytesPerSecond >= 1024 * 1024) {
			return String.format(Locale.US, "%.1f MB/s", bytesPerSecond / (1024.0 * 1024.0));
		}
		if (bytesPerSecond >= 1024) {
			return String.format(Locale.US, "%.1f KB/s", bytesPerSecond / 1024.0);
		}
		return bytesPerSecond + " B/s";
	}
}
