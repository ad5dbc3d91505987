/*
 * Stands in for the vendor's two HTTP servers the app talks to: the sync portal
 * (www.sync-portal.example: device registration, profile, buddies, nearby devices, reset password,
 * message relay, connect-PC, avatar and uploaded images) and the feed server
 * (www.feedserver.example: feed payloads, chunked uploads, crash reports).
 * One JDK HttpServer on 127.0.0.1 serves the paths of both hosts (they do not overlap), with all
 * state in memory. The app is pointed at it with -Dsdc.server.url=<baseUrl()>.
 *
 * Portal answers always come with HTTP 200; a refused call has "error" != 0 and "status" "NOK"
 * (that is what the app's listeners read). Feed answers that refuse use an HTTP error status, so
 * the app's Volley error listeners report "NOk".
 */
package vendorserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VendorServer {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	/** A registered device and its user's profile (the portal's account row). */
	public static final class Device {
		public final String imei;
		public String token, email, nickname = "", whatsup = "", model = "", brand = "", avatar = "";
		public String regId = "", bssid = "", locale = "";
		public long service, os, version, received, sent;
		public final Set<String> buddies = new LinkedHashSet<String>();

		Device(String imei) { this.imei = imei; }
	}

	/** A message relayed through the portal, kept for its recipient. */
	public static final class Message {
		public final String from, to, extra;
		public final Map<String, Object> content;
		public final long type, time = System.currentTimeMillis();

		Message(String from, String to, Map<String, Object> content, long type, String extra) {
			this.from = from; this.to = to; this.content = content; this.type = type; this.extra = extra;
		}
	}

	/** A chunked upload: started by a feed bundle, filled by chunks, closed by sendFinal. */
	static final class Upload {
		final String id, token, category, email, imei;
		final ByteArrayOutputStream data = new ByteArrayOutputStream();
		long size = -1;
		boolean done;
		String name;

		Upload(String id, String token, String category, String email, String imei) {
			this.id = id; this.token = token; this.category = category; this.email = email; this.imei = imei;
		}
	}

	/** A refused request: HTTP status, the "error" code and the reason sent back. */
	private static final class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int http, error;
		final Long offset;

		Fail(int http, int error, String reason, Long offset) {
			super(reason); this.http = http; this.error = error; this.offset = offset;
		}

		Fail(int http, int error, String reason) { this(http, error, reason, null); }
	}

	private final HttpServer http;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, Device> devices = new LinkedHashMap<String, Device>();
	private final Map<String, List<Message>> messages = new LinkedHashMap<String, List<Message>>();
	private final Map<String, Map<String, Object>> connectRequests = new LinkedHashMap<String, Map<String, Object>>();
	private final Map<String, String> passwords = new LinkedHashMap<String, String>();
	private final List<Map<String, Object>> feeds = new ArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> crashReports = new ArrayList<Map<String, Object>>();
	private final Map<String, Upload> uploads = new LinkedHashMap<String, Upload>();
	private int nextTag = 10001;

	private VendorServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				try {
					serve(ex);
				} finally {
					ex.close();
				}
			}
		});
	}

	/** Starts a server on 127.0.0.1; port 0 takes a free port. */
	public static VendorServer start(int port) throws IOException {
		VendorServer server = new VendorServer(port);
		server.http.start();
		return server;
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** Runs the server on the port given (default 8765) and prints its base URL. */
	public static void main(String[] args) throws IOException {
		VendorServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
		System.out.println(server.baseUrl());
	}

	// ---- read accessors for tests ----

	public synchronized List<Device> devices() { return new ArrayList<Device>(devices.values()); }

	public synchronized Device device(String imei) { return devices.get(imei); }

	public synchronized List<Message> messagesFor(String imei) {
		List<Message> list = messages.get(imei);
		return list == null ? Collections.<Message>emptyList() : new ArrayList<Message>(list);
	}

	public synchronized List<Map<String, Object>> crashReports() { return new ArrayList<Map<String, Object>>(crashReports); }

	/** Every decoded payload posted to /api/sendFeed/, crash reports included. */
	public synchronized List<Map<String, Object>> feeds() { return new ArrayList<Map<String, Object>>(feeds); }

	public synchronized Map<String, Object> connectRequest(String sid) { return connectRequests.get(sid); }

	public synchronized String password(String email) { return passwords.get(email); }

	/** Ids of the files uploaded and committed (avatars and images). */
	public synchronized List<String> files() {
		List<String> ids = new ArrayList<String>();
		for (Upload u : uploads.values())
			if (u.done) ids.add(u.id);
		return ids;
	}

	/** The bytes stored so far for an upload id, or null. */
	public synchronized byte[] file(String uuid) {
		Upload u = uploads.get(uuid);
		return u == null ? null : u.data.toByteArray();
	}

	// ---- dispatch ----

	private void serve(HttpExchange ex) throws IOException {
		// the raw target: "//anyness/..." (as the avatar URLs are built) would parse as a URI authority
		String path = ex.getRequestURI().toString().replaceFirst("^[a-z]+://[^/]*", "").replaceFirst("[?#].*", "");
		path = path.replaceAll("//+", "/");
		if (path.startsWith("/anyness/getProfileImg/") || path.startsWith("/anyness/getUploadedImg/")) {
			serveImage(ex, path);
			return;
		}
		String route = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		auth = auth == null ? "" : auth.startsWith("Token ") ? auth.substring(6) : auth;
		Map<String, Object> answer;
		int status = 200;
		try {
			if (!"POST".equals(ex.getRequestMethod())) throw new Fail(405, 9, "POST only");
			Map<String, Object> body;
			try {
				body = map(Json.parse(new String(readAll(ex.getRequestBody()), UTF8)));
			} catch (RuntimeException e) {
				throw new Fail(400, 9, "body is not JSON");
			}
			synchronized (this) {
				answer = route(route, body, auth, ex.getRequestHeaders().getFirst("Content-MD5"));
			}
		} catch (Fail f) {
			status = f.http;
			answer = new LinkedHashMap<String, Object>();
			answer.put("error", f.error);
			answer.put("status", "NOK");
			answer.put("result", "NOk");
			answer.put("reason", f.getMessage());
			answer.put("tips", f.getMessage());
			if (f.offset != null) answer.put("offset", f.offset);
		}
		byte[] out = Json.write(answer).getBytes(UTF8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		send(ex, status, out);
	}

	private Map<String, Object> route(String route, Map<String, Object> b, String auth, String contentMd5) {
		if (route.equals("/anyness/newRegistrationId")) return register(b, auth, true);
		if (route.equals("/anyness/sendRegistrationId")) return register(b, auth, false);
		if (route.equals("/anyness/updUserProfile")) return updateProfile(b, auth);
		if (route.equals("/anyness/resetPwd")) return resetPassword(b, auth);
		if (route.equals("/anyness/sendNotification")) return relay(b, auth);
		if (route.equals("/buddies/add") || route.equals("/buddies/remove")) return buddy(b, auth, route.endsWith("add"));
		if (route.equals("/buddies/getNearbyDevs")) return nearbyDevices(b, auth);
		if (route.equals("/connectpc")) return connectPc(b, auth);
		if (route.equals("/api/sendFeed")) return feed(b, auth, contentMd5);
		if (route.equals("/api/sendChunkData")) return chunk(b, auth);
		if (route.equals("/api/sendFinal")) return commit(b, auth);
		throw new Fail(404, 9, "no such endpoint: " + route);
	}

	// ---- sync portal ----

	/** A device known by imei whose token is the one it was issued. */
	private Device auth(String imei, String token) {
		Device d = devices.get(imei);
		if (d == null) throw new Fail(200, 2, "unknown device");
		if (!d.token.equals(token)) throw new Fail(200, 1, "wrong token");
		return d;
	}

	/**
	 * New registration (no saved token): the key is "md5hex(email+"valsadex.com"+imei) id1 email id2 imei";
	 * a device the portal already knows gets its old profile back (updProfile 1). Both get a new token.
	 * Known registration: the issued token is required.
	 */
	private Map<String, Object> register(Map<String, Object> b, String auth, boolean fresh) {
		String imei = str(b, "imei"), email = str(b, "email"), nickname = str(b, "nickname");
		Map<String, Object> out = ok();
		Device d;
		if (fresh) {
			// the key names email and imei itself (an email the app had as null is "null" there)
			Matcher key = Pattern.compile("([0-9a-f]{32}) id1 (.*) id2 (.*)").matcher(auth);
			if (imei.isEmpty() || !key.matches() || !key.group(3).equals(imei)
					|| !key.group(1).equals(md5Hex((key.group(2) + "valsadex.com" + imei).getBytes(UTF8))))
				throw new Fail(200, 1, "wrong registration key");
			d = devices.get(imei);
			if (d != null) {
				out.put("updProfile", 1);
				out.put("old_email", d.email);
				out.put("old_nick", d.nickname);
				out.put("old_whatsup", d.whatsup);
				out.put("old_avatar", d.avatar);
			} else {
				d = new Device(imei);
				d.email = email.startsWith("#") ? email : "#" + nextTag++;
				d.nickname = nickname;
				devices.put(imei, d);
			}
			d.token = newId();
			out.put("token", d.token);
		} else {
			d = auth(imei, auth);
			if (email.startsWith("#")) d.email = email;
			if (!nickname.isEmpty()) d.nickname = nickname;
		}
		d.service = num(b, "service", -1);
		d.regId = str(b, "reg_id");
		d.bssid = str(b, "bssid");
		d.model = str(b, "model");
		d.brand = str(b, "brand");
		d.locale = str(b, "locale");
		d.os = num(b, "os", 0);
		d.received = num(b, "received", 0);
		d.sent = num(b, "sent", 0);
		d.version = num(b, "version", 0);
		out.put("tag", d.email);
		out.put("https", 0);
		out.put("updAvlb", 0);
		out.put("updUrl", "");
		out.put("updContent", "");
		out.put("version", d.version);
		out.put("ad", 0);
		List<Object> nearby = new ArrayList<Object>();
		for (Device o : devices.values())
			if (o != d && !d.bssid.isEmpty() && d.bssid.equals(o.bssid)) nearby.add(describe(o));
		out.put("nearby", nearby);
		return out;
	}

	private Map<String, Object> updateProfile(Map<String, Object> b, String auth) {
		Device d = auth(str(b, "imei"), auth);
		if (b.containsKey("nickname")) d.nickname = str(b, "nickname");
		if (b.containsKey("email")) d.email = str(b, "email");
		if (b.containsKey("brand")) d.brand = str(b, "brand");
		if (b.containsKey("whatsup")) d.whatsup = str(b, "whatsup");
		return ok();
	}

	/** Gives the user (email) a new password for the web desktop and returns it. */
	private Map<String, Object> resetPassword(Map<String, Object> b, String auth) {
		auth(str(b, "imei"), auth);
		String email = str(b, "email");
		boolean known = false;
		for (Device o : devices.values())
			known |= o.email.equals(email);
		if (!known) throw new Fail(200, 3, "unknown user");
		String chars = "abcdefghijkmnpqrstuvwxyz23456789";
		StringBuilder pw = new StringBuilder();
		for (int i = 0; i < 8; i++)
			pw.append(chars.charAt(random.nextInt(chars.length())));
		passwords.put(email, pw.toString());
		Map<String, Object> out = ok();
		out.put("passwd", pw.toString());
		return out;
	}

	/** Keeps the message for each known recipient (the real portal pushed it by GCM). */
	private Map<String, Object> relay(Map<String, Object> b, String auth) {
		String from = str(b, "from");
		auth(from, auth);
		int stored = 0;
		for (Object to : list(b.get("to"))) {
			String imei = String.valueOf(to);
			if (!devices.containsKey(imei)) continue;
			if (!messages.containsKey(imei)) messages.put(imei, new ArrayList<Message>());
			messages.get(imei).add(new Message(from, imei, map(b.get("content")), num(b, "type", 0), str(b, "extra")));
			stored++;
		}
		if (stored == 0) throw new Fail(200, 2, "unknown device");
		Map<String, Object> out = ok();
		out.put("sent", stored);
		return out;
	}

	private Map<String, Object> buddy(Map<String, Object> b, String auth, boolean add) {
		Device d = auth(str(b, "imei"), auth);
		String buddy = str(b, "buddy_imei");
		if (add && !devices.containsKey(buddy)) throw new Fail(200, 2, "unknown device");
		if (add) d.buddies.add(buddy);
		else d.buddies.remove(buddy);
		return ok();
	}

	/** The user's own devices (same email, this one included) and the device's buddies. */
	private Map<String, Object> nearbyDevices(Map<String, Object> b, String auth) {
		Device d = auth(str(b, "imei"), auth);
		String email = b.containsKey("email") ? str(b, "email") : d.email;
		Map<String, Device> found = new LinkedHashMap<String, Device>();
		for (Device o : devices.values())
			if (o.email.equals(email)) found.put(o.imei, o);
		for (String imei : d.buddies)
			if (devices.containsKey(imei)) found.put(imei, devices.get(imei));
		List<Object> buddies = new ArrayList<Object>();
		for (Device o : found.values())
			buddies.add(describe(o));
		Map<String, Object> out = ok();
		out.put("buddies", buddies);
		return out;
	}

	/** The phone answers a PC's QR code (sid) with its FTP server's address; kept per sid for the PC. */
	private Map<String, Object> connectPc(Map<String, Object> b, String auth) {
		auth(str(b, "id"), auth);
		String sid = str(b, "sid");
		if (sid.isEmpty()) throw new Fail(200, 4, "no PC session id");
		connectRequests.put(sid, b);
		Map<String, Object> out = ok();
		out.put("status", "OK");
		out.put("tips", "The PC has been sent ftp://" + str(b, "host") + ":" + str(b, "port"));
		return out;
	}

	// ---- feed server ----

	/** A Base64 JSON payload: a crash report, an upload bundle (answered with the upload's uuid) or an event. */
	private Map<String, Object> feed(Map<String, Object> b, String auth, String contentMd5) {
		String text, md5 = null;
		Map<String, Object> feed;
		try {
			text = new String(Base64.getMimeDecoder().decode(str(b, "payload")), UTF8);
			feed = map(Json.parse(text));
			if (contentMd5 != null) md5 = new String(Base64.getMimeDecoder().decode(contentMd5.trim()), UTF8).trim();
		} catch (RuntimeException e) {
			throw new Fail(400, 9, "payload or Content-MD5 is not Base64 (JSON)");
		}
		// Content-MD5 carries Base64 of the md5 hex of the payload's JSON text
		if (md5 != null && !md5.equals(md5Hex(text.getBytes(UTF8))))
			throw new Fail(400, 8, "Content-MD5 does not match");
		feeds.add(feed);
		Map<String, Object> inner = map(feed.get("payload"));
		String category = str(feed, "category");
		if (category.isEmpty()) category = str(inner, "category");
		if (category.isEmpty()) category = str(map(feed.get("header")), "category");
		String id = newId();
		if (category.equals("cr")) {
			crashReports.add(feed);
		} else if (feed.get("payload") instanceof Map) {
			if (deviceByToken(auth) == null) throw new Fail(401, 1, "wrong token");
			uploads.put(id, new Upload(id, auth, category, str(inner, "email"), str(map(feed.get("header")), "imei")));
		}
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		out.put("result", "Ok");
		out.put("uuid", id);
		return out;
	}

	private Upload upload(Map<String, Object> b, String auth) {
		Upload u = uploads.get(str(b, "uuid"));
		if (u == null) throw new Fail(404, 5, "unknown upload");
		if (!u.token.equals(auth)) throw new Fail(401, 1, "wrong token");
		return u;
	}

	/** Appends a chunk at the offset stored so far; answers the new offset. */
	private Map<String, Object> chunk(Map<String, Object> b, String auth) {
		Upload u = upload(b, auth);
		long offset = num(b, "offset", -1), size = num(b, "size", -1), stored = u.data.size();
		byte[] data;
		try {
			data = Base64.getMimeDecoder().decode(str(b, "data"));
		} catch (IllegalArgumentException e) {
			throw new Fail(400, 9, "data is not Base64");
		}
		if (u.done) throw new Fail(409, 6, "upload already committed", stored);
		if (offset != stored) throw new Fail(409, 6, "bad chunk offset", stored);
		if (size < 0 || u.size >= 0 && size != u.size || offset + data.length > size)
			throw new Fail(400, 7, "bad size", stored);
		if (!chunkMd5Ok(data, str(b, "md5"))) throw new Fail(400, 8, "chunk md5 does not match", stored);
		u.data.write(data, 0, data.length);
		u.size = size;
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		out.put("uuid", u.id);
		out.put("offset", (long) u.data.size());
		out.put("size", size);
		return out;
	}

	/** Commits a complete upload; type 100 makes it the sender's avatar. Answers the file's uuid only. */
	private Map<String, Object> commit(Map<String, Object> b, String auth) {
		Upload u = upload(b, auth);
		if (u.data.size() != num(b, "size", -1)) throw new Fail(409, 6, "upload incomplete", (long) u.data.size());
		u.done = true;
		u.name = str(b, "name");
		if (num(b, "type", 0) == 100) {
			Device d = deviceByToken(auth);
			if (d != null) d.avatar = u.id;
		}
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		out.put("result", "Ok");
		out.put("uuid", u.id);
		return out;
	}

	/**
	 * The app hashes a chunk after making a String of its bytes (default charset), so a binary chunk's
	 * md5 is that of the decoded text; the raw bytes' md5 is taken too.
	 */
	private static boolean chunkMd5Ok(byte[] data, String md5) {
		return md5.equals(md5Hex(data))
				|| md5.equals(md5Hex(new String(data, UTF8).getBytes(UTF8)))
				|| md5.equals(md5Hex(new String(data, Charset.defaultCharset()).getBytes(UTF8)));
	}

	/** GET .../getProfileImg/uuid=<uuid>&email=<email>/ (and getUploadedImg): a committed file's bytes. */
	private void serveImage(HttpExchange ex, String path) throws IOException {
		String uuid = "";
		for (String part : path.split("[/&]"))
			if (part.startsWith("uuid=")) uuid = URLDecoder.decode(part.substring(5), "UTF-8");
		byte[] bytes = null;
		synchronized (this) {
			Upload u = uploads.get(uuid);
			if (u != null && u.done) bytes = u.data.toByteArray();
		}
		if (bytes == null) {
			send(ex, 404, "no such image".getBytes(UTF8));
			return;
		}
		boolean png = bytes.length > 3 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
		ex.getResponseHeaders().set("Content-Type", png ? "image/png" : "image/jpeg");
		send(ex, 200, bytes);
	}

	// ---- helpers ----

	private Device deviceByToken(String token) {
		for (Device d : devices.values())
			if (token.equals(d.token)) return d;
		return null;
	}

	private static Map<String, Object> describe(Device d) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("imei", d.imei);
		m.put("nick", d.nickname);
		m.put("email", d.email);
		m.put("model", d.model);
		m.put("brand", d.brand);
		m.put("avatar", d.avatar);
		m.put("whatsup", d.whatsup);
		return m;
	}

	private static Map<String, Object> ok() {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("error", 0);
		m.put("status", "Ok");
		return m;
	}

	private String newId() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		return md5Hex(b);
	}

	private static String md5Hex(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(data))
				sb.append(String.format("%02x", x & 0xff));
			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String str(Map<String, Object> m, String key) {
		Object v = m.get(key);
		return v == null ? "" : String.valueOf(v);
	}

	private static long num(Map<String, Object> m, String key, long def) {
		Object v = m.get(key);
		if (v instanceof Number) return ((Number) v).longValue();
		try {
			return v == null ? def : Long.parseLong(String.valueOf(v));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> map(Object v) {
		return v instanceof Map ? (Map<String, Object>) v : new LinkedHashMap<String, Object>();
	}

	@SuppressWarnings("unchecked")
	private static List<Object> list(Object v) {
		return v instanceof List ? (List<Object>) v : new ArrayList<Object>();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; )
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	/** Just enough JSON: objects (LinkedHashMap), arrays (List), strings, Long/Double, booleans, null. */
	static final class Json {
		private final String s;
		private int i;

		private Json(String s) { this.s = s; }

		static Object parse(String text) {
			Json j = new Json(text);
			Object v = j.value();
			j.ws();
			if (j.i != text.length()) throw new IllegalArgumentException("trailing text at " + j.i);
			return v;
		}

		private void ws() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
		}

		private boolean skip(char c) {
			ws();
			if (i < s.length() && s.charAt(i) == c) { i++; return true; }
			return false;
		}

		private void expect(char c) {
			if (!skip(c)) throw new IllegalArgumentException("'" + c + "' expected at " + i);
		}

		private Object value() {
			ws();
			if (skip('{')) {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				if (skip('}')) return m;
				do {
					ws();
					String key = string();
					expect(':');
					m.put(key, value());
				} while (skip(','));
				expect('}');
				return m;
			}
			if (skip('[')) {
				List<Object> l = new ArrayList<Object>();
				if (skip(']')) return l;
				do l.add(value()); while (skip(','));
				expect(']');
				return l;
			}
			if (i < s.length() && s.charAt(i) == '"') return string();
			for (String word : new String[] {"true", "false", "null"})
				if (s.startsWith(word, i)) {
					i += word.length();
					return word.equals("null") ? null : Boolean.valueOf(word);
				}
			int start = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
			String n = s.substring(start, i);
			if (n.isEmpty()) throw new IllegalArgumentException("value expected at " + i);
			return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
		}

		private String string() {
			expect('"');
			StringBuilder sb = new StringBuilder();
			for (char c; (c = s.charAt(i++)) != '"'; ) {
				if (c != '\\') { sb.append(c); continue; }
				char e = s.charAt(i++);
				switch (e) {
				case 'n': sb.append('\n'); break;
				case 't': sb.append('\t'); break;
				case 'r': sb.append('\r'); break;
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
				default: sb.append(e);
				}
			}
			return sb.toString();
		}

		static String write(Object v) {
			StringBuilder sb = new StringBuilder();
			write(v, sb);
			return sb.toString();
		}

		private static void write(Object v, StringBuilder sb) {
			if (v instanceof Map) {
				sb.append('{');
				String sep = "";
				for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
					sb.append(sep);
					write(String.valueOf(e.getKey()), sb);
					sb.append(':');
					write(e.getValue(), sb);
					sep = ",";
				}
				sb.append('}');
			} else if (v instanceof Collection) {
				sb.append('[');
				String sep = "";
				for (Object o : (Collection<?>) v) {
					sb.append(sep);
					write(o, sb);
					sep = ",";
				}
				sb.append(']');
			} else if (v instanceof String) {
				sb.append('"');
				for (char c : ((String) v).toCharArray()) {
					if (c == '"' || c == '\\') sb.append('\\').append(c);
					else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
					else sb.append(c);
				}
				sb.append('"');
			} else {
				sb.append(String.valueOf(v));
			}
		}
	}
}
