/*
 * Lets the user browse local storage and pick up to three folders, returning their paths in the
 * syncChosedDir extra of the activity result. The virtual root "/" lists the external storage
 * directories from SdcUtils; any other path lists its subfolders plus a parent-directory row.
 * ListFilesTask loads each listing off the UI thread into the shared items list that the adapter
 * displays. Ticking boxes drives a contextual action mode whose title names the chosen folders;
 * accepting it calls finishWithSelection, while cancelling, navigating or reloading clears every
 * check.
 */
package com.norletor.softsync;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valsadex.softdatacable.R;
import com.valsadex.util.SdcUtils;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.File;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AutoSyncFile extends ActionBarActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Shared by the adapter, the click handlers and the loader task; it is only refilled in place
	 * on the UI thread in showListing, so the adapter keeps the same list object.
	 */
	List<SyncEntry> items = new ArrayList<SyncEntry>();
	FileListAdapter adapter;
	/**
	 * Storage roots fetched once in onCreate; they are the entries of the "/" listing and mark the
	 * points where moving up jumps back to "/".
	 */
	ArrayList<String> syncedDirs;
	String currentPath;
	EntryComparator comparator = new EntryComparator();
	SmoothProgressBar progressBar;
	private ViewGroup decorView;
	/**
	 * Set whenever the action mode is destroyed, by any route, so the next check starts a fresh
	 * mode instead of touching the ended one.
	 */
	boolean actionModeDismissed = false;
	ActionMode actionMode;
	private String summaryNamesStr;
	public class FileListAdapter extends ArrayAdapter<SyncEntry> {
		private List<SyncEntry> items;

		public FileListAdapter(Context context, int textViewResourceId, List<SyncEntry> objects) {
			super(context, textViewResourceId, objects);
			this.items = objects;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				// Rows are reused through convertView, so every field, including checkbox
				// visibility, is set again for each position.
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.autosyncfileitem, null);
			}

			TextView name = (TextView) v.findViewById(R.id.syncitem_name);
			TextView time = (TextView) v.findViewById(R.id.syncitem_ts);
			ImageView image = (ImageView) v.findViewById(R.id.syncitem_img);
			CheckBox syncCheckBox = (CheckBox) v.findViewById(R.id.syncitem_checkBox);

			SyncEntry currentItem = items.get(position);
			if (currentItem != null) {
				name.setText(currentItem.getName());
				// The parent-directory row never shows a checkbox.
				if (currentItem.isParentDir()) {
					image.setImageResource(R.drawable.searchback);
					time.setText(R.string.parentDir);
					syncCheckBox.setVisibility(View.GONE);
				} else {
					image.setImageResource(R.drawable.folder_new);
					Date date = new Date(currentItem.getTimestamp());
					time.setText(date.toLocaleString());
					if (currentItem.isPinned()) {
						// 隐藏勾选
						syncCheckBox.setVisibility(View.GONE);
					} else {
						syncCheckBox.setVisibility(View.VISIBLE);
					}
					// Reset on each bind so that a reused view's checkbox toggles the item at the
					// position the view now shows.
					syncCheckBox.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v1) {
							CheckBox checkbox = (CheckBox) v1;
							toggleItem(position, checkbox.isChecked());

						}
					});
					// setChecked does not fire the click listener, so rebinding a row never
					// toggles its item.
					syncCheckBox.setChecked(currentItem.isChecked());
				}
			}
			return v;
		}
	}// end inner classs

	private void loadCurrentDirectory() {
		progressBar.setVisibility(View.VISIBLE);
		// null means nothing has been opened yet, so the listing starts at the virtual root.
		if (currentPath == null) {
			currentPath = "/";
		}
		new ListFilesTask().execute(currentPath);
	}

	void finishWithSelection() {
		ArrayList<String> syncSelected = new ArrayList<String>();
		for (int index = 0; index < items.size(); index++) {
			if (items.get(index).isChecked()) {
				// Only checked rows of the current listing are returned, since checks are cleared
				// whenever a new directory is loaded.
				syncSelected.add(currentPath + "/" + items.get(index).getName());
			}
		}
		Intent result = new Intent();
		result.putStringArrayListExtra("syncChosedDir", syncSelected);
		// When this activity is embedded in a parent activity, the result is set on the parent so
		// that it reaches whoever started the parent.
		if (getParent() == null) {
			setResult(Activity.RESULT_OK, result);
		} else {
			getParent().setResult(Activity.RESULT_OK, result);
		}
		finish();

	}

	@Override
	public void onClick(View v) {

	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.autosyncfile);
		if (Build.VERSION.SDK_INT >= 21) {
			getWindow().setStatusBarColor(getResources().getColor(R.color.appPrimaryColorDark));
		}
		this.setSupportActionBar((Toolbar) findViewById(R.id.syncfile_main_toolbar));
		this.getSupportActionBar().setTitle(getResources().getString(R.string.autoSyncNewTapLocalBtn));
		this.getSupportActionBar().setDisplayShowHomeEnabled(false);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		adapter = new FileListAdapter(AutoSyncFile.this, R.layout.autosyncfileitem, items);
		ListView directoryList = (ListView) findViewById(R.id.auto_sync_filelist);
		directoryList.setAdapter(adapter);
		syncedDirs = SdcUtils.getExternalStorageDirs(AutoSyncFile.this);
		directoryList.setOnItemClickListener(this);
		progressBar = (SmoothProgressBar) findViewById(R.id.help_progressbar);
		progressBar.setVisibility(View.INVISIBLE);
		this.decorView = (ViewGroup) getWindow().getDecorView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (actionMode != null) {
			actionMode.finish();
		}
	}

	/**
	 * 勾选加入同步目录
	 * 
	 * @param touchedItemIndex
	 */
	protected void toggleItem(int touchedItemIndex, boolean checked) {
		// After recording the new state, the loop counts all checked rows and joins the names of
		// the first three for the action mode title. Example: with A, B and C checked, ticking D
		// gives a count of 4 and the title "A, B, C", and D is unchecked again with a toast.
		if (touchedItemIndex < items.size()) {
			items.get(touchedItemIndex).setChecked(checked);
			// 该目录是否已经添加到同步列表
			boolean IsAddedOrDeleted = false;
			summaryNamesStr = "";
			int checkedCount = 0;
			for (int index = 0; index < items.size(); index++) {
				if (items.get(index).isChecked()) {
					checkedCount=checkedCount+1;
					if(checkedCount<=3){
						if (TextUtils.isEmpty(summaryNamesStr)) {
							summaryNamesStr = summaryNamesStr + items.get(index).getName();
							IsAddedOrDeleted = true;
						} else {
							summaryNamesStr = summaryNamesStr + ", " + items.get(index).getName();
							
						}
					}
					IsAddedOrDeleted = true;
				}
			}
			if(checkedCount>3){
				items.get(touchedItemIndex).setChecked(false);
				adapter.notifyDataSetChanged();
				Toast.makeText(AutoSyncFile.this, R.string.syncMaxDirAllowed, Toast.LENGTH_SHORT).show();
			}
			// Any checked row keeps or restarts the action mode; when none remain, the mode ends
			// and the title text is cleared.
			if (IsAddedOrDeleted ==true) {
				if (actionMode == null || actionModeDismissed) {
					actionMode = this.startSupportActionMode(new ActionModeCallback());
					actionModeDismissed = false;
				}
				actionMode.setTitle(summaryNamesStr);
			} else {
				if (actionMode != null) {
					actionMode.finish();
					actionMode = null;
					summaryNamesStr = "";
				}
			}
		}
	}

	private final class ActionModeCallback implements ActionMode.Callback {
		public ActionModeCallback() {
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			// Id 100 is the accept item added in onCreateActionMode; cancel (101) only reaches
			// mode.finish below, whose destroy callback clears all checks.
			case 100:
				finishWithSelection();
				break;
			default:
				break;

			}
			mode.finish();
			return true;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuItem mItem1 = menu.add(1, 100, 1, getResources().getString(R.string.acceptUpperTxt));
			MenuItem mItem3 = menu.add(1, 101, 2, getResources().getString(R.string.cancelUpperTxt));
			MenuItemCompat.setShowAsAction(mItem1,
					MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			MenuItemCompat.setShowAsAction(mItem3,
					MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			for (int idx = 0; idx < items.size(); idx++) {
				// Ending the mode by any route, including its close button, discards the whole
				// selection.
				items.get(idx).setChecked(false);
			}
			adapter.notifyDataSetChanged();
			actionModeDismissed = true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			if (decorView != null) {
				// Delayed by 300 ms so the mode's close button exists before it is looked up; the
				// platform id is tried first, then the app's own id, and the button's parent gets
				// the app's primary color.
				decorView.postDelayed(new Runnable() {

					@Override
					public void run() {
						int actionCloseButton = getResources().getIdentifier("action_mode_close_button", "id", "android");
						View closeButton = decorView.findViewById(actionCloseButton);
						if (closeButton == null) {
							closeButton = decorView.findViewById(R.id.action_mode_close_button);
						}
						if (closeButton != null) {
							View parent = (View) closeButton.getParent();
							parent.setBackgroundColor(getResources().getColor(R.color.appPrimaryColor));
						}
					}
				}, 300);
			}
			// false tells the framework that the menu was not changed.
			return false;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
		if (position < items.size()) {
			boolean isAdded=false;
			// Going up from one of the storage roots returns to the virtual root, because the real
			// parents of those roots are not listed there.
			if (items.get(position).isParentDir()) {
				for(int idx=0;idx<syncedDirs.size();idx++){
					if(currentPath.equals(syncedDirs.get(idx))){
						isAdded=true;
						break;
					}
				}
				if(isAdded){
					currentPath= "/";
				}else{
				currentPath = new File(currentPath).getParent();
				}
			} else if (currentPath.equals("/")) {
				// At the virtual root the row names are absolute storage paths, so they become the
				// new path as they are.
				currentPath = items.get(position).getName();
			} else {
				currentPath = currentPath + "/" + items.get(position).getName();
			}
			loadCurrentDirectory();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume also performs the first load, since onCreate does not start
		// one.
		loadCurrentDirectory();
	}

	public class ListFilesTask extends AsyncTask<String, Void, List<SyncEntry>> {
		private String path;

		protected List<SyncEntry> loadDirectory(String... params) {
			List<SyncEntry> LocalFiles = new ArrayList<SyncEntry>();
			try {

				path = params[0];// 获取当前目录

				File files = new File(path);
				File[] fileList = files.listFiles();
				// A folder counts as empty when listFiles returns null or no children. "/" is never
				// empty: it lists the storage roots, even where "/" itself can't be read.
				boolean isEmptyFolder = ((fileList != null && fileList.length != 0) || path.equals("/")) ? false : true;

				// At the virtual root the rows come from syncedDirs rather than from listing "/",
				// and no parent row is added.
				boolean isRootFolder = (!path.equals("/")) ? false : true;
				if (!isEmptyFolder) {
					if (isRootFolder) {
						for (int uidx = 0; uidx < syncedDirs.size(); uidx++) {
							File syncedDirFile = new File(syncedDirs.get(uidx));
							// Root rows use the absolute path as their name and pass true as the
							// last flag, unlike subfolder and parent rows.
							LocalFiles.add(new SyncEntry(syncedDirFile.getAbsolutePath(), syncedDirFile.lastModified(),false,true));
						}
					} else {
						for (int idxl = 0; idxl < fileList.length; idxl++) {
							// 只显示存储文件夹
							if (fileList[idxl].isDirectory()) {
								LocalFiles.add(new SyncEntry(fileList[idxl].getName(), fileList[idxl].lastModified(),false,false));
							}
						}
						// 添加父目录
						if (!path.equals("/")) {
							// The parent row's timestamp is the current time plus 86,400 ms; where
							// it lands after sorting depends on EntryComparator.
							long parentDirTime = System.currentTimeMillis() + 24 * 3600;
							LocalFiles.add(
									new SyncEntry(getResources().getString(R.string.parentDirTxt), parentDirTime,true,false));
						}
					}
					Collections.sort(LocalFiles, comparator);
				} else {
					// 无法读取或空目录时只显示父目录
					long parentDirTime = System.currentTimeMillis() + 24 * 3600;
					LocalFiles.add(
							new SyncEntry(getResources().getString(R.string.parentDirTxt), parentDirTime,true,false));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return LocalFiles;
		}

		protected void showListing(List<SyncEntry> list) {
			if (list != null) {
				// A new listing invalidates the selection, so a running action mode is ended
				// before the items are replaced.
				if (actionMode != null) {
					actionMode.finish();
					actionMode = null;
				}
				summaryNamesStr = "";
				items.clear();
				items.addAll(list);
				adapter.notifyDataSetChanged();
			}// end if

			progressBar.setVisibility(View.INVISIBLE);
		}

		@Override
		protected List<SyncEntry> doInBackground(String... params) {
			return loadDirectory(params);
		}

		@Override
		protected void onPostExecute(List<SyncEntry> result) {
			showListing(result);
		}

	}

	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return true;
	}
}// end class
