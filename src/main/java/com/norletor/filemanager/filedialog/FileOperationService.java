package com.norletor.filemanager.filedialog;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.norletor.filemanager.filedialog.util.FileUtils;
import com.norletor.softdatacable.AppConfig;
import com.valsadex.sdc.ui.FileManagerFragment;
import com.valsadex.softdatacable.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Copies, moves and deletes files on a worker thread for FileOperationManager, which binds it
 * through ServiceConnectionListener. Progress and results go to the manager's MessageHandler:
 * 20 start (arg1 = items), 21 one more item deleted, 22 reload the list, 23 copy or move done
 * (Bundle "mf" = target folder), 24 failed, 25 file size (progress maximum), 26 bytes done,
 * 27 from/to (Bundle "fp", "tp"), 28 a delete failed, 29 cancelled, 30 ask about an existing
 * target, 31 the target folder lies inside a source, 33 delete done.
 * On a conflict the worker waits on the fragment until MultiChoiceListener sets conflictChoice
 * (0 overwrite, 1 skip, 2 keep both, 3 cancel) and notifies; applyToAll keeps that answer.
 * In background mode the dialogs are hidden and a notification shows the progress.
 */
public class FileOperationService extends Service
{

	private static final int NOTIFICATION_ID = 1101;

	private final IBinder binder = new ServiceBinder(this);

	/** The answer of the conflict dialog. */
	public int conflictChoice = -1;
	/** Whether the answer holds for every further conflict of this operation. */
	public boolean applyToAll = false;

	private volatile boolean cancelled = false;
	private volatile boolean background = false;
	private Handler handler;
	private FileManagerFragment fragment;
	private Thread worker;
	private String currentName = "";
	private int lastPercent = -1;

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	public void setHandler(Handler handler)
	{
		this.handler = handler;
	}

	public void setFragment(FileManagerFragment fragment)
	{
		this.fragment = fragment;
	}

	public void cancel()
	{
		cancelled = true;
		// A worker waiting for a conflict answer is woken with "cancel".
		if (fragment != null)
		{
			synchronized (fragment)
			{
				conflictChoice = 3;
				fragment.notifyAll();
			}
		}
	}

	public void runInBackground(boolean inBackground)
	{
		background = inBackground;
		if (inBackground)
		{
			updateNotification(0, 0, false);
		}
	}

	public boolean isRunning()
	{
		return worker != null && worker.isAlive();
	}

	/** Copies (or moves) the sources into targetDir. */
	public synchronized void copy(final List<String> sources, final String targetDir, final boolean move)
	{
		start(new Runnable()
		{
			@Override
			public void run()
			{
				doCopy(sources, targetDir, move);
			}
		});
	}

	/** Deletes the paths, folders with their content. */
	public synchronized void delete(final List<String> paths)
	{
		start(new Runnable()
		{
			@Override
			public void run()
			{
				doDelete(paths);
			}
		});
	}

	private void start(Runnable job)
	{
		if (isRunning())
		{
			return;
		}
		cancelled = false;
		background = false;
		applyToAll = false;
		conflictChoice = -1;
		worker = new Thread(job, "FileOperation");
		worker.start();
	}

	private void send(int what, int arg1)
	{
		if (handler != null)
		{
			handler.sendMessage(handler.obtainMessage(what, arg1, 0));
		}
	}

	private void send(int what, Bundle data)
	{
		if (handler != null)
		{
			Message msg = handler.obtainMessage(what);
			msg.setData(data);
			handler.sendMessage(msg);
		}
	}

	private static int clamp(long value)
	{
		return value > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) value;
	}

	private void doCopy(List<String> sources, String targetDir, boolean move)
	{
		send(20, sources.size());
		boolean failed = false;
		int decided = -1;
		for (int i = 0; i < sources.size() && !cancelled; i++)
		{
			File source = new File(sources.get(i));
			File target = new File(targetDir, source.getName());
			String sourcePath = source.getAbsolutePath();
			String targetPath = new File(targetDir).getAbsolutePath();
			// A folder cannot go into itself or one of its subfolders.
			if (source.isDirectory() && (targetPath.equals(sourcePath) || targetPath.startsWith(sourcePath + "/")))
			{
				finish(31);
				return;
			}
			if (!source.exists())
			{
				failed = true;
				continue;
			}
			if (target.exists())
			{
				int choice = decided;
				if (choice < 0)
				{
					choice = askConflict(target.getName());
					if (applyToAll)
					{
						decided = choice;
					}
				}
				if (choice == 3 || cancelled)
				{
					cancelled = true;
					break;
				}
				if (choice == 1)
				{
					continue;
				}
				// Keep both; the same path (paste into the source's folder) always keeps both.
				if (choice == 2 || target.getAbsolutePath().equals(sourcePath))
				{
					while (target.exists())
					{
						target = new File(FileUtils.appendToBaseName(target.getAbsolutePath(), "(2)"));
					}
				}
			}
			currentName = source.getName();
			try
			{
				if (move && moveFile(source, target))
				{
					continue;
				}
				copyRecursive(source, target);
				if (move && !cancelled && !deleteRecursive(source))
				{
					failed = true;
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				failed = true;
			}
		}
		if (cancelled)
		{
			finish(29);
		}
		else if (failed)
		{
			finish(24);
		}
		else
		{
			cancelNotification();
			send(22, 0);
			Bundle data = new Bundle();
			data.putString("mf", targetDir);
			send(23, data);
		}
	}

	/** Asks the UI (message 30) and waits on the fragment for the answer. */
	private int askConflict(String name)
	{
		if (fragment == null || handler == null)
		{
			return 1;
		}
		if (handler instanceof MessageHandler)
		{
			((MessageHandler) handler).dialog.conflictName = name;
		}
		synchronized (fragment)
		{
			conflictChoice = -1;
			send(30, 0);
			try
			{
				while (conflictChoice < 0 && !cancelled)
				{
					fragment.wait();
				}
			}
			catch (InterruptedException e)
			{
				return 3;
			}
			return cancelled ? 3 : conflictChoice;
		}
	}

	/** mv in root mode, else a rename; false means copy and delete instead. */
	private boolean moveFile(File source, File target) throws IOException
	{
		// Onto a folder of that name the move merges (copy, then delete), as a copy does.
		if (source.isDirectory() && target.isDirectory())
		{
			return false;
		}
		if (target.exists())
		{
			deleteRecursive(target);
		}
		if (AppConfig.isRootAccess() && fragment != null && fragment.runtimeInfo != null)
		{
			try
			{
				return fragment.runtimeInfo.moveFile(source.getAbsolutePath(), target.getAbsolutePath()).waitFor() == 0;
			}
			catch (InterruptedException e)
			{
				return false;
			}
		}
		return source.renameTo(target);
	}

	private void copyRecursive(File source, File target) throws IOException
	{
		if (cancelled)
		{
			return;
		}
		if (source.isDirectory())
		{
			if (!target.exists() && !target.mkdirs())
			{
				throw new IOException("mkdirs " + target);
			}
			File[] children = source.listFiles();
			if (children != null)
			{
				for (File child : children)
				{
					copyRecursive(child, new File(target, child.getName()));
				}
			}
			return;
		}
		long total = source.length();
		send(25, clamp(total));
		Bundle data = new Bundle();
		data.putString("fp", source.getAbsolutePath());
		data.putString("tp", target.getAbsolutePath());
		send(27, data);
		InputStream in = new FileInputStream(source);
		OutputStream out = null;
		try
		{
			out = new FileOutputStream(target);
			byte[] buffer = new byte[64 * 1024];
			long done = 0;
			int read;
			while ((read = in.read(buffer)) != -1)
			{
				if (cancelled)
				{
					break;
				}
				out.write(buffer, 0, read);
				done += read;
				send(26, clamp(done));
				if (background)
				{
					updateNotification(done, total, true);
				}
			}
		}
		finally
		{
			in.close();
			if (out != null)
			{
				out.close();
			}
		}
		if (cancelled)
		{
			target.delete();
		}
		else
		{
			target.setLastModified(source.lastModified());
		}
	}

	private boolean deleteRecursive(File file)
	{
		if (AppConfig.isRootAccess() && fragment != null && fragment.runtimeInfo != null)
		{
			try
			{
				return fragment.runtimeInfo.deleteRecursively(file.getAbsolutePath()).waitFor() == 0;
			}
			catch (Exception e)
			{
				return false;
			}
		}
		boolean ok = true;
		File[] children = file.isDirectory() ? file.listFiles() : null;
		if (children != null)
		{
			for (File child : children)
			{
				ok &= deleteRecursive(child);
			}
		}
		return file.delete() && ok;
	}

	private void doDelete(List<String> paths)
	{
		send(20, paths.size());
		for (int i = 0; i < paths.size() && !cancelled; i++)
		{
			File file = new File(paths.get(i));
			currentName = file.getName();
			if (!deleteRecursive(file))
			{
				send(28, 0);
			}
			send(21, 1);
			if (background)
			{
				updateNotification(i + 1, paths.size(), true);
			}
		}
		finish(cancelled ? 29 : 33);
	}

	private void finish(int code)
	{
		cancelNotification();
		send(code, 0);
	}

	private void updateNotification(long done, long total, boolean known)
	{
		int percent = total > 0 ? (int) (done * 100 / total) : 0;
		// One update per percent step is enough for the notification.
		if (known && percent == lastPercent)
		{
			return;
		}
		lastPercent = percent;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(getString(R.string.fileOperationTxt))
				.setContentText(currentName)
				.setOngoing(true)
				.setProgress(100, percent, !known);
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, builder.build());
	}

	private void cancelNotification()
	{
		if (background)
		{
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
		}
	}
}
