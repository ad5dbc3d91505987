/*
 * Lists folders on a background thread and publishes them to AutoSyncFile on the UI thread.
 * doInBackground converts its parameters to strings and loadFiles builds SyncEntry rows for the
 * first one. onPostExecute hands the rows to showFiles, which ends any action mode, then copies
 * the path and rows into the owner and refreshes its adapter. The currentPath field carries the
 * path from the background step to the UI step.
 */
package com.norletor.softsync;

import android.os.AsyncTask;
import android.view.View;

import com.valsadex.softdatacable.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FileListTask extends AsyncTask {

	private String currentPath;
	final AutoSyncFile owner;

	public FileListTask(AutoSyncFile file) {
		super();
		this.owner = file;
	}

	protected List loadFiles(String... params) {
		List items = new ArrayList();
		try {
			// Only the first parameter is read. With none, the index exception is caught below and
			// an empty list is returned.
			currentPath = params[0];
			File file = new File(currentPath);

			File[] fs = file.listFiles();
			// listFiles gives null for a path it cannot list. That case, or an empty folder other
			// than "/", falls to the else branch, which yields only a parent-directory row so the
			// user can go back.
			if (fs != null && (fs.length != 0 || currentPath.equals("/"))) {
				boolean isRoot = currentPath.equals("/");

				// At the root the selected folders are listed instead of the file system
				if (isRoot) {
					// At "/", each synced folder is shown by its absolute path instead of a name.
					for (int i = 0; i < owner.syncedDirs.size(); i++) {
						File f = new File(owner.syncedDirs.get(i));
						items.add(new SyncEntry(f.getAbsolutePath(), f.lastModified(), false, true));
					}
				} else {
					for (int i = 0; i < fs.length; i++) {
						if (fs[i].isDirectory()) {
							// Plain files are skipped; only directories become rows.
							items.add(new SyncEntry(fs[i].getName(), fs[i].lastModified(), false, false));
						}
					}
					if (!currentPath.equals("/")) {
						items.add(new SyncEntry(owner.getResources().getString(R.string.parentDirTxt), System.currentTimeMillis() + 86400, true, false));
					}
				}
				// The owner's comparator decides the order, including where the parent-directory
				// row lands.
				Collections.sort(items, owner.comparator);
			} else {
				items.add(new SyncEntry(owner.getResources().getString(R.string.parentDirTxt), System.currentTimeMillis() + 86400, true, false));
			}
		} catch (Exception e) {
			// On failure, whatever rows were collected before the exception are still returned and
			// shown.
			e.printStackTrace();
		}
		return items;
	}

	protected void showFiles(List result) {
		if (result != null) {
			if (owner.actionMode != null) {
				owner.actionMode.finish();
				owner.actionMode = null;
			}
			owner.currentPath = currentPath;
			owner.items.clear();
			owner.items.addAll(result);
			owner.adapter.notifyDataSetChanged();
		}
		// The progress bar is hidden even when there was no result to show.
		owner.progressBar.setVisibility(View.INVISIBLE);
	}

	@Override
	protected Object doInBackground(Object... params) {
		// Any parameter that is not a String throws ArrayStoreException here, outside loadFiles'
		// try block.
		return loadFiles(Arrays.copyOf(params, params.length, String[].class));
	}

	@Override
	protected void onPostExecute(Object result) {
		showFiles((List) result);
	}
}
