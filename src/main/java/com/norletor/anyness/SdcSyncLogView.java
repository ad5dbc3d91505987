/*
 * Shows the sync log as a chat-like list. The header holds the current device user's name, avatar
 * and total received and sent sizes, and below it is one bubble per TransferRecord from
 * SyncDatabase, aligned by status, with a date header on the first entry of each day. onCreate
 * opens the database, loads the user, fetches the logs and binds LogAdapter to the same list that
 * the menus edit. Each deletion therefore changes both the database and that list before the
 * adapter is notified. Tapping an entry stores its index and path and shows a popup to delete it
 * or, when its file exists, open it through a MIME-type chooser dialog built once in onCreate. The
 * database is closed in onDestroy.
 */
package com.norletor.anyness;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.andexert.library.RippleView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valsadex.softdatacable.R;
import com.valsadex.util.SdcUtils;
import com.norletor.filemanager.filedialog.util.FileUtils;
import com.norletor.softdatacable.AppConfig;
import com.norletor.softsync.SyncDatabase;
import com.norletor.widgets.CircularImageView;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SdcSyncLogView extends ActionBarActivity implements AdapterView.OnItemClickListener {

	/**
	 * The field is static, so all instances share it. onCreate fills it from
	 * SdcUtils.getAndroidId, and every avatar URL on this screen passes it as the email argument.
	 */
	private static String userEmail;
	/**
	 * This is the adapter's backing list and the target of deletions. Row positions match indexes
	 * in it, which selectedIndex relies on.
	 */
	private List<TransferRecord> logs;
	private LogAdapter logAdapter;
	private ListView logListView;
	private RippleView moreButton;
	/**
	 * Opened in onCreate before any query and closed in onDestroy.
	 */
	private SyncDatabase syncManager;
	/**
	 * Built once by buildProgramChooser; openSelectedLog only shows it.
	 */
	private AlertDialog programDialog;
	/**
	 * The chooser's click listener reads this when an item is picked, so it must be set before
	 * programDialog is shown.
	 */
	private String selectedLogPath;
	private SyncRecord currentUser;
	/**
	 * Holds the device id from SdcUtils.getDeviceId2 and is used as the contact key for the
	 * header. A value ending in "_desktop" selects the desktop icon.
	 */
	private static String myImei;

	/**
	 * Clearing empties the database first, then the shared list, then notifies the adapter so the
	 * list view redraws empty.
	 */
	public View.OnClickListener moreMenuClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			PopupMenu popupMenu = new PopupMenu(SdcSyncLogView.this, v);
			getMenuInflater().inflate(R.menu.popupmenu_synclogs, popupMenu.getMenu());
			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					switch(item.getItemId()){
						case R.id.clearAllLogs:{
							syncManager.clearSyncLogs();
							logs.clear();
							logAdapter.notifyDataSetChanged();
							break;
						}
					}
					return false;
				}
			});
			popupMenu.show();
		}
	};
	/**
	 * Holds the last tapped row. onItemClick sets it, and LogMenuListener (which bounds-checks it)
	 * and openSelectedLog read it later.
	 */
	private int selectedIndex;
	/**
	 * One listener is shared by every row popup. It acts on selectedIndex, not on the row that
	 * opened the popup.
	 */
	private LogMenuListener logMenuListener;

	/**
	 * The totals are cumulative sizes stored in the app's shared preferences under sync_received
	 * and sync_sent. A missing key shows as 0, formatted by FileUtils.formatSize.
	 */
	private void showSyncTotals(){
		TextView rcvSumTxt = (TextView)findViewById(R.id.synclog_received_sum);
		TextView sentSumTxt = (TextView)findViewById(R.id.synclog_sent_sum);

		SharedPreferences settings = this.getSharedPreferences(AppConfig.getAppName(), AppConfig.getMode());
		long rcvSizeTotal = settings.getLong("sync_received", 0);
		long sentSizeTotal = settings.getLong("sync_sent", 0);
		rcvSumTxt.setText(FileUtils.formatSize(rcvSizeTotal));
		sentSumTxt.setText(FileUtils.formatSize(sentSizeTotal));
	}

	/**
	 * Needs syncManager open, the image loader initialized and avatarDisplayOptions built, which
	 * is why onCreate calls it after those steps.
	 */
	private void loadCurrentUser(){
		myImei = SdcUtils.getDeviceId2(this);
		currentUser = syncManager.getContact(myImei);
		// When no contact matches this device, a placeholder is used whose name and uuid are the
		// localized unknown string. The header then still has a name to show and a letter to take.
		if(currentUser == null){
			String unknown = getResources().getString(R.string.unknown);
			currentUser = new SyncRecord("", unknown, unknown, unknown, "", unknown, System.currentTimeMillis(), "", System.currentTimeMillis());
		}

		TextView userNameTxt = (TextView)findViewById(R.id.synclog_view_username);
		userNameTxt.setText(currentUser.getName());
		TextView noAvatarTxt = (TextView)findViewById(R.id.synclog_view_noavatar_txt);
		// The first letter of the name is upper-cased for the no-picture circle, so "bob" shows
		// "B".
		noAvatarTxt.setText(Character.toUpperCase(currentUser.getName().charAt(0)) + "");

		final RelativeLayout noPicLayout = (RelativeLayout)findViewById(R.id.synclog_view_avatar_noPicLayout);
		final ImageView avatarView = (ImageView) findViewById(R.id.synclog_view_avatar);

		// The first matching case wins. Desktop ids get a fixed icon, a non-empty uuid starts a
		// remote load whose outcome switches between picture and initials, and anything else shows
		// the initials layout.
		if (myImei.endsWith("_desktop")){
			avatarView.setImageResource(R.drawable.ic_my_desktop);
			avatarView.setVisibility(View.VISIBLE);
			noPicLayout.setVisibility(View.GONE);
		}
		else if(!TextUtils.isEmpty(currentUser.getUuid())){
			String avatarUrl = ServerUrls.buildAvatarUrl(currentUser.getUuid(), userEmail);
			ImageLoader.getInstance().displayImage(avatarUrl, avatarView, avatarDisplayOptions, new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
					noPicLayout.setVisibility(View.VISIBLE);
					avatarView.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					avatarView.setVisibility(View.VISIBLE);
					noPicLayout.setVisibility(View.GONE);
				}
			});
		}
		else{
			noPicLayout.setVisibility(View.VISIBLE);
			avatarView.setVisibility(View.GONE);
		}

		RippleView backBtn = (RippleView)findViewById(R.id.synclog_view_back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		moreButton = (RippleView)findViewById(R.id.synclog_view_more);
		moreButton.setOnClickListener(moreMenuClickListener);
	}

	/**
	 * These options are shared by the header and every row. They cache in memory and on disk and
	 * show a default avatar drawable for empty or failed URIs.
	 */
	private DisplayImageOptions avatarDisplayOptions;
	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sdc_synclog_view);

		// Status bar coloring exists only from Lollipop on; the SuppressLint covers this
		// version-guarded call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = this.getWindow();
			window.setStatusBarColor(this.getResources().getColor(R.color.appPrimaryColorDark));
		}

		Toolbar toolbar = (Toolbar) findViewById(R.id.sdc_synclog_view_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		avatarDisplayOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.conn_user_avatar_1).showImageOnFail(R.drawable.conn_user_avatar_1)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();

		// The loader, the id and the open database are all set up before loadCurrentUser, which
		// uses all three.
		SdcUtils.initImageLoader(this);
		userEmail = com.valsadex.util.SdcUtils.getAndroidId(SdcSyncLogView.this);
		syncManager = new SyncDatabase(SdcSyncLogView.this);
		syncManager.open();
		loadCurrentUser();

		// The ArrayAdapter wraps this same list instance. Later logs.clear() and logs.remove()
		// calls are what the list view shows after notifyDataSetChanged.
		logs = syncManager.getSyncLogs(-1L);
		logAdapter = new LogAdapter(this, R.layout.sdc_synclog_item, logs);
		logAdapter.notifyDataSetChanged();

		logListView = (ListView)findViewById(R.id.synclog_view_list);
		logListView.setAdapter(logAdapter);
		logListView.setOnItemClickListener(SdcSyncLogView.this);
		showSyncTotals();
		logMenuListener = new LogMenuListener();

		// The chooser must exist before any row popup can reach openSelectedLog.
		buildProgramChooser();
	}

	private class LogMenuListener implements PopupMenu.OnMenuItemClickListener {
		public boolean onMenuItemClick(MenuItem item) {
			// Skips the action if logs has shrunk so that selectedIndex no longer points at an
			// entry.
			if(selectedIndex < SdcSyncLogView.this.logs.size()){
				switch (item.getItemId()){
					case R.id.popupDeleteLog:{
						// The record is deleted from the database before it leaves the list,
						// because it is fetched from the list by this index.
						SdcSyncLogView.this.syncManager.deleteSyncLog(SdcSyncLogView.this.logs.get(selectedIndex));
						SdcSyncLogView.this.logs.remove(selectedIndex);
						SdcSyncLogView.this.logAdapter.notifyDataSetChanged();
						break;
					}
					case R.id.popupOpenLogFile:{
						SdcSyncLogView.this.openSelectedLog();
						break;
					}
				}
			}
			return false;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions at or past the list size are ignored.
		if(position < SdcSyncLogView.this.logs.size()){
			// The record's name is used as a file path. It decides whether "open" is offered and
			// is the path later handed to the viewer.
			File logFile = new File(SdcSyncLogView.this.logs.get(position).getName());
			selectedIndex = position;
			selectedLogPath = SdcSyncLogView.this.logs.get(position).getName();
			// The popup is anchored to the row's time text.
			PopupMenu popup = new PopupMenu(SdcSyncLogView.this, view.findViewById(R.id.logitem_fromTimeTxt));
			this.getMenuInflater().inflate(R.menu.popupmenu_log, popup.getMenu());

			if(logFile.exists()){
				popup.getMenu().findItem(R.id.popupOpenLogFile).setVisible(true);
			}
			else{
				popup.getMenu().findItem(R.id.popupOpenLogFile).setVisible(false);
			}
			popup.setOnMenuItemClickListener(logMenuListener);
			popup.show();
		}
	}
	/**
	 * Binds each TransferRecord to a chat-style row. The adapter keeps two caches: contacts
	 * resolved per session id, and the date header text decided per position.
	 */
	private class LogAdapter extends ArrayAdapter<TransferRecord> {
		private List<TransferRecord> items;
		/**
		 * Maps a position to its header text. An empty string means the row repeats a date already
		 * shown at an earlier position.
		 */
		private HashMap<Integer, String> dateLabels = new HashMap<Integer, String>();
		/**
		 * Maps a session id to its contact, placeholders included, so each session id is looked up
		 * in the database at most once per adapter.
		 */
		private HashMap<String, SyncRecord> avatarCache = new HashMap<String, SyncRecord>();
		/**
		 * Pixel paddings from dimension resources. The larger one goes on the right for status 0
		 * rows and on the left for every other status.
		 */
		private int smallPadding;
		private int largePadding;

		public LogAdapter(Context context, int textViewResourceId, List<TransferRecord> items) {
			super(context, textViewResourceId, items);
			this.items = items;
			smallPadding = SdcSyncLogView.this.getResources().getDimensionPixelOffset(R.dimen.padding8);
			largePadding = SdcSyncLogView.this.getResources().getDimensionPixelOffset(R.dimen.padding18);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A null convertView means there is no row to recycle, so a new one is inflated;
			// otherwise the previous row's views are rebound.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.sdc_synclog_item, null);
			}
			final TransferRecord o = items.get(position);
			if (o != null) {
				LinearLayout toLayout = (LinearLayout)v.findViewById(R.id.logitem_avatar_toLayout);
				LinearLayout fromLayout = (LinearLayout)v.findViewById(R.id.logitem_avatar_fromLayout);
				LinearLayout contentLayout = (LinearLayout)v.findViewById(R.id.logitem_contentLayout);
				SyncRecord user = avatarCache.get(o.getSessionId());

				if(user == null){
					String sessionId = o.getSessionId();
					// Session ids with the @@AVATAR@@ prefix refer to a contact by its avatar id
					if(sessionId.startsWith("@@AVATAR@@")){
						// Example: "@@AVATAR@@abc" looks up avatar id "abc".
						String avatarId = sessionId.replace("@@AVATAR@@", "");
						user = syncManager.getContactByAvatar(avatarId);
					}
					else{
						user = syncManager.getContact(o.getSessionId());
					}

					// Unknown sessions get a placeholder like the header's, and it is cached too.
					// A contact added later is not seen until a new adapter is built.
					if(user == null){
						String unknown = getResources().getString(R.string.unknown);
						user = new SyncRecord("", unknown, unknown, unknown, "", unknown, System.currentTimeMillis(), "", System.currentTimeMillis());
					}
					avatarCache.put(o.getSessionId(), user);
				}

				// Status 0 rows show the from-side avatar and the out bubble and align right.
				// Every other status shows the to-side avatar and the in bubble and aligns left.
				if(o.getStatus() == 0){
					toLayout.setVisibility(View.GONE);
					fromLayout.setVisibility(View.VISIBLE);
					contentLayout.setBackgroundResource(R.drawable.nearbymsg_out);
					contentLayout.setPadding(smallPadding, smallPadding, largePadding, smallPadding);
					// New layout params are built on each bind because a recycled row may carry
					// the opposite alignment rule.
					RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					contentLayout.setLayoutParams(rlp);
					TextView noAvatarTxt = (TextView)v.findViewById(R.id.logitem_fromavatar_noavatar_txt);
					noAvatarTxt.setText(Character.toUpperCase(user.getName().charAt(0)) + "");
					final CircularImageView avatarView = (CircularImageView) v.findViewById(R.id.logitem_fromavatarView);
					final RelativeLayout noPicLayout = (RelativeLayout) v.findViewById(R.id.logitem_fromavatar_noPicLayout);

					// Desktop rows are detected from the record's session id, not from the
					// resolved contact.
					if (o.getSessionId().endsWith("_desktop")){
						avatarView.setImageResource(R.drawable.ic_my_desktop);
						avatarView.setVisibility(View.VISIBLE);
						noPicLayout.setVisibility(View.GONE);
					}
					else if(!TextUtils.isEmpty(user.getUuid())){
						String avatarUrl = ServerUrls.buildAvatarUrl(user.getUuid(), userEmail);
						ImageLoader.getInstance().displayImage(avatarUrl, avatarView, avatarDisplayOptions, new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view) {
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {

							}

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								avatarView.setVisibility(View.VISIBLE);
								noPicLayout.setVisibility(View.GONE);
							}
						});
					}
					else{
						noPicLayout.setVisibility(View.VISIBLE);
						avatarView.setVisibility(View.GONE);
					}
				}
				else{
					toLayout.setVisibility(View.VISIBLE);
					fromLayout.setVisibility(View.GONE);
					contentLayout.setBackgroundResource(R.drawable.nearbymsg_in);
					contentLayout.setPadding(largePadding, smallPadding, smallPadding, smallPadding);
					RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					contentLayout.setLayoutParams(rlp);
					TextView noAvatarTxt = (TextView)v.findViewById(R.id.logitem_avatar_noavatar_txt);
					noAvatarTxt.setText(Character.toUpperCase(user.getName().charAt(0)) + "");
					final CircularImageView avatarView = (CircularImageView) v.findViewById(R.id.logitem_avatarView);
					final  RelativeLayout noPicLayout = (RelativeLayout) v.findViewById(R.id.logitem_avatar_noPicLayout);

					if (o.getSessionId().endsWith("_desktop")){
						avatarView.setImageResource(R.drawable.ic_my_desktop);
						avatarView.setVisibility(View.VISIBLE);
						noPicLayout.setVisibility(View.GONE);
					}
					else if(!TextUtils.isEmpty(user.getUuid())){
						String avatarUrl = ServerUrls.buildAvatarUrl(user.getUuid(), userEmail);
						ImageLoader.getInstance().displayImage(avatarUrl, avatarView, avatarDisplayOptions, new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view) {
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {

							}

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								avatarView.setVisibility(View.VISIBLE);
								noPicLayout.setVisibility(View.GONE);
							}
						});
					}
					else {
						noPicLayout.setVisibility(View.VISIBLE);
						avatarView.setVisibility(View.GONE);
					}
				}

				TextView contentTxt = (TextView)v.findViewById(R.id.logitem_contentTxt);
				TextView fromTimeTxt = (TextView)v.findViewById(R.id.logitem_fromTimeTxt);
				TextView fromDateTxt = (TextView)v.findViewById(R.id.logitem_lastDateTxt);
				TextView fileSizeTxt = (TextView)v.findViewById(R.id.logitem_fileSizeTxt);

				// The body text is the record's name. A non-empty path is treated as an error
				// text: it is appended after a marker and the error label, and the shown size is
				// forced to 0.
				String content = o.getName();
				// The size line is fed from getStartTime.
				long fileSize = o.getStartTime();
				if(!TextUtils.isEmpty(o.getPath())){
					content += " \uD83D\uDD34\n\n" + getResources().getString(R.string.syncErrorTxt) + " " + o.getPath();
					fileSize = 0;
				}
				contentTxt.setText(content);
				fileSizeTxt.setText(FileUtils.formatSize(fileSize));
				// The header and the time line both come from the end time, formatted at medium
				// length in the default locale.
				String fromDate = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(new Date(o.getEndTime()));
				// The date header is shown only on the first entry of each day
				boolean dateExisted = false;
				if(position != 0){
					// Example with dates A, A, B at positions 0 to 2, rendered in order: 0 stores
					// A, 1 finds A at 0 and stores "", and 2 finds no B and stores B. Only labels
					// of positions already rendered are seen, so a row whose earlier rows were
					// never bound shows its date.
					for(int i=position-1;i>=0;i--){
						String testDate = dateLabels.get(i);
						if(fromDate.equals(testDate)){
							dateExisted = true;
							break;
						}
					}
					if(!dateExisted){
						dateLabels.put(position, fromDate);
					}
					else{
						dateLabels.put(position, "");
					}
				}
				else{
					dateLabels.put(position, fromDate);
				}

				// An empty or missing label hides the header.
				if(TextUtils.isEmpty(dateLabels.get(position))){
					fromDateTxt.setVisibility(View.GONE);
				}
				else{
					fromDateTxt.setVisibility(View.VISIBLE);
					fromDateTxt.setText(dateLabels.get(position));
				}
				fromTimeTxt.setText(DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.getDefault()).format(new Date(o.getEndTime())));
			}
			return v;
		}
	}

	/**
	 * The item index in the programs string array maps to a MIME type: 0 text, 1 image, 2 video, 3
	 * audio, 4 APK. Any other index returns without launching anything.
	 */
	private void buildProgramChooser(){
		DialogInterface.OnClickListener progDialogListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The path is read when an item is chosen, not when the dialog is built.
				Uri logUri = Uri.fromFile(new File(selectedLogPath));
				switch (which){
					case 0:
						intent.setDataAndType(logUri, "text/*");
						break;
					case 1:
						intent.setDataAndType(logUri, "image/*");
						break;
					case 2:
						intent.setDataAndType(logUri, "video/*");
						break;
					case 3:
						intent.setDataAndType(logUri, "audio/*");
						break;
					case 4:
						intent.setDataAndType(logUri, "application/vnd.android.package-archive");
						break;
					default:
						return;
				}
				try {
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivityForResult(intent, 2);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(SdcSyncLogView.this, getResources().getString(R.string.can_not_open_file), Toast.LENGTH_SHORT).show();
				}
			}
		};
		programDialog = SdcUtils.createDialogBuilder(SdcSyncLogView.this)
				.setTitle(getResources().getString(R.string.choice_program))
				.setItems(getResources().getStringArray(R.array.programs), progDialogListener)
				.setCancelable(true)
				.create();
	}

	/**
	 * Re-reads the path at selectedIndex. Callers must already have checked that index against
	 * logs, as LogMenuListener does.
	 */
	void openSelectedLog(){
		selectedLogPath = SdcSyncLogView.this.logs.get(selectedIndex).getName();
		programDialog.show();
	}

	@Override
	protected void onDestroy() {
		// The null check covers onCreate stopping before the database was created.
		if (syncManager != null) {
			syncManager.close();
		}
		super.onDestroy();
	}
}
