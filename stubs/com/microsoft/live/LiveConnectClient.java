/* Working replacement for the Microsoft Live SDK's LiveConnectClient (the drive calls), on a folder of this machine
 * that plays the drive. The folder is named by the Java system property "sdc.live.drive"; unset, it is
 * <app files dir>/livedrive. Paths answered, with JSON shaped as the Live API answers them:
 *   GET  me/skydrive/quota              -> {quota, available}
 *   GET  me/skydrive/files, <id>/files  -> {data:[{id, name, type:"folder"|"file", size}]}
 *   GET  me/skydrive, <id>              -> {id, name, type, size}
 *   POST me/skydrive or <folder id> with {name, description} -> {id, name, type, size} (new folder)
 *   upload to me/skydrive or <folder id> -> {id, name, type, size}, with progress callbacks
 * API errors come in the result as {error:{code, message}} (e.g. resource_already_exists, resource_not_found);
 * I/O failures go to onError/onUploadFailed. Ids are "folder.root/<path>" and "file.root/<path>".
 * The work runs on a worker thread; every callback is delivered (see deliver). */
package com.microsoft.live;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveConnectClient {
	static final String DRIVE_PROPERTY = "sdc.live.drive";
	private static final String ROOT_PATH = "me/skydrive";
	private static final String ROOT_ID = "folder.root";
	/** How long a callback waits for the main looper before the delivering thread runs it itself. */
	private static final long MAIN_WAIT_MS = 1000;

	private final LiveConnectSession session;

	public LiveConnectClient(LiveConnectSession session) {
		this.session = session;
	}

	public LiveOperation getAsync(final String path, final LiveOperationListener listener) {
		final LiveOperation op = new LiveOperation("GET", path);
		start(new Runnable() {
			@Override
			public void run() {
				try {
					op.setResult(get(path));
				} catch (Exception e) {
					failed(op, listener, e);
					return;
				}
				completed(op, listener);
			}
		});
		return op;
	}

	public LiveOperation postAsync(final String path, final JSONObject body, final LiveOperationListener listener) {
		final LiveOperation op = new LiveOperation("POST", path);
		start(new Runnable() {
			@Override
			public void run() {
				try {
					op.setResult(createFolder(path, body));
				} catch (Exception e) {
					failed(op, listener, e);
					return;
				}
				completed(op, listener);
			}
		});
		return op;
	}

	public LiveOperation uploadAsync(final String path, final String filename, final File file,
			final LiveUploadOperationListener listener) {
		final LiveOperation op = new LiveOperation("PUT", path);
		start(new Runnable() {
			@Override
			public void run() {
				try {
					op.setResult(upload(path, filename, file, op, listener));
				} catch (final Exception e) {
					deliver(new Runnable() {
						@Override
						public void run() {
							listener.onUploadFailed(exception(e), op);
						}
					});
					return;
				}
				deliver(new Runnable() {
					@Override
					public void run() {
						listener.onUploadCompleted(op);
					}
				});
			}
		});
		return op;
	}

	// ---- the drive folder ----

	private File driveRoot() throws IOException {
		String name = System.getProperty(DRIVE_PROPERTY);
		File root;
		if (name != null && name.length() > 0) {
			root = new File(name);
		} else {
			Context context = session.context;
			root = new File(context.getFilesDir(), "livedrive");
		}
		if (!root.isDirectory() && !root.mkdirs()) {
			throw new IOException("cannot create drive folder " + root);
		}
		return root.getCanonicalFile();
	}

	/** Resolves "me/skydrive" or an id to a file inside the drive folder; null if it is no valid id. */
	private File resolve(String idOrPath) throws IOException {
		File root = driveRoot();
		if (ROOT_PATH.equals(idOrPath) || ROOT_ID.equals(idOrPath)) {
			return root;
		}
		String rel;
		if (idOrPath.startsWith(ROOT_ID + "/")) {
			rel = idOrPath.substring(ROOT_ID.length() + 1);
		} else if (idOrPath.startsWith("file.root/")) {
			rel = idOrPath.substring("file.root/".length());
		} else {
			return null;
		}
		for (String part : rel.split("/")) {
			if (part.length() == 0 || part.equals(".") || part.equals("..")) {
				return null;
			}
		}
		return new File(root, rel);
	}

	private String idOf(File f) throws IOException {
		File root = driveRoot();
		String rel = f.getCanonicalPath().substring(root.getPath().length()).replace(File.separatorChar, '/');
		if (rel.length() == 0) {
			return ROOT_ID;
		}
		return (f.isDirectory() ? "folder.root" : "file.root") + rel;
	}

	private JSONObject item(File f) throws IOException, JSONException {
		JSONObject o = new JSONObject();
		o.put("id", idOf(f));
		o.put("name", f.equals(driveRoot()) ? "SkyDrive" : f.getName());
		o.put("type", f.isDirectory() ? "folder" : "file");
		o.put("size", f.isDirectory() ? 0 : f.length());
		return o;
	}

	private static JSONObject error(String code, String message) throws JSONException {
		JSONObject e = new JSONObject();
		e.put("code", code);
		e.put("message", message);
		JSONObject o = new JSONObject();
		o.put("error", e);
		return o;
	}

	private static boolean plainName(String name) {
		return name != null && name.trim().length() > 0 && name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& !name.equals(".") && !name.equals("..");
	}

	private JSONObject get(String path) throws IOException, JSONException {
		if ((ROOT_PATH + "/quota").equals(path)) {
			File root = driveRoot();
			JSONObject o = new JSONObject();
			o.put("quota", root.getTotalSpace());
			o.put("available", root.getUsableSpace());
			return o;
		}
		boolean list = path.endsWith("/files");
		File target = resolve(list ? path.substring(0, path.length() - "/files".length()) : path);
		if (target == null || !target.exists() || (list && !target.isDirectory())) {
			return error("resource_not_found", "The resource " + path + " doesn't exist.");
		}
		if (!list) {
			return item(target);
		}
		JSONArray data = new JSONArray();
		File[] files = target.listFiles();
		if (files != null) {
			for (File f : files) {
				if (!f.getName().endsWith(".uploading")) {
					data.put(item(f));
				}
			}
		}
		JSONObject o = new JSONObject();
		o.put("data", data);
		return o;
	}

	private JSONObject createFolder(String path, JSONObject body) throws IOException, JSONException {
		File parent = resolve(path);
		if (parent == null || !parent.isDirectory()) {
			return error("resource_not_found", "The resource " + path + " doesn't exist.");
		}
		String name = body == null ? null : body.optString("name", null);
		if (!plainName(name)) {
			return error("request_body_invalid", "The folder name is missing or invalid.");
		}
		File folder = new File(parent, name);
		if (folder.exists()) {
			return error("resource_already_exists", "The resource " + name + " already exists.");
		}
		if (!folder.mkdir()) {
			throw new IOException("cannot create folder " + folder);
		}
		return item(folder);
	}

	private JSONObject upload(String path, String filename, File file, final LiveOperation op,
			final LiveUploadOperationListener listener) throws IOException, JSONException {
		File folder = resolve(path);
		if (folder == null || !folder.isDirectory()) {
			return error("resource_not_found", "The resource " + path + " doesn't exist.");
		}
		if (!plainName(filename)) {
			return error("request_url_invalid", "The file name is missing or invalid.");
		}
		final int total = (int) Math.min(file.length(), Integer.MAX_VALUE);
		File target = new File(folder, filename);
		File part = new File(folder, filename + ".uploading");
		InputStream in = new FileInputStream(file);
		try {
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buf = new byte[64 * 1024];
				long sent = 0;
				long lastReport = 0;
				int n;
				progress(op, listener, total, total);
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
					sent += n;
					long now = System.currentTimeMillis();
					if (now - lastReport >= 300 && sent < file.length()) {
						lastReport = now;
						progress(op, listener, total, (int) Math.max(0, total - sent));
					}
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		if (target.exists() && !target.delete()) {
			part.delete();
			throw new IOException("cannot replace " + target);
		}
		if (!part.renameTo(target)) {
			part.delete();
			throw new IOException("cannot store " + target);
		}
		progress(op, listener, total, 0);
		return item(target);
	}

	private void progress(final LiveOperation op, final LiveUploadOperationListener listener, final int total,
			final int remaining) {
		deliver(new Runnable() {
			@Override
			public void run() {
				listener.onUploadProgress(total, remaining, op);
			}
		});
	}

	private static LiveOperationException exception(Exception e) {
		return new LiveOperationException(e.getMessage() != null ? e.getMessage() : e.toString(), e);
	}

	private static void completed(final LiveOperation op, final LiveOperationListener listener) {
		deliver(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(op);
			}
		});
	}

	private static void failed(final LiveOperation op, final LiveOperationListener listener, final Exception e) {
		deliver(new Runnable() {
			@Override
			public void run() {
				listener.onError(exception(e), op);
			}
		});
	}

	// ---- callback delivery ----

	private static void start(Runnable work) {
		Thread t = new Thread(work, "live-drive");
		t.setDaemon(true);
		t.start();
	}

	/** Delivers a callback later: posted to the main looper from the main thread, else through deliver on a worker. */
	static void deliverAsync(final Runnable callback) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			new Handler(Looper.getMainLooper()).post(callback);
		} else {
			start(new Runnable() {
				@Override
				public void run() {
					deliver(callback);
				}
			});
		}
	}

	/**
	 * Runs a callback on the main thread and waits until it has run, so callbacks keep their order. A caller
	 * may wait for a callback with no timeout (SyncTask2 does), so if the main looper does not run it within
	 * MAIN_WAIT_MS (a host whose main looper is not looping), this (non-main) thread runs it itself.
	 */
	static void deliver(final Runnable callback) {
		final AtomicBoolean taken = new AtomicBoolean(false);
		final CountDownLatch done = new CountDownLatch(1);
		Runnable once = new Runnable() {
			@Override
			public void run() {
				if (taken.compareAndSet(false, true)) {
					try {
						callback.run();
					} finally {
						done.countDown();
					}
				}
			}
		};
		new Handler(Looper.getMainLooper()).post(once);
		try {
			if (done.await(MAIN_WAIT_MS, TimeUnit.MILLISECONDS)) {
				return;
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (taken.compareAndSet(false, true)) {
			callback.run();
		} else {
			try {
				done.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
