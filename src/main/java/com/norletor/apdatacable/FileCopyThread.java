/*
 * Copies one file on a background thread into a target directory, creating that directory first
 * when it is absent. In the handler mode the copy keeps the given file name and reports to the
 * handler: message 13 with a Bundle holding the destination path and meid on success, and an empty
 * message 12 when the source is missing, is a directory, or fails to copy. In the context mode the
 * file is written as softdatacable.apk and two bundled assets, index.html and downloadnew.png, are
 * then copied beside it, with no message sent.
 */
package com.norletor.apdatacable;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.norletor.filemanager.filedialog.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileCopyThread extends Thread {

	private Context context;
	private Handler handler;
	private String sourcePath;
	private String targetDir;
	private String fileName;
	private String meid;
	/**
	 * Selects the behaviour of run: 0 from the handler constructor, 1 from the context
	 * constructor; only 0 sends messages and only 1 copies assets.
	 */
	private int mode;

	public FileCopyThread(Context mContext, String sourcePath, String targetDir) {
		context = mContext;
		this.sourcePath = sourcePath;
		this.targetDir = targetDir;
		mode = 1;
	}

	public FileCopyThread(Handler mHandler, String sPath, String tDir,
			String fileName, String meid) {
		handler = mHandler;
		sourcePath = sPath;
		targetDir = tDir;
		this.meid = meid;
		mode = 0;
		this.fileName = fileName;
	}

	private boolean copyFile(File src, File dest) {

		if (src == null)
			return false;
		if (!src.exists())
			return false;
		if (dest == null)
			return false;
		// A destination of the same length counts as already copied without comparing contents,
		// e.g. a 4096-byte source over an existing 4096-byte file returns true at once.
		if (dest.exists() && src.length() == dest.length())
			return true;

		InputStream in = null;
		OutputStream out = null;
		Throwable failure = null;
		try {

			in = new FileInputStream(src);
			out = new FileOutputStream(dest);

			// Transfer bytes from in to out
			byte[] buf = new byte[8192];
			int len;

			// The buffers wrap the raw streams, which the finally block closes; the explicit flush
			// below pushes the buffered tail into out before that close.
			BufferedInputStream input = new BufferedInputStream(in, 8192);
			BufferedOutputStream output = new BufferedOutputStream(out, 8192);
			while ((len = input.read(buf)) != -1)
				output.write(buf, 0, len);

			output.flush();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (RuntimeException | Error e) {
			failure = e;
			return false;
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
				// an unexpected failure is only passed on when closing fails too
				if (failure instanceof Error)
					throw (Error) failure;
				if (failure != null)
					throw (RuntimeException) failure;
			}
		}
		return true;
	}

	public void run() {
		File src = new File(sourcePath);
		if (src.exists() && !src.isDirectory()) {
			File des = new File(targetDir);
			if (!des.exists()) {
				des.mkdirs();
			}
			File dest = null;
			if (mode == 0) {
				dest = new File(targetDir, fileName);
			} else
				dest = new File(targetDir, "softdatacable.apk");
			// In mode 0 a failed copy leads to the same message 12 as a missing or directory
			// source.
			if (this.copyFile(src, dest)) {

				if (mode == 0) {
					Message msg = Message.obtain();
					msg.what = 13;
					Bundle extras = new Bundle();
					extras.putString("path", dest.getAbsolutePath());
					extras.putString("meid", meid);
					msg.obj = extras;
					handler.sendMessage(msg);
				}
			} else {
				if (mode == 0)
					handler.sendEmptyMessage(12);
			}
			// The assets are copied whatever the file copy returned, and any failure here is
			// swallowed, leaving whatever part was already written.
			if (mode == 1) {
				AssetManager am = context.getAssets();
				InputStream is = null;
				OutputStream os = null;
				try {
					is = am.open("index.html");
					File html = new File(targetDir, "index.html");
					os = new FileOutputStream(html);
					FileUtils.copyStream(is, os);
					// Each pair is closed before the next asset is opened because the same two
					// variables are reused; the finally block only reaches the last pair.
					is.close();
					os.close();
					is = am.open("downloadnew.png");
					File icon = new File(targetDir, "downloadnew.png");

					os = new FileOutputStream(icon);
					FileUtils.copyStream(is, os);

					is.close();
					os.flush();
					os.close();

				} catch (Exception e) {
					// asset copy failures are ignored
				} finally {
					try {
						if (is != null)
							is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					try {
						if (os != null)
							os.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} else if (mode == 0)
			handler.sendEmptyMessage(12);

	}

}
