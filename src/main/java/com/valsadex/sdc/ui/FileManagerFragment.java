/*
 * Runs the main file-browsing screen and the device-to-device transfer link from one fragment. It
 * lists received files, storage folders, installed apps and media into one shared FileDataSet,
 * shown by either a list or a grid adapter, and sends chosen items to connected peers. Page
 * changes go through switchPage and updatePageCards, which set pageMode and currentPath;
 * navigateTo or loadMediaPage then starts a background task that fills the data set. This device
 * either hosts a server service, reached through Messengers, or joins a remote host over a socket
 * run by a SessionThread, and connectedUsers drives the avatar strip and the send decisions in
 * handleFileClick. onActivityCreated must run its setup in order, and stopAllTransfers undoes the
 * radio, service and socket state that connecting changed.
 */
package com.valsadex.sdc.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.andexert.library.RippleView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valsadex.api.Agent;
import com.valsadex.softdatacable.R;
import com.valsadex.util.DeviceUtils;
import com.norletor.anyness.ServerUrls;
import com.norletor.anyness.SyncRecord;
import com.norletor.anyness.UserRecord;
import com.norletor.apdatacable.A2AServerService;
import com.norletor.apdatacable.A2AjoinNetwork;
import com.norletor.apdatacable.FileCopyThread;
import com.norletor.apdatacable.FtpManager;
import com.norletor.apdatacable.HostRecordAdapter;
import com.norletor.apdatacable.PeerInfo;
import com.norletor.apdatacable.NetworkUtils;
import com.norletor.filemanager.filedialog.DialogHelper;
import com.norletor.filemanager.filedialog.FileDataSet;
import com.norletor.filemanager.filedialog.FileItem;
import com.norletor.filemanager.filedialog.FileItemAdapter;
import com.norletor.filemanager.filedialog.FileOperationManager;
import com.norletor.filemanager.filedialog.LongClickItem;
import com.norletor.filemanager.filedialog.ImageGridAdapter;
import com.norletor.filemanager.filedialog.ModifiedTimeComparator;
import com.norletor.filemanager.filedialog.NameComparator;
import com.norletor.filemanager.filedialog.SearchDialog;
import com.norletor.filemanager.filedialog.SizeComparator;
import com.norletor.filemanager.filedialog.TransferNotifier;
import com.norletor.filemanager.filedialog.util.FileUtils;
import com.norletor.filemanager.filedialog.util.ShellCommands;
import com.norletor.ftpservice.FTPServerService;
import com.norletor.ftpservice.NormalDataSocketFactory;
import com.norletor.ftpservice.SessionThread;
import com.norletor.ftpservice.Util;
import com.norletor.softdatacable.AppConfig;
import com.norletor.softdatacable.GlobalConfig;
import com.norletor.softsync.SyncDatabase;
import com.norletor.widgets.GridViewWithHeaderAndFooter;
import com.norletor.widgets.MessageDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SessionThread.STReceiver. Each callback near the end of the class packs the session's
 * event into a Message for handler rather than touching views directly, so the work runs on the
 * thread that owns handler.
 */
@SuppressLint({ "NewApi", "RtlHardcoded", "InflateParams" })
public class FileManagerFragment extends Fragment implements View.OnClickListener, SessionThread.STReceiver {

	/** 
	 * Fires when nobody joins the created hotspot in time.
	 */
	static Timer connectTimer;
	// Start time of the current push, reset by showPushProgress and updatePushFileInfo.
	// updatePushProgress divides the bytes sent by the seconds since this moment to show a speed.
	// It is static, so every instance of the fragment shares it.
	private static long lastProgressTime = 0L;

	// Menu opened from the connect card. initViews inflates it and, like moreMenu, forces it to
	// show icons through reflection.
	public PopupMenu connectMenu;
	public PopupWindow actionPopup;
	public PopupWindow pastePopup;
	public LinearLayout cartContainer;
	public TextView cartNumber;

	/**
	 * The storage roots listed on the "/" page.
	 */
	public ArrayList storageRoots;

	// Item of the last long press. showLongClickMenu reads its path and directory flag, so it must
	// be set before that call.
	FileItem longClickItem;

	/**
	 * The received files directory.
	 */
	String homePath;

	// Style read from the DMfileManager preferences under FMviewStyle by initViewStyle, with 1
	// (list) as the default.
	private int viewStyle;
	TextView receivedNoneText;

	private CardView headerReceivedCard;
	private CardView headerStorageCard;
	public SyncDatabase appDatabase;
	private LinearLayout usersContainer;
	// SSID of the created hotspot. createHotspot loads it from the dp_ssid preference, or saves a
	// new one there, so later launches reuse the same name.
	String hotspotSsid;
	String remoteName;
	String remoteAvatar;
	private String localDeviceName;

	// Uploader used when this device has joined a remote host, that is while sessionThread is set.
	// handleFileClick sends through it, and stopAllTransfers and handleDisconnect disconnect it.
	FtpManager directPushSender;
	String pendingHost;
	// Queue of items waiting to be pushed. Each call to onTransferFinished sends the head through
	// handleFileClick and removes it.
	ArrayList<FileItem> pendingPushes;
	FrameLayout qrCodeLayout;
	ImageView qrCodeImage;

	/** 
	 * Options for load image.
	 */
	private DisplayImageOptions avatarOptions;

	// Host activity, cast in onAttach. onActivityCreated notifies it before doing anything else,
	// and stopAllTransfers reports a dropped host link through it.
	SdcUiListener viewCallback;

	private CardView headerAppsCard;
	private CardView headerPictureCard;
	private CardView headerVideoCard;
	private CardView headerAudioCard;
	TextView headerCardsTips;

	private CardView gridReceivedCard;
	private CardView gridStorageCard;
	private CardView gridAppsCard;
	private CardView gridPictureCard;
	private CardView gridVideoCard;
	private CardView gridAudioCard;
	TextView gridCardsTips;

	/** 
	 * Flag to store the last dialog's select item.
	 */
	int sortDialogChoice;

	/** 
	 * Progress dialog for searching.
	 */
	ProgressDialog searchDialog;

	// Fragment-local preferences file DMfileManager, separate from the app-wide preferences named
	// by GlobalConfig. It is assigned in onActivityCreated after initSettings has run, so
	// initSettings must not use it; createHotspot and initViewStyle do use it.
	private SharedPreferences prefs;

	/** 
	 * The media player for the short sound hint.
	 */
	private MediaPlayer mediaPlayer;

	// Created lazily by updateReceiveProgress on the first progress report of a receive session.
	TransferNotifier transferNotifier;

	private ImageView loadingImage;
	private TextView loadingText;
	private RelativeLayout waitingInfoLayout;
	private HorizontalScrollView connectedUsersScroll;

	public FrameLayout updateBannerLayout;

	/** 
	 * The long click menu's adapter.
	 */
	ListAdapter popupAdapter;

	/** 
	 * The long click menu's item array.
	 */
	LongClickItem[] longClickItems;

	// After a share intent this is the same list object as getCurrentList(), holding the dismiss
	// entry and the shared files.
	ArrayList shareItems;

	public ListView fileListView;
	public GridViewWithHeaderAndFooter fileGridView;

	/** 
	 * Current list/grid view.
	 */
	public AbsListView activeListView;

	/** 
	 * The list view adapter.
	 */
	public FileItemAdapter listAdapter;

	/** 
	 * The grid view adapter.
	 */
	public ImageGridAdapter gridAdapter;

	// Either listAdapter or gridAdapter, swapped by setViewStyle. Every list refresh in this class
	// goes through it.
	public FileItemAdapter currentAdapter;
	public ShellCommands runtimeInfo;
	public Handler uiHandler;

	/**
	 * Current visiting path.
	 */
	public String currentPath;

	/** 
	 * Current page.
	 */
	public int pageMode;

	/**
	 * Current view style, 1 for list and 2 for grid.
	 */
	public int currentViewStyle;

	public String okText;
	public String cancelText;

	public FileOperationManager fileManagerHelper;

	public CardView connectCard;
	public LinearLayout connectContainer;
	public LinearLayout infoContainer;

	public RippleView searchButton;
	public RippleView moreButton;
	public RippleView inviteButton;

	/** 
	 * Popup menus' click listener.
	 */
	public PopupMenuClickListener menuItemListener;

	public PopupMenu moreMenu;

	/**
	 * Whether to show the new received directory notice on resume.
	 */
	boolean newDirNoticePending = false;

	// Page id 2, the apps page as updatePageCards treats it. The field is final and is set only by
	// the constructor.
	public final int defaultPage;

	/**
	 * The last visited path of the files page.
	 */
	private String sortedPathCache;

	/**
	 * Whether the apps page lists system apps instead of user apps.
	 */
	boolean showInstalledApps;

	// Cleared by the hide and cancel buttons of the push dialog. While it is false,
	// handlePushUpdate builds no new progress dialog for incoming updates.
	boolean pushProgressAllowed;

	/** 
	 * The data set behind the adapters.
	 */
	public FileDataSet fileSearcher;

	/**
	 * Whether is searching now.
	 */
	boolean searchActive;

	/** 
	 * If show the hidden files.
	 */
	boolean showHiddenFiles;

	/** 
	 * If keep connect to mobile data.
	 */
	boolean keepMobileData;

	/** 
	 * If silent mode.
	 */
	boolean silentMode;

	/** 
	 * The dialog shown when loading/refresh directory.
	 */
	DialogHelper loadingDialog;

	// Comparators are reused across sorts. Their ascending flag is set just before each
	// Collections.sort call, so the default branches of the sort switches use whatever direction
	// was set last.
	SizeComparator sizeSorter;
	private NameComparator nameSorter;
	private ModifiedTimeComparator typeSorter;

	/** 
	 * The initial sort mode.
	 */
	int sortMode;

	// Peers of the current link, in join order. sendTransferState and onTransferFinished treat
	// index 0 as the peer of a one-to-one link. Status 0 is idle, and 1 and 2 are drawn by
	// refreshUserList with the upload and download icons.
	List<PeerInfo> connectedUsers;

	// Socket to a remote host. connectToServer opens it and hands it to the session thread;
	// handleDisconnect and stopAllTransfers close it through that thread.
	private Socket serverSocket;

	SessionThread sessionThread;

	/** 
	 * Mobile data connecting flag before starting direct push.
	 */
	private boolean mobileDataWasOn;

	/** 
	 * Wifi connecting flag before starting direct push.
	 */
	private boolean wifiWasEnabled;

	/** 
	 * Flag to know if creating network.
	 */
	boolean creatingNetwork;

	/** 
	 * Flag to know whether server service had started.
	 */
	boolean serverRunning;

	// Set only when startHostServer found a Wi-Fi address and started the server service.
	// handleNearbyAutoConnect checks it before connecting, and stopAllTransfers uses it to report
	// the host link as gone.
	boolean hostServerStarted;

	/** Flag indicating whether we have called bind on the server service. */
	boolean serviceBound;

	/** Messenger that receives the replies of the service. */
	Messenger serviceMessenger;

	/** Messenger for communicating with service. */
	Messenger remoteMessenger;

	private RelativeLayout closeLayout;

	private Dialog pushProgressDialog;
	private ProgressBar pushProgressBar;
	private TextView progressHideButton;
	private TextView progressCancelButton;
	// Byte count of the file being pushed, or -1 while a folder push has not yet reported its
	// first file. updatePushProgress ignores updates while it is negative.
	private long pushTotalSize;
	private boolean pushIsFolder;

	// Id of the current receive session, -1 until set. updateReceiveProgress forwards progress
	// only while it is above 0.
	long receiveSessionId;

	boolean autoLoadFlag;
	boolean keepPageFlag;

	/** 
	 * Extras of the scanned QR code, kept until the network is joined.
	 */
	Bundle nearbyExtras;

	/** 
	 * Incoming connect user request dialog.
	 */
	MessageDialog requestDialog;

	/** 
	 * The directory being searched.
	 */
	CharSequence searchPath;

	int headerOffset = 1;

	final Object timerLock = new Object();

	boolean userListChanged;

	/** 
	 * Flag to sign whether a search is running.
	 */
	boolean searching;

	private ServiceConnection serviceConnection;

	@SuppressLint("HandlerLeak")
	public Handler handler;

	/**
	 * Network broadcast receiver.
	 */
	public BroadcastReceiver networkReceiver;

	private AdapterView.OnItemLongClickListener itemLongClickListener;
	AdapterView.OnItemClickListener itemClickListener;
	public View.OnClickListener pasteMenuListener;
	private SharedPreferences.OnSharedPreferenceChangeListener prefsChangeListener;
	SearchDialog.SearchListener searchListener;

	// Builds the listeners, handlers and comparators at once, so they exist before any view is
	// bound. Anything that needs the activity waits for onAttach and onActivityCreated.
	public FileManagerFragment() {
		defaultPage = 2;
		sortedPathCache = null;
		showInstalledApps = false;
		pushProgressAllowed = true;
		fileSearcher = null;
		searchActive = false;
		showHiddenFiles = false;
		keepMobileData = false;
		silentMode = false;
		loadingDialog = null;
		sizeSorter = new SizeComparator();
		nameSorter = new NameComparator();
		typeSorter = new ModifiedTimeComparator();
		sortMode = 0;
		connectedUsers = new ArrayList();
		serverSocket = null;
		sessionThread = null;
		mobileDataWasOn = false;
		wifiWasEnabled = false;
		creatingNetwork = false;
		serverRunning = false;
		hostServerStarted = false;
		serviceBound = false;
		// Replies from the bound server service reach MessageHandler through this messenger.
		// unbindService also passes it as replyTo.
		serviceMessenger = new Messenger(new MessageHandler(this));
		remoteMessenger = null;
		closeLayout = null;
		pushProgressDialog = null;
		pushProgressBar = null;
		progressHideButton = null;
		progressCancelButton = null;
		pushTotalSize = 0L;
		pushIsFolder = false;
		receiveSessionId = -1L;
		autoLoadFlag = true;
		keepPageFlag = true;
		nearbyExtras = null;
		requestDialog = null;
		searchPath = "";
		searching = false;
		serviceConnection = new MessengerConnection(this);
		handler = new TransferMessageHandler(this);
		networkReceiver = new NetworkStateReceiver(this);
		itemLongClickListener = new FileLongClickListener(this);
		itemClickListener = new FileItemClickListener(this);
		pasteMenuListener = new MenuClickListener(this);
		prefsChangeListener = new PrefChangeListener(this);
		searchListener = new SearchCallback(this);
	}

	// Both adapters wrap the same fileSearcher, so switching between list and grid keeps the
	// items. fileSearcher must already exist when this runs; 1 and 2 are the list and grid styles.
	private void createAdapters() {
		listAdapter = new FileItemAdapter(this, fileSearcher, 1);
		gridAdapter = new ImageGridAdapter(this, fileSearcher, 2);
		fileManagerHelper = new FileOperationManager(this);
	}

	// setItemsCanFocus lets focusable views inside a row take focus while the row still gets the
	// shared click and long-click listeners.
	private void setupListView() {
		fileListView.setItemsCanFocus(true);
		fileListView.setAdapter(listAdapter);
		listAdapter.setListView(fileListView);
		fileListView.setOnItemLongClickListener(itemLongClickListener);
		fileListView.setOnItemClickListener(itemClickListener);
	}

	private void setupGridView() {
		fileGridView.setGravity(Gravity.FILL);
		fileGridView.setAdapter(gridAdapter);
		gridAdapter.setListView(fileGridView);
		fileGridView.setOnItemClickListener(itemClickListener);
		fileGridView.setOnItemLongClickListener(itemLongClickListener);
	}

	// Resets sortDialogChoice to -1. Unless it is set again before a button is pressed,
	// sortCurrentList falls into its default branch and leaves the list unchanged. The positive
	// button applies the choice ascending and the negative button descending.
	final void showSortDialog() {
		sortDialogChoice = -1;
		AlertDialog.Builder builder = DeviceUtils.createDialogBuilder(getActivity());
		builder.setTitle(getResources().getString(R.string.sortTitleTxt));
		builder.setSingleChoiceItems(R.array.sortByArray, -1, new SelectionListener(this));
		builder.setPositiveButton(R.string.btn_ascend, new SortAscendListener(this));
		builder.setNegativeButton(R.string.btn_descend, new SortDescendListener(this));
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	// Builds one FileItem of type 15 per installed package. Each item holds the label as its name,
	// the APK path, the APK's size and modified time, the icon, and the package name as extra
	// info. The list is then sorted by sortMode, as in listDirectory. The method is synchronized
	// on the fragment, the same lock listDirectory takes, so the two loads never run at the same
	// time.
	final List loadInstalledApps() {
		synchronized (this) {
			List list = new ArrayList();
			list.clear();
			PackageManager packageManager = getActivity().getPackageManager();
			for (PackageInfo info : packageManager.getInstalledPackages(0)) {
				// Lists either the system apps or the user apps
				if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 ? !showInstalledApps : showInstalledApps) {
					// A system app is kept only when showInstalledApps is true, and a user app
					// only when it is false. For example, with the flag false every package
					// carrying FLAG_SYSTEM is skipped.
					continue;
				}
				String packageName = info.packageName;
				String label = info.applicationInfo.loadLabel(packageManager).toString();
				long lastModified = 0L;
				File file;
				long length;
				try {
					ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
					file = new File(applicationInfo.sourceDir);
					lastModified = file.lastModified();
					length = file.length();
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
					file = null;
					length = 0L;
					// A package that disappears between the listing and the lookup is dropped
					// rather than added with a null file.
					continue;
				}
				Drawable icon = info.applicationInfo.loadIcon(packageManager);
				list.add(new FileItem(label, file.getAbsolutePath(), 15, length, lastModified, false, icon, packageName));
			}
			// sortMode values: 0 size ascending, 1 size descending, 2 name ascending, 3 name
			// descending, 4 reverse natural order, 5 natural order of FileItem. Any other value
			// sorts by size in the direction sizeSorter was last given.
			switch (sortMode) {
			case 0:
				sizeSorter.setAscending(true);
				Collections.sort(list, sizeSorter);
				break;
			case 1:
				sizeSorter.setAscending(false);
				Collections.sort(list, sizeSorter);
				break;
			case 2:
				nameSorter.setAscending(true);
				Collections.sort(list, nameSorter);
				break;
			case 3:
				nameSorter.setAscending(false);
				Collections.sort(list, nameSorter);
				break;
			case 4:
				Collections.sort(list, Collections.reverseOrder());
				break;
			case 5:
				Collections.sort(list);
				break;
			default:
				Collections.sort(list, sizeSorter);
				break;
			}
			return list;
		}
	}

	// Asks before the link is torn down. Below API 14 the app's own MessageDialog is used instead
	// of the platform builder. Any exception while building or showing is swallowed, and then no
	// dialog appears.
	private void confirmDisconnect() {
		if (Build.VERSION.SDK_INT < 14) {
			confirmDisconnectLegacy();
		} else {
			try {
				AlertDialog.Builder builder = DeviceUtils.createDialogBuilder(getActivity());
				String message = getResources().getString(R.string.shutdownService);
				builder.setTitle(R.string.disconnectTxt);
				builder.setMessage(message);
				builder.setPositiveButton(R.string.yesTxt, new ConfirmClickListener(this));
				builder.setNegativeButton(R.string.cancelTxt, new CancelClickListener(this));
				AlertDialog dialog = builder.create();
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
			} catch (Exception e) {
			}
		}
	}

	private void confirmDisconnectLegacy() {
		try {
			MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(getActivity());
			String message = getResources().getString(R.string.shutdownService);
			builder.setTitle(getResources().getString(R.string.disconnectTxt));
			builder.setMessage(message);
			builder.setPositiveButton(R.string.yesTxt, new ConfirmActionClickListener(this));
			builder.setNegativeButton(R.string.cancelTxt, new DismissDialogListener(this));
			builder.create().show();
		} catch (Exception e) {
		}
	}

	// Refreshes only the list header's caption; the grid header keeps its text. Pages 0 and 1
	// append the data set's path, and other pages leave the text unchanged.
	final void updateCardsTips() {
		switch (getViewMode()) {
		case 0:
			headerCardsTips.setText(getResources().getString(R.string.ReceivedFilesTxt) + " (" + getCurrentPath() + ")");
			break;
		case 1:
			headerCardsTips.setText(getResources().getString(R.string.FilesTxt) + " (" + getCurrentPath() + ")");
			break;
		default:
			break;
		}
	}

	// Hosts a session on the current Wi-Fi address. WifiManager reports an IP of 0 when there is
	// no address, and then nothing starts and hostServerStarted stays false.
	private void startHostServer() {
		int hostServerIp = ((WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo()
				.getIpAddress();
		if (hostServerIp != 0) {
			String hostServerAddress = Util.intToInet(hostServerIp).getHostAddress();
			Context context = getActivity();
			// stopAllTransfers runs first because it unbinds, clears the peers, clears the
			// service's host IP, stops the service and resets serverRunning and hostServerStarted.
			// Setting the new host IP and the flags after it keeps them from being wiped.
			stopAllTransfers();
			if (FTPServerService.isRunning()) {
				context.stopService(new Intent(context, FTPServerService.class));
			}
			A2AServerService.setHostIp(hostServerAddress);
			// Each start gives the service a new access secret and key from
			// DeviceUtils.generateRandomId.
			A2AServerService.setAccessSecret(DeviceUtils.generateRandomId(8, 1));
			A2AServerService.setAccessKey(DeviceUtils.generateRandomId(8, 1));
			context.startService(new Intent(context, A2AServerService.class));

			serverRunning = true;
			hostServerStarted = true;

			// Binds only when not already bound. unbindService, called from stopAllTransfers,
			// clears serviceBound, so a restart binds again.
			if (!serviceBound)
				bindService();
		}
	}

	// Shows the waiting state and opens the receive screen. Its result returns to onActivityResult
	// under request code 4.
	final void startReceiveJoin() {
		setConnectionState(2, 1, getResources().getString(R.string.receivePrepare));
		Intent intent = new Intent();
		intent.setClass(getActivity(), com.valsadex.direct.DirectReceiveActivity.class);
		startActivityForResult(intent, 4);
	}

	// Creates a hotspot for peers to join. prepareWifiForHotspot runs first: it turns off any
	// current access point, Wi-Fi and possibly mobile data, and records what it turned off so
	// stopAllTransfers can restore it. creatingNetwork is set before the attempt and cleared if it
	// fails.
	final void startCreateNetwork() {
		setConnectionState(2, 1, getResources().getString(R.string.prepareTxt));
		WifiManager wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
		prepareWifiForHotspot(wifiManager);
		setConnectionState(2, 1, getResources().getString(R.string.createNetworkTxt));

		creatingNetwork = true;
		if (!createHotspot(wifiManager)) {
			creatingNetwork = false;
			setConnectionState(4, 0, getResources().getString(R.string.netowrkCreateFailure));
		} else {
			// On success, a 30 s timer runs RefreshTimerTask. stopAllTransfers and
			// setConnectionState with id 17 cancel it.
			connectTimer = new Timer();
			connectTimer.schedule(new RefreshTimerTask(this), 30000L);
		}
	}

	// serviceBound takes bindService's return value, so after a failed bind it stays false and
	// sendMessageToService sends nothing.
	final void bindService() {
		serviceBound = getActivity().bindService(new Intent(getActivity(), A2AServerService.class), serviceConnection,
				Context.BIND_AUTO_CREATE);
	}

	// Before unbinding, sends the service a message with what=2 that carries serviceMessenger as
	// replyTo. A RemoteException there does not stop the unbind.
	private void unbindService() {
		if (serviceBound) {
			if (remoteMessenger != null) {
				try {
					Message msg = Message.obtain(null, 2);
					msg.replyTo = serviceMessenger;
					remoteMessenger.send(msg);
				} catch (RemoteException e) {
				}
			}
			getActivity().unbindService(serviceConnection);
			serviceBound = false;
		}
	}

	// True when any peer has status 1 or 2. handleFileClick refuses a new push while this holds.
	private boolean hasActiveTransfer() {
		if (connectedUsers.size() > 0) {
			for (PeerInfo peer : (List<PeerInfo>) connectedUsers) {
				if (peer.getStatus() != 1 && peer.getStatus() != 2) {
					continue;
				}
				return true;
			}
		}
		return false;
	}

	// Maps a suffix to the type code used for icons and handling. The file is checked first, so a
	// directory named "a.zip" is type 1. A null suffix, or any suffix not listed, gives 9.
	// Example: "Report.PDF" gives suffix "pdf" after lower-casing, which is type 11.
	public static final int getFileType(String suffix, File file) {

		int fileType = 9;
		if (file.isDirectory())
			return 1;

		if (suffix == null)
			return fileType;

		// Lower-cases here as well, so a caller passing a raw suffix still matches; listDirectory
		// already passes it lower-cased.
		suffix = suffix.toLowerCase(Locale.getDefault());
		if (suffix.equals("txt"))
			fileType = 2;
		else if (suffix.equals("html") || suffix.equals("htm")
				|| suffix.equals("chm") || suffix.equals("xml"))
			fileType = 3;
		else if (suffix.equals("jpeg") || suffix.equals("jpg")
				|| suffix.equals("bmp") || suffix.equals("gif")
				|| suffix.equals("png"))
			fileType = 6;
		else if (suffix.equals("rmvb") || suffix.equals("rmb")
				|| suffix.equals("mkv") || suffix.equals("avi")
				|| suffix.equals("wmv") || suffix.equals("mp4")
				|| suffix.equals("3gp") || suffix.equals("flv"))
			fileType = 4;
		else if (suffix.equals("mp3") || suffix.equals("wav")
				|| suffix.equals("m4r") || suffix.equals("wma") || suffix.equals("ogg"))
			fileType = 5;
		else if (suffix.equals("apk"))
			fileType = 7;
		else if (suffix.equals("zip") || suffix.equals("tar")
				|| suffix.equals("bar") || suffix.equals("bz2")
				|| suffix.equals("bz") || suffix.equals("gz")
				|| suffix.equals("rar"))
			fileType = 8;
		else if (suffix.equals("pdf"))
			fileType = 11;
		else if (suffix.equals("ppt") || suffix.equals("pptx"))
			fileType = 12;
		else if (suffix.equals("doc") || suffix.equals("docx")
				|| suffix.equals("dotx") || suffix.equals("dotm")
				|| suffix.equals("dot"))
			fileType = 13;
		else if (suffix.equals("xls") || suffix.equals("csv"))
			fileType = 14;

		return fileType;
	}

	/**
	 * Opens the socket to the host and launches the session thread.
	 * @return 0 on success, -1 otherwise
	 */
	int connectToServer(String host, String port, String remoteName, String localName, boolean autoStart,
			String avatar) {
		int result;
		try {
			// The port is parsed first, so a bad port string fails before a new socket is opened,
			// and the method returns -1.
			int portNumber = Integer.parseInt(port);
			this.remoteName = remoteName;
			serverSocket = new Socket(InetAddress.getByName(host), portNumber);
			serverSocket.setReuseAddress(true);
			// A timeout of 0 means reads on this socket block with no time limit.
			serverSocket.setSoTimeout(0);
			// The session thread receives the socket and reports back through this fragment's
			// STReceiver methods. It is given localDeviceName, so this must run after
			// onActivityCreated has set that name.
			sessionThread = new SessionThread(serverSocket, new NormalDataSocketFactory(), SessionThread.Source.LOCAL,
					localName, localDeviceName, autoStart, this, avatar);
			sessionThread.start();
			result = 0;
		} catch (Exception e) {
			e.printStackTrace();
			if (serverSocket != null) {
				try {
					serverSocket.close();
				} catch (IOException closeError) {
					closeError.printStackTrace();
				}
			}
			result = -1;
		}
		return result;
	}

	// Resolves a shared Uri to an existing local path. file: Uris use their own path, and content:
	// Uris use the _data column read by queryDataPath. Any other scheme, a null Uri, or a path
	// that does not exist gives null.
	private String getPathFromUri(Uri u) {
		String uriPath = null;
		if (u != null) {
			String scheme = u.getScheme();
			if (scheme != null) {
				if (scheme.equals("file")) {
					if (u.getPath() != null) {
						File file = new File(u.getPath());
						if (file.exists()) {
							uriPath = file.getAbsolutePath();
						}
					}
				} else if (scheme.equals("content")) {
					String rs = queryDataPath(u);
					if (rs != null) {
						File file = new File(rs);

						if (file.exists()) {
							uriPath = file.getAbsolutePath();
						}
					}
				}
			}
		}
		return uriPath;
	}

	// Maps each Uri through getPathFromUri and drops those that do not resolve. A null input gives
	// null, while an input with nothing resolvable gives an empty list; handleShareIntent treats
	// both the same way.
	private ArrayList getPathsFromUris(ArrayList uris) {
		if (uris != null) {
			ArrayList list = new ArrayList();
			for (Iterator it = uris.iterator(); it
					.hasNext();) {
				Uri u = (Uri) it.next();
				String uriPath = getPathFromUri(u);

				if (uriPath != null) {
					list.add(uriPath);
				}
			}
			return list;
		} else {
			return null;
		}
	}

	// Plays a short sound unless silent mode is on, and vibrates for 500 ms when asked; vibration
	// ignores silent mode. The previous player is released first, so only one is held at a time.
	// Any failure is swallowed. MediaPlayer.create returns null for a resource it cannot open, and
	// that case simply plays nothing.
	void playSound(int soundResId, boolean vibrate) {
		try {
			if (!silentMode) {
				if (mediaPlayer != null) {
					mediaPlayer.release();
					mediaPlayer = null;
				}
				mediaPlayer = MediaPlayer.create(getActivity(), soundResId);
				if (mediaPlayer != null) {
					mediaPlayer.start();
				}
			}
			if (vibrate) {
				((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500L);
			}
		} catch (Exception e) {
		}
	}

	// Finds and wires every view. The cards and containers come from the fragment's view, but the
	// search and more buttons come from the activity, so the activity's layout must contain them.
	private void initViews(View view) {
		fileListView = (ListView) view.findViewById(R.id.filelist);
		fileGridView = (GridViewWithHeaderAndFooter) view.findViewById(R.id.filegrid);
		LayoutInflater layoutInflater = getActivity().getLayoutInflater();
		// The card header is inflated twice because a view can have only one parent: one copy
		// heads the list and one heads the grid. Each matching pair of cards below shares the same
		// click handler.
		View listHeader = layoutInflater.inflate(R.layout.sdc_main_cards_view, null, false);
		fileListView.addHeaderView(listHeader, null, false);
		View gridHeader = layoutInflater.inflate(R.layout.sdc_main_cards_view, null, false);
		fileGridView.addHeaderView(gridHeader, null, false);
		headerReceivedCard = (CardView) listHeader.findViewById(R.id.received_card_view);
		headerStorageCard = (CardView) listHeader.findViewById(R.id.storage_card_view);
		headerAppsCard = (CardView) listHeader.findViewById(R.id.myapps_card_view);
		headerPictureCard = (CardView) listHeader.findViewById(R.id.picture_card_view);
		headerVideoCard = (CardView) listHeader.findViewById(R.id.video_card_view);
		headerAudioCard = (CardView) listHeader.findViewById(R.id.audio_card_view);
		headerCardsTips = (TextView) listHeader.findViewById(R.id.main_cards_tips);
		headerReceivedCard.setOnClickListener(this);
		headerStorageCard.setOnClickListener(this);
		headerAppsCard.setOnClickListener(this);
		headerAppsCard.setOnClickListener(this);
		headerPictureCard.setOnClickListener(this);
		headerVideoCard.setOnClickListener(this);
		headerAudioCard.setOnClickListener(this);
		gridReceivedCard = (CardView) gridHeader.findViewById(R.id.received_card_view);
		gridStorageCard = (CardView) gridHeader.findViewById(R.id.storage_card_view);
		gridAppsCard = (CardView) gridHeader.findViewById(R.id.myapps_card_view);
		gridPictureCard = (CardView) gridHeader.findViewById(R.id.picture_card_view);
		gridVideoCard = (CardView) gridHeader.findViewById(R.id.video_card_view);
		gridAudioCard = (CardView) gridHeader.findViewById(R.id.audio_card_view);
		gridCardsTips = (TextView) gridHeader.findViewById(R.id.main_cards_tips);
		gridReceivedCard.setOnClickListener(this);
		gridStorageCard.setOnClickListener(this);
		gridAppsCard.setOnClickListener(this);
		gridAppsCard.setOnClickListener(this);
		gridPictureCard.setOnClickListener(this);
		gridVideoCard.setOnClickListener(this);
		gridAudioCard.setOnClickListener(this);
		connectCard = (CardView) view.findViewById(R.id.main_card_connect);
		connectCard.setOnClickListener(this);
		connectContainer = (LinearLayout) view.findViewById(R.id.main_connect_container);
		infoContainer = (LinearLayout) view.findViewById(R.id.main_info_container);
		receivedNoneText = (TextView) view.findViewById(R.id.main_txt_receivedNone);
		loadingImage = (ImageView) view.findViewById(R.id.atoaLoadingImg);
		loadingText = (TextView) view.findViewById(R.id.atoaLoadingTxt);
		connectedUsersScroll = (HorizontalScrollView) view.findViewById(R.id.HsvConnectedUser);
		usersContainer = (LinearLayout) view.findViewById(R.id.HsvUsersContainer);
		waitingInfoLayout = (RelativeLayout) view.findViewById(R.id.atoaInfoLayout);
		closeLayout = (RelativeLayout) view.findViewById(R.id.fmTopCloseLayout);
		closeLayout.setOnClickListener(this);
		cartContainer = (LinearLayout) view.findViewById(R.id.cartContent);
		cartNumber = (TextView) view.findViewById(R.id.cartNumber);
		searchButton = (RippleView) getActivity().findViewById(R.id.sdc_main_ab_search);
		moreButton = (RippleView) getActivity().findViewById(R.id.sdc_main_ab_more);
		searchButton.setOnClickListener(this);
		moreButton.setOnClickListener(this);
		moreMenu = new PopupMenu(getActivity(), moreButton);
		connectMenu = new PopupMenu(getActivity(), connectCard);
		getActivity().getMenuInflater().inflate(R.menu.popupmenu_more, moreMenu.getMenu());
		getActivity().getMenuInflater().inflate(R.menu.popupmenu_connect, connectMenu.getMenu());
		// Force the popup menus to show their icons
		try {
			// PopupMenu hides item icons by default. This reaches its private mPopup helper and
			// calls setForceShowIcon(true) on it through reflection. If the field or method is
			// missing, the exception is caught and the menus show without icons.
			for (Field field : moreMenu.getClass().getDeclaredFields()) {
				if ("mPopup".equals(field.getName())) {
					field.setAccessible(true);
					Object helper = field.get(moreMenu);
					Class.forName(helper.getClass().getName()).getMethod("setForceShowIcon", boolean.class)
							.invoke(helper, true);
					break;
				}
			}
			for (Field field : connectMenu.getClass().getDeclaredFields()) {
				if ("mPopup".equals(field.getName())) {
					field.setAccessible(true);
					Object helper = field.get(connectMenu);
					Class.forName(helper.getClass().getName()).getMethod("setForceShowIcon", boolean.class)
							.invoke(helper, true);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// menuItemListener is created in initSettings, which runs before this method, so it is
		// already set here.
		moreMenu.setOnMenuItemClickListener(menuItemListener);
		connectMenu.setOnMenuItemClickListener(menuItemListener);
		inviteButton = (RippleView) view.findViewById(R.id.main_card_invite);
		inviteButton.setOnClickListener(this);
	}

	// Lets the user pick a target when several peers are connected. The adapter shows
	// connectedUsers itself, and PushTargetClickListener receives the dialog, the path and the
	// name in order to act on the choice.
	private void showDeviceListDialog(String path, String name) {
		Dialog dialog = new Dialog(getActivity(), R.style.CFCDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.a2ahostpush);
		ListView hostList = (ListView) dialog.findViewById(R.id.hostpush_list);
		hostList.setAdapter(new HostRecordAdapter(getActivity(), R.layout.a2ahostrecord, connectedUsers));
		hostList.setOnItemClickListener(new PushTargetClickListener(this, dialog, path, name));
		dialog.show();
	}

	// Only one request dialog is shown at a time, so any earlier one is dismissed first.
	private void showNearbyRequest(String userName, String deviceInfo, String fromIp, int fromPort) {
		if (requestDialog != null && requestDialog.isShowing()) {
			requestDialog.dismiss();
			requestDialog = null;
		}
		// Expires the request if it is not answered in time
		Message msg = Message.obtain();
		// The expiry here is 30 s, while handleConnectRequest waits 45 s. The requester's IP goes
		// under the same "meid" key that the device id uses there.
		msg.what = 20001;
		Bundle bundle = new Bundle();
		bundle.putString("meid", fromIp);
		msg.obj = bundle;
		handler.sendMessageDelayed(msg, 30000L);
		MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(getActivity(), fromIp);
		builder.setTitle(getResources().getString(R.string.connectRequest));
		String request = getString(R.string.connRequestFrom, userName);
		builder.setMessage(request + " ? (" + deviceInfo + ")");
		builder.setPositiveButton(R.string.acceptTxt, new ConnectWaitClickListener(this, userName, fromIp, fromPort));
		builder.setNegativeButton(R.string.rejectTxt, new DisconnectClickListener(this, fromIp, fromPort));
		requestDialog = builder.create();
		requestDialog.setCancelable(false);
		requestDialog.show();
	}

	// Searches dir depth-first for names matching pattern as a Java regular expression, which must
	// match the whole name. Each match is posted to uiHandler as message 22 under SEARCHFILEPATH.
	// Message 20 reports each directory as it is entered, through searchPath. Hidden entries are
	// skipped unless showHiddenFiles is set.
	void searchFiles(ArrayList results, File dir, String pattern, boolean caseSensitive) {
		// listFiles returns null for a missing or unreadable directory, and that branch then ends
		// quietly.
		File[] files = dir.listFiles();
		if (files != null) {
			int length = files.length;
			// Without case sensitivity, both the pattern and each name are lower-cased. For
			// example, "IMG_.*" and "IMG_1.JPG" become "img_.*" and "img_1.jpg", which match.
			if (!caseSensitive) {
				pattern = pattern.toLowerCase(Locale.getDefault());
			}
			searchPath = dir.getAbsolutePath();
			uiHandler.sendEmptyMessage(20);
			for (int i = 0; i < length; i++) {
				if (showHiddenFiles || !files[i].isHidden()) {
					try {
						// Pauses 20 ms for each visible entry and then checks searching. Clearing
						// that flag from another thread therefore stops the walk within one entry,
						// at every level of the recursion.
						Thread.sleep(20L);
					} catch (InterruptedException e) {
					}
					if (!searching) {
						return;
					}
					String name = files[i].getName();
					if (!caseSensitive) {
						name = name.toLowerCase(Locale.getDefault());
					}
					if (name.matches(pattern)) {
						Bundle bundle = new Bundle();
						bundle.putString("SEARCHFILEPATH", files[i].getAbsolutePath());
						Message msg = uiHandler.obtainMessage(22);
						msg.setData(bundle);
						uiHandler.sendMessage(msg);
					}
					if (files[i].isDirectory()) {
						searchFiles(results, files[i], pattern, caseSensitive);
					}
				}
			}
		}
	}

	// Answers a nearby request by broadcast. The action and extra keys must match what the
	// receiving side reads.
	void sendNearbyAck(boolean accepted, String fromIp, int fromPort) {
		Intent intent = new Intent();
		intent.setAction("nearby_broadcast_ack");
		intent.putExtra("nearby_ack_value", accepted);
		intent.putExtra("nearby_ack_fromIp", fromIp);
		intent.putExtra("nearby_ack_fromPort", fromPort);
		getActivity().sendBroadcast(intent);
	}

	private boolean createHotspot(WifiManager wifiManager) {
		WifiConfiguration configuration = new WifiConfiguration();
		configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
		configuration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		configuration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
		// No key management means the hotspot is open, with no password.
		configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		// The SSID is generated once with DeviceUtils.generateRandomId and saved under dp_ssid, so
		// later hotspots reuse it.
		hotspotSsid = prefs.getString("dp_ssid", null);
		if (hotspotSsid == null) {
			hotspotSsid = DeviceUtils.generateRandomId(11, 100);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("dp_ssid", hotspotSsid);
			editor.commit();
		}
		configuration.SSID = hotspotSsid;
		SharedPreferences sharedPreferences = getActivity().getSharedPreferences(GlobalConfig.getAppName(),
				GlobalConfig.getMode());
		// keepMobileData is read here as well as in initSettings. A setting changed since startup
		// therefore takes effect from the next prepareWifiForHotspot call.
		keepMobileData = sharedPreferences.getBoolean("pref_keepMobileDataConnection", false);
		DeviceUtils.configureHotspotProfile(configuration, sharedPreferences.getBoolean("pref_forceDhcp", false));
		// Returns what NetworkUtils reports for enabling the access point with this configuration;
		// startCreateNetwork treats false as a failure.
		return NetworkUtils.setWifiApWithConfig(wifiManager, configuration, true, false);
	}

	// Reads the _data column of the first row, and gives null when the cursor has no rows. When
	// the resolver returns a null cursor, the same query is tried again, up to three attempts in
	// all. Any exception, such as a provider without a _data column making getColumnIndexOrThrow
	// throw, leaves the result null.
	private String queryDataPath(Uri uri) {
		String path = null;
		try {
			String[] projection = { "_data" };
			Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
			if (cursor != null) {
				try {
					path = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow("_data")) : null;
				} finally {
					cursor.close();
				}
			} else {
				String[] projection1 = { "_data" };
				Cursor cursor1 = getActivity().getContentResolver().query(uri, projection1, null, null, null);
				if (cursor1 != null) {
					try {
						path = cursor1.moveToFirst() ? cursor1.getString(cursor1.getColumnIndexOrThrow("_data")) : null;
					} finally {
						cursor1.close();
					}
				} else {
					String[] projection2 = { "_data" };
					Cursor cursor2 = getActivity().getContentResolver().query(uri, projection2, null, null, null);
					if (cursor2 != null) {
						try {
							path = cursor2.moveToFirst() ? cursor2.getString(cursor2.getColumnIndexOrThrow("_data")) : null;
						} finally {
							cursor2.close();
						}
					} else {
						path = null;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return path;
	}

	// Adds the update banner at the bottom of the activity's content. -1 adds nothing. 1 slides
	// the banner in as it is. 2 and 3 show content as the text, and 2 also relabels the button.
	// Any other value still adds the view, but this code neither animates nor shows it. Both
	// listeners receive updateState.
	private void showUpdateBanner(int updateState, String content) {
		if (updateState != -1) {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.BOTTOM;
			View view = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.anyness_update_avlb, null, false);
			updateBannerLayout = (FrameLayout) view.findViewById(R.id.anyness_updates_layout);
			((ImageView) view.findViewById(R.id.anyness_update_cancel))
					.setOnClickListener(new RatePromptClickListener(this, updateState));
			Button button = (Button) view.findViewById(R.id.anyness_btn_updates_avlb);
			button.setOnClickListener(new UpdateClickListener(this, updateState));
			getActivity().addContentView(view, params);
			if (updateState == 1) {
				Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.push_up_in);
				updateBannerLayout.startAnimation(animation);
				updateBannerLayout.setVisibility(View.VISIBLE);
			} else if (updateState == 2 || updateState == 3) {
				((TextView) view.findViewById(R.id.anyness_updates_txt)).setText(content);
				if (updateState == 2) {
					button.setText(R.string.letsgoTxt);
				}
				Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.push_up_in);
				updateBannerLayout.startAnimation(animation);
				updateBannerLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	// Page ids, as updatePageCards uses them: 0 received, 1 files, 2 apps, 3 audio, 4 pictures, 5
	// videos. Nothing happens when the page is already current, so tapping the same card again
	// does not reload it.
	void switchPage(int page, boolean reload) {
		if (getViewMode() != page) {
			// Popups stay open while the clipboard holds items, so a copy or cut can still be
			// pasted on another page.
			if (fileManagerHelper.clipItems.size() <= 0) {
				dismissPopups();
			}
			if (page != 4 && page != 5 && page != 3) {
				setViewStyle(1);
				// The mode is read here before updatePageCards changes it. Leaving the files page
				// therefore stores its folder in sortedPathCache, and coming back restores that
				// folder.
				if (getViewMode() == 1) {
					sortedPathCache = getCurrentPath();
				}
				updatePageCards(page);
				// With reload false the caller fills the list itself, as handleShareIntent does.
				if (reload) {
					navigateTo(currentPath);
				}
			} else {
				loadMediaPage(page);
			}
		}
	}

	// Turns off the access point and, unless keepMobileData is set, mobile data, then Wi-Fi. It
	// records in mobileDataWasOn and wifiWasEnabled what it turned off, so stopAllTransfers can
	// turn them back on.
	private void prepareWifiForHotspot(WifiManager wifiManager) {
		NetworkUtils.setWifiApEnabled(wifiManager, false);
		if (!keepMobileData) {
			TelephonyManager telephonyManager = (TelephonyManager) getActivity()
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (telephonyManager.getDataState() == TelephonyManager.DATA_CONNECTED
					|| telephonyManager.getDataState() == TelephonyManager.DATA_CONNECTING) {
				mobileDataWasOn = true;
				// If turning mobile data off fails, message 19 is posted to handler 3 s later.
				if (!NetworkUtils.setMobileData(getActivity(), 2, Build.VERSION.SDK_INT)) {
					handler.sendEmptyMessageDelayed(19, 3000L);
				}
			}
		}
		// Wi-Fi that is on or turning on is switched off and noted in wifiWasEnabled.
		if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED
				|| wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING) {
			wifiWasEnabled = true;
			wifiManager.setWifiEnabled(false);
		}
		// The FTP server service is stopped here as well, as startHostServer also does before
		// starting its own service.
		if (FTPServerService.isRunning()) {
			Context context = getActivity();
			context.stopService(new Intent(context, FTPServerService.class));
		}
	}

	// Opens the push dialog for one item. A folder sets pushTotalSize to -1, so updatePushProgress
	// waits until updatePushFileInfo supplies each file's size; a file uses item.size at once. An
	// item without an icon gets a thumbnail loaded from its file path through the image loader,
	// with fallback images for empty or failed loads.
	void showPushProgress(FileItem item) {
		lastProgressTime = System.currentTimeMillis();
		if (item.isDirectory()) {
			pushTotalSize = -1L;
			pushIsFolder = true;
		} else {
			pushTotalSize = item.size;
			pushIsFolder = false;
		}
		pushProgressDialog = new Dialog(getActivity(), R.style.CFCDialog);
		pushProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		pushProgressDialog.setContentView(R.layout.push_progress);
		pushProgressBar = (ProgressBar) pushProgressDialog.findViewById(R.id.push_progress_bar);
		pushProgressBar.setMax(100);
		TextView fileNameText = (TextView) pushProgressDialog.findViewById(R.id.push_progress_filename);
		TextView fileSizeText = (TextView) pushProgressDialog.findViewById(R.id.push_progress_filesize);
		ImageView iconView = (ImageView) pushProgressDialog.findViewById(R.id.push_progress_img);
		if (item.getIcon() == null) {
			DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.avatar_image_loading).showImageForEmptyUri(R.drawable.unknow).showImageOnFail(R.drawable.unknow)
					.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
			String uri = "file://" + item.getPath();
			ImageLoader.getInstance().displayImage(uri, iconView, options);
		} else {
			iconView.setImageDrawable(item.getIcon());
		}
		fileSizeText.setText(FileUtils.getFileName(item.getPath()));
		if (!pushIsFolder) {
			fileNameText.setText(getResources().getString(R.string.transferringFile) + " " + "("
					+ FileUtils.formatSizeUnit(pushTotalSize, true) + ")");
		} else {
			fileNameText.setText(getResources().getString(R.string.transferringFolder));
		}
		progressHideButton = (TextView) pushProgressDialog.findViewById(R.id.push_progress_hide);
		progressCancelButton = (TextView) pushProgressDialog.findViewById(R.id.push_progress_cancel);
		progressHideButton.setOnClickListener(this);
		progressCancelButton.setOnClickListener(this);
		pushProgressDialog.show();
	}

	void showToast(String info) {
		Toast.makeText(getActivity(), info, Toast.LENGTH_SHORT).show();
	}

	// Sorts the visible list in place by sortDialogChoice: 0 by size, 1 by name, 2 in natural
	// order, 3 with ModifiedTimeComparator. Any other choice, including -1, leaves the list
	// unchanged. Only the comparators that have a direction flag are given ascending.
	void sortCurrentList(boolean ascending) {
		switch (sortDialogChoice) {
		case 0:
			sizeSorter.setAscending(ascending);
			Collections.sort(getCurrentList(), sizeSorter);
			currentAdapter.notifyDataSetChanged();
			break;
		case 1:
			nameSorter.setAscending(ascending);
			Collections.sort(getCurrentList(), nameSorter);
			currentAdapter.notifyDataSetChanged();
			break;
		case 2:
			if (!ascending) {
				Collections.sort(getCurrentList());
			} else {
				Collections.sort(getCurrentList(), Collections.reverseOrder());
			}
			currentAdapter.notifyDataSetChanged();
			break;
		case 3:
			typeSorter.setAscending(ascending);
			Collections.sort(getCurrentList(), typeSorter);
			currentAdapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
	}

	// Builds the items for one path. For "/" it lists each storage root. For any other path it
	// lists the entries and, on the files page or below the received folder, adds a parent entry
	// first. The received folder itself gets no parent entry, so the received page cannot go above
	// it. Synchronized with loadInstalledApps.
	List listDirectory(String path) {
		synchronized (this) {
			List list = new ArrayList();
			list.clear();
			if (!path.equals("/")) {
				File[] files = new File(path).listFiles();
				// On the received page, an empty received folder gives an empty list.
				if (path.equals(homePath) && getViewMode() == 0 && (files == null || files.length == 0)) {
					return list;
				}
				// On the files page, or below the received folder, an empty or unreadable folder
				// still gets a parent entry so the user can go back. On other pages the list stays
				// empty.
				if (files == null || files.length == 0) {
					if (getViewMode() == 1 || getViewMode() == 0 && !path.equals(homePath)) {
						// A storage root goes back to the "/" page
						boolean isRoot = false;
						for (int i = 0; i < storageRoots.size(); i++) {
							if (path.equals(storageRoots.get(i))) {
								isRoot = true;
								break;
							}
						}
						if (isRoot) {
							list.add(0, new FileItem(getString(R.string.parentDirTxt), "/", 10, null, true));
							return list;
						}
						list.add(0, new FileItem(getString(R.string.parentDirTxt), FileUtils.getParentPath(path), 10,
								null, true));
						return list;
					}
					return list;
				}
				// length counts every entry, hidden ones included, and becomes the parent entry's
				// info string. For example, 5 entries of which 2 are hidden give 3 items plus a
				// parent entry whose info is "5".
				int length = files.length;
				for (int i = 0; i < length; i++) {
					String name = files[i].getName();
					if (showHiddenFiles || !files[i].isHidden()) {
						// 46 is the character code of '.', so the suffix is the text after the
						// last dot. "archive.tar.gz" gives "gz", and a name with no dot gives
						// null.
						int dotIndex = name.lastIndexOf(46);
						String suffix;
						if (dotIndex == -1) {
							suffix = null;
						} else {
							suffix = name.substring(dotIndex + 1).toLowerCase(Locale.getDefault());
						}
						list.add(new FileItem(name, files[i].getAbsolutePath(), getFileType(suffix, files[i]), null,
								files[i].isDirectory()));
					}
				}
				// Only the files page, and folders below the received folder, get a parent entry;
				// a storage root's entry leads to "/".
				if (getViewMode() == 1 || getViewMode() == 0 && !path.equals(homePath)) {
					boolean isRoot = false;
					for (int i = 0; i < storageRoots.size(); i++) {
						if (path.equals(storageRoots.get(i))) {
							isRoot = true;
							break;
						}
					}
					if (isRoot) {
						list.add(0, new FileItem(getString(R.string.parentDirTxt), "/", 10, "" + length, true));
					} else {
						list.add(0, new FileItem(getString(R.string.parentDirTxt), FileUtils.getParentPath(path), 10,
								"" + length, true));
					}
				}
			} else {
				// On "/", each storage root becomes an item named by its full path.
				for (int i = 0; i < storageRoots.size(); i++) {
					File file = new File((String) storageRoots.get(i));
					String absolutePath = file.getAbsolutePath();
					int dotIndex = absolutePath.lastIndexOf(46);
					String suffix;
					if (dotIndex == -1) {
						suffix = null;
					} else {
						suffix = absolutePath.substring(dotIndex + 1).toLowerCase(Locale.getDefault());
					}
					list.add(new FileItem(absolutePath, file.getAbsolutePath(), getFileType(suffix, file), null,
							file.isDirectory()));
				}
			}
			// The parent entry is sorted along with the rest, so where it ends up depends on how
			// each comparator ranks it. sortMode values have the same meaning as in
			// loadInstalledApps.
			switch (sortMode) {
			case 0:
				sizeSorter.setAscending(true);
				Collections.sort(list, sizeSorter);
				break;
			case 1:
				sizeSorter.setAscending(false);
				Collections.sort(list, sizeSorter);
				break;
			case 2:
				nameSorter.setAscending(true);
				Collections.sort(list, nameSorter);
				break;
			case 3:
				nameSorter.setAscending(false);
				Collections.sort(list, nameSorter);
				break;
			case 4:
				Collections.sort(list, Collections.reverseOrder());
				break;
			case 5:
				Collections.sort(list);
				break;
			default:
				Collections.sort(list, sizeSorter);
				break;
			}
			return list;
		}
	}

	// Loads a media page with a background task: 3 is audio in the list, 4 pictures and 5 videos
	// in the grid. The list is cleared and redrawn empty first, so old items are not shown while
	// the task runs. A loading dialog that is already showing means another load is running, and
	// the call returns. A dialog that exists but is hidden is left as it is, and the load goes
	// ahead.
	private void loadMediaPage(int page) {
		receivedNoneText.setVisibility(View.GONE);
		clearSelection();
		getCurrentList().clear();
		currentAdapter.notifyDataSetChanged();
		if (loadingDialog == null) {
			loadingDialog = DialogHelper.showLoading(getActivity(), getString(R.string.loadingTxt), "", true);
		} else if (loadingDialog.isShowing()) {
			return;
		}
		if (page == 3) {
			setViewStyle(1);
		} else {
			setViewStyle(2);
		}
		// Pictures and videos share MediaQueryTask, and the boolean argument picks videos. Audio
		// uses AudioLoadTask.
		if (page == 4) {
			new MediaQueryTask(this).execute(false);
		} else if (page == 5) {
			new MediaQueryTask(this).execute(true);
		} else if (page == 3) {
			new AudioLoadTask(this).execute();
		}
		updatePageCards(page);
	}

	// A directory opens. A file opens directly when not on the apps page and no peer is connected.
	// Otherwise the action dialog built from popupAdapter appears. Any exception, such as a
	// position outside getCurrentList(), is swallowed, and nothing is shown.
	void showLongClickMenu(int position) {
		try {
			String path = longClickItem.getPath();
			if (longClickItem.isDirectory) {
				navigateTo(path);
			} else if (getViewMode() != 2 && connectedUsers.size() <= 0) {
				fileManagerHelper.openFile(path);
			} else {
				// The helper receives the path, position and name and, on the apps page, the
				// package name from the item's info, so the dialog's choice listener has them when
				// an action is picked.
				fileManagerHelper.setPath(path);
				fileManagerHelper.setPosition(position);
				fileManagerHelper.setName(getCurrentList().get(position).getFileName());
				if (getViewMode() == 2) {
					fileManagerHelper.setPackageName(getCurrentList().get(position).getInfo());
				}
				AlertDialog.Builder builder = DeviceUtils.createDialogBuilder(getActivity());
				String name = getCurrentList().get(position).getFileName();
				builder.setTitle(getCurrentList().get(position).isDirectory()
						? name + " (" + getResources().getString(R.string.directoryTxt) + ")"
						: getViewMode() == 2 ? name + " (app)" : name);
				builder.setAdapter(popupAdapter, new DialogChoiceListener(this));
				AlertDialog dialog = builder.create();
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
			}
		} catch (Exception e) {
		}
	}

	// Prepares the search progress dialog but does not show it. It cannot be cancelled by the back
	// key; its neutral button stops the search through StopSearchListener.
	void createSearchDialog(String query) {
		searchDialog = new ProgressDialog(getActivity(), R.style.AppDialogTitleStyle);
		searchDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		searchDialog.setCancelable(false);
		searchDialog.setTitle(getString(R.string.searchingTxt) + " \"" + query + "\"");
		searchDialog.setMessage(getString(R.string.searching) + "\n");
		searchDialog.setIcon(R.drawable.folder_search);
		StopSearchListener stopListener = new StopSearchListener(this);
		searchDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.stopTxt), stopListener);
	}

	// Acts only when the style changes. The grid branch adds a global layout listener, so any work
	// that needs the grid's laid-out size runs after the next layout pass.
	void setViewStyle(int style) {
		if (currentViewStyle != style) {
			currentViewStyle = style;
			if (style == 1) {
				currentAdapter = listAdapter;
				fileListView.setVisibility(View.VISIBLE);
				fileGridView.setVisibility(View.GONE);
				activeListView = fileListView;
			} else {
				currentAdapter = gridAdapter;
				fileGridView.setVisibility(View.VISIBLE);
				fileListView.setVisibility(View.GONE);
				activeListView = fileGridView;
				fileGridView.getViewTreeObserver().addOnGlobalLayoutListener(new GridWidthListener(this));
			}
			// Both adapters share fileSearcher, so switching keeps the same items on screen.
			currentAdapter.setDataSet(fileSearcher);
			currentAdapter.notifyDataSetChanged();
		}
	}

	private void showErrorDialog(String message) {
		try {
			AlertDialog.Builder builder = DeviceUtils.createDialogBuilder(getActivity());
			builder.setTitle(R.string.errorTxt);
			builder.setMessage(message);
			builder.setPositiveButton(R.string.gotitTxt, new DismissDialogAltListener(this));
			builder.show();
		} catch (Exception e) {
		}
	}

	// Reads the icon of an APK file that is not installed. The source paths of the archive's
	// ApplicationInfo are filled in before loadIcon so it can reach the file's resources. If the
	// file is not a readable package, getPackageArchiveInfo returns null and this throws;
	// handlePushUpdate catches that.
	private Drawable loadApkIcon(String sourceDir) {
		PackageManager packageManager = getActivity().getPackageManager();
		PackageInfo packageArchiveInfo = packageManager.getPackageArchiveInfo(sourceDir, 0);
		packageArchiveInfo.applicationInfo.sourceDir = sourceDir;
		packageArchiveInfo.applicationInfo.publicSourceDir = sourceDir;
		return packageArchiveInfo.applicationInfo.loadIcon(packageManager);
	}

	// Sets the mode and hides the selection marker on all six cards of both headers, then shows
	// the pair for the chosen page and sets its caption. Pages 0, 1 and 2 also set currentPath;
	// the media pages leave it alone.
	void updatePageCards(int page) {
		setMode(page);
		ImageView receivedTip = (ImageView) headerReceivedCard.findViewById(R.id.main_card_tips_img);
		ImageView storageTip = (ImageView) headerStorageCard.findViewById(R.id.main_card_tips_img);
		ImageView appsTip = (ImageView) headerAppsCard.findViewById(R.id.main_card_tips_img);
		ImageView pictureTip = (ImageView) headerPictureCard.findViewById(R.id.main_card_tips_img);
		ImageView videoTip = (ImageView) headerVideoCard.findViewById(R.id.main_card_tips_img);
		ImageView audioTip = (ImageView) headerAudioCard.findViewById(R.id.main_card_tips_img);
		receivedTip.setVisibility(View.GONE);
		storageTip.setVisibility(View.GONE);
		appsTip.setVisibility(View.GONE);
		pictureTip.setVisibility(View.GONE);
		videoTip.setVisibility(View.GONE);
		audioTip.setVisibility(View.GONE);
		ImageView gridReceivedTip = (ImageView) gridReceivedCard.findViewById(R.id.main_card_tips_img);
		ImageView gridStorageTip = (ImageView) gridStorageCard.findViewById(R.id.main_card_tips_img);
		ImageView gridAppsTip = (ImageView) gridAppsCard.findViewById(R.id.main_card_tips_img);
		ImageView gridPictureTip = (ImageView) gridPictureCard.findViewById(R.id.main_card_tips_img);
		ImageView gridVideoTip = (ImageView) gridVideoCard.findViewById(R.id.main_card_tips_img);
		ImageView gridAudioTip = (ImageView) gridAudioCard.findViewById(R.id.main_card_tips_img);
		gridReceivedTip.setVisibility(View.GONE);
		gridStorageTip.setVisibility(View.GONE);
		gridAppsTip.setVisibility(View.GONE);
		gridPictureTip.setVisibility(View.GONE);
		gridVideoTip.setVisibility(View.GONE);
		gridAudioTip.setVisibility(View.GONE);
		switch (getViewMode()) {
		case 0:
			currentPath = FileUtils.getReceivedFilesDir(getActivity());
			headerCardsTips.setText(getResources().getString(R.string.ReceivedFilesTxt) + " (" + getCurrentPath() + ")");
			gridCardsTips.setText(getResources().getString(R.string.ReceivedFilesTxt) + " (" + getCurrentPath() + ")");
			receivedTip.setVisibility(View.VISIBLE);
			gridReceivedTip.setVisibility(View.VISIBLE);
			break;
		case 1:
			// The files page returns to the folder saved in sortedPathCache, or to "/" the first
			// time.
			if (TextUtils.isEmpty(sortedPathCache)) {
				currentPath = "/";
			} else {
				currentPath = sortedPathCache;
			}
			headerCardsTips.setText(R.string.FilesTxt);
			gridCardsTips.setText(R.string.FilesTxt);
			storageTip.setVisibility(View.VISIBLE);
			gridStorageTip.setVisibility(View.VISIBLE);
			break;
		case 2:
			// The apps page uses a fixed path and resets showInstalledApps, so entering it always
			// starts with user apps.
			currentPath = "/data/app";
			showInstalledApps = false;
			headerCardsTips.setText(R.string.AppsTxt);
			gridCardsTips.setText(R.string.AppsTxt);
			appsTip.setVisibility(View.VISIBLE);
			gridAppsTip.setVisibility(View.VISIBLE);
			break;
		case 3:
			headerCardsTips.setText(R.string.menuAudio);
			gridCardsTips.setText(R.string.menuAudio);
			audioTip.setVisibility(View.VISIBLE);
			gridAudioTip.setVisibility(View.VISIBLE);
			break;
		case 4:
			headerCardsTips.setText(R.string.main_picturesTxt);
			gridCardsTips.setText(R.string.main_picturesTxt);
			pictureTip.setVisibility(View.VISIBLE);
			gridPictureTip.setVisibility(View.VISIBLE);
			break;
		case 5:
			headerCardsTips.setText(R.string.main_videosTxt);
			gridCardsTips.setText(R.string.main_videosTxt);
			videoTip.setVisibility(View.VISIBLE);
			gridVideoTip.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	// Loads settings and opens the database. The order matters: menuItemListener must exist before
	// initViews, currentPath sets the initial path that onActivityCreated gives fileSearcher, and
	// the database is opened before initAccount and ensureDesktopAccount use it.
	private void initSettings() {
		avatarOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.avatar_image_loading).showImageForEmptyUri(R.drawable.conn_user_avatar_1)
				.showImageOnFail(R.drawable.conn_user_avatar_1).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		menuItemListener = new PopupMenuClickListener(this);
		SharedPreferences sharedPreferences = getActivity().getSharedPreferences(GlobalConfig.getAppName(),
				GlobalConfig.getMode());
		showHiddenFiles = sharedPreferences.getBoolean("pref_dpShowHiddenFiles", false);
		keepMobileData = sharedPreferences.getBoolean("pref_keepMobileDataConnection", false);
		silentMode = sharedPreferences.getBoolean("pref_dpSilentMode", false);
		// Root access saved in Settings holds from the start (Settings sets it only when changed).
		AppConfig.setRootAccess(sharedPreferences.getBoolean("pref_enableRootAccess", false));
		// The media-scan flag is passed to GlobalConfig.setAutoStart here and again further down
		// with the same value.
		GlobalConfig.setAutoStart(sharedPreferences.getBoolean("prefs_enableMediaScan", true));
		try {
			// A sort mode that cannot be parsed falls back to 0, size ascending.
			sortMode = Integer.parseInt(sharedPreferences.getString("prefs_sort_mode", "0"));
		} catch (Exception e) {
			sortMode = 0;
		}
		String token = sharedPreferences.getString("pref_sdc_token", "InitialUser");
		Agent.getInstance().init(getActivity(), token);
		int httpsMode = sharedPreferences.getInt("pref_sdc_https", -1);
		Agent.getInstance().setDebugMode(httpsMode);
		// Starts on the received page. homePath is kept so listDirectory can tell the received
		// root apart from the folders below it.
		currentPath = FileUtils.getReceivedFilesDir(getActivity());
		homePath = currentPath;
		setMode(0);
		GlobalConfig.setCurrentDir(sharedPreferences.getString("directpush_useremail",
				DeviceUtils.getAccountEmailOrAndroidId(getActivity())));
		GlobalConfig.setAutoStart(sharedPreferences.getBoolean("prefs_enableMediaScan", true));
		// The storage roots serve the "/" page and are also handed to GlobalConfig.
		storageRoots = DeviceUtils.listExternalStoragePaths(getActivity());
		GlobalConfig.setSelectedFiles(storageRoots);
		appDatabase = new SyncDatabase(getActivity());
		appDatabase.open();
		initAccount();
		String versionName = "unknown";
		try {
			versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		// Saves the running version name under prefs_newversion whenever it differs from the
		// stored one. If the package lookup fails, "unknown" is saved.
		if (!sharedPreferences.getString("prefs_newversion", "").equals(versionName)) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("prefs_newversion", versionName);
			editor.commit();
		}
		ensureDesktopAccount();
	}

	// Once per device id, creates a contact whose id is the device id plus "_desktop", together
	// with a welcome message. Later runs find the contact and skip both.
	private void ensureDesktopAccount() {
		String desktopId = DeviceUtils.getDeviceId2(getActivity()) + "_desktop";
		if (appDatabase.getContact(desktopId) == null) {
			long now = System.currentTimeMillis();
			SyncRecord desktop = new SyncRecord(desktopId,
					getResources().getString(R.string.desktopTxt),
					DeviceUtils.getAccountEmailOrAndroidId(getActivity()),
					getResources().getString(R.string.webUrl),
					getResources().getString(R.string.desktopTxt), desktopId, now,
					getResources().getString(R.string.myDesktopTips), now);
			appDatabase.insertContact(desktop);
			String welcome = getResources().getString(R.string.desktopWelcomeTxt);
			UserRecord message = new UserRecord(desktopId, DeviceUtils.getDeviceId2(getActivity()),
					getResources().getString(R.string.desktopTxt), "", welcome, now);
			appDatabase.insertNearbyMessage(message);
		}
	}

	/**
	 * Call me when a new connection is set up or updated.
	 */
	final void refreshUserList() {
		// Brings the avatar strip in line with connectedUsers, using each child's tag as the peer
		// id. It removes children of peers that have left, updates the avatar and status icon of
		// known peers, and inflates a row at the end for each new peer. Children without a tag are
		// skipped while peers exist.
		if (connectedUsers.size() > 0) {
			for (int i = 0; i < usersContainer.getChildCount(); i++) {
				if (usersContainer.getChildAt(i).getTag() == null) {
					continue;
				}
				String id = usersContainer.getChildAt(i).getTag().toString();
				boolean exist = false;

				for (int j = 0; j < connectedUsers.size(); j++) {
					if (connectedUsers.get(j).getId().equals(id)) {
						exist = true;
						break;
					}
				}
				// Stepping i back after a removal checks the child that has moved into this index.
				if (!exist) {
					usersContainer.removeViewAt(i);
					i--;
				}
			}

			for (int i = 0; i < connectedUsers.size(); i++) {
				boolean found = false;
				for (int j = 0; j < usersContainer.getChildCount(); j++) {
					if (usersContainer.getChildAt(j).getTag() == null) {
						continue;
					}
					String id = usersContainer.getChildAt(j).getTag().toString();

					if (connectedUsers.get(i).getId().equals(id)) {
						found = true;

						// Inside a row, child views are found by their "userPicView" and
						// "userActionView" tags, which are set when the row is inflated below.
						RelativeLayout item = (RelativeLayout) usersContainer.getChildAt(j);
						for (int k = 0; k < item.getChildCount(); k++) {
							if (item.getChildAt(k).getTag() == null)
								continue;

							String viewType = item.getChildAt(k).getTag().toString();
							if (viewType.equals("userPicView")) {
								ImageView avatarImage = (ImageView) item.getChildAt(k);
								if (!TextUtils.isEmpty(connectedUsers.get(i).getAvatar())) {
									ImageLoader.getInstance().displayImage(
											ServerUrls.buildAvatarUrl(connectedUsers.get(i).getAvatar(),
													GlobalConfig.getCurrentDir()), avatarImage, avatarOptions);
								} else {
									avatarImage.setImageResource(DeviceUtils.randomAvatarResId());
								}
							} else if (viewType.equals("userActionView")) {
								ImageView actionView = (ImageView) item.getChildAt(k);
								switch (connectedUsers.get(i).getStatus()) {
								case 0:
									actionView.setVisibility(View.GONE);
									break;
								case 1:
									actionView.setVisibility(View.VISIBLE);
									actionView.setImageResource(R.drawable.upload);
									break;
								case 2:
									actionView.setVisibility(View.VISIBLE);
									actionView.setImageResource(R.drawable.download);
									break;
								default:
									break;
								}
							}
						}

						break;
					}
				}

				// A new peer's row is tagged with the peer id so later calls can match it. The
				// avatar tap opens the peer's details.
				if (!found) {
					RelativeLayout item = (RelativeLayout) ((LayoutInflater) 
							getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
									R.layout.a2auserrecord, null);
					item.setTag(connectedUsers.get(i).getId());
					PeerInfo user = connectedUsers.get(i);
					ImageView avatarImage = (ImageView) item.findViewById(R.id.userrec_img);
					ImageView actionView = (ImageView) item.findViewById(R.id.userrec_action);

					if (avatarImage != null) {
						avatarImage.setTag("userPicView");
						if (!TextUtils.isEmpty(user.getAvatar())) {
							ImageLoader.getInstance().displayImage(ServerUrls.buildAvatarUrl(user.getAvatar(), GlobalConfig.getCurrentDir()),
									avatarImage, avatarOptions);
						} else {
							avatarImage.setImageResource(DeviceUtils.randomAvatarResId());
						}
						avatarImage.setOnClickListener(new ShowDetailClickListener(this, user));
					}

					if (actionView != null) {
						actionView.setTag("userActionView");
						switch (user.getStatus()) {
						case 0:
							actionView.setVisibility(View.GONE);
							break;
						case 1:
							actionView.setVisibility(View.VISIBLE);
							actionView.setImageResource(R.drawable.upload);
							break;
						case 2:
							actionView.setVisibility(View.VISIBLE);
							actionView.setImageResource(R.drawable.download);
							break;
						default:
							break;
						}
					}

					usersContainer.addView(item, usersContainer.getChildCount());
				}
			}
			return;
		}
		// With no peers, every child is removed, tagged or not.
		usersContainer.removeAllViews();
	}

	// Makes sure this device has its own contact row, and keeps the stored email and the
	// directpush preferences in line with it. It then picks an update banner state from the saved
	// preferences and passes it to showUpdateBanner.
	private void initAccount() {
		int updateState = -1;
		SyncRecord account = appDatabase.getContact(DeviceUtils.getDeviceId2(getActivity()));
		SharedPreferences sharedPreferences = getActivity().getSharedPreferences(GlobalConfig.getAppName(),
				GlobalConfig.getMode());
		String accountName = DeviceUtils.getAccountEmailOrAndroidId(getActivity());
		// The first run inserts the contact with the account name as both name and email, and the
		// build's model and manufacturer as device details.
		if (account == null) {
			account = new SyncRecord(DeviceUtils.getDeviceId2(getActivity()), accountName, accountName, Build.MODEL,
					Build.MANUFACTURER, "", System.currentTimeMillis(), Build.MANUFACTURER + " " + Build.MODEL, 0L);
			appDatabase.insertContact(account);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("directpush_username", accountName);
			editor.putString("directpush_useremail", accountName);
			editor.commit();
		}
		if (!account.getEmail().equals(accountName) && !account.getEmail().startsWith("#")) { // keep the tag the server issued at registration
			account.setEmail(accountName);
			appDatabase.updateContact(account);
		}
		String userName = sharedPreferences.getString("directpush_username", null);
		// The directpush name and email follow the contact whenever the saved name is missing or
		// differs from it.
		if (TextUtils.isEmpty(userName) || !userName.equals(account.getName())) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("directpush_username", account.getName());
			editor.putString("directpush_useremail", account.getEmail());
			editor.commit();
		}
		int updateAvailable = sharedPreferences.getInt("pref_sdc_update_avlb", -1);
		int versionCode = -1;
		try {
			versionCode = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		// A stored version above the installed one, with the flag below 2, gives state 1.
		// Otherwise the flag itself is used, unless it is 1 with no newer version stored, which
		// gives -1. Examples: flag 1, installed 40, stored 40 gives -1 and no banner; flag 3 with
		// the same versions gives 3; flag 0 with stored 41 gives 1.
		if (versionCode < sharedPreferences.getInt("pref_sdc_version", -1) && updateAvailable < 2) {
			updateState = 1;
		} else if (updateAvailable != 1 || versionCode < sharedPreferences.getInt("pref_sdc_version", -1)) {
			updateState = updateAvailable;
		}
		showUpdateBanner(updateState, sharedPreferences.getString("pref_sdc_update_content", ""));
	}

	// Shows the system-apps menu anchored to the fourth indicator view, forcing icons with the
	// same reflection as initViews.
	private void showSystemAppsMenu() {
		ChangeColorIconWithText anchor = (ChangeColorIconWithText) getActivity().findViewById(R.id.id_indicator_four);
		PopupMenu menu = new PopupMenu(getActivity(), anchor);
		try {
			for (Field field : menu.getClass().getDeclaredFields()) {
				if ("mPopup".equals(field.getName())) {
					field.setAccessible(true);
					Object helper = field.get(menu);
					Class.forName(helper.getClass().getName()).getMethod("setForceShowIcon", boolean.class)
							.invoke(helper, true);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		getActivity().getMenuInflater().inflate(R.menu.popupmenu_sysapps, menu.getMenu());
		menu.setOnMenuItemClickListener(menuItemListener);
		menu.show();
	}

	@SuppressLint("InflateParams")
	private void initQrCodeLayout() {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Places the QR layout at the bottom right of the activity's content, raised by one action
		// bar height through the bottom margin.
		params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		params.bottomMargin = getResources().getDimensionPixelOffset(R.dimen.abs__action_bar_default_height);
		View view = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.syncpc_qrcode, null, false);
		qrCodeLayout = (FrameLayout) view.findViewById(R.id.syncpc_qrcode_layout);
		qrCodeImage = (ImageView) view.findViewById(R.id.syncpc_qrcode_img);
		getActivity().addContentView(view, params);
	}

	// The longClickListMenu array must hold at least seven labels. Indices 0 to 6 pair with the
	// send, open with, copy, cut, delete, rename and properties icons, and a shorter array throws
	// here.
	private void initLongClickMenu() {
		String[] labels = getResources().getStringArray(R.array.longClickListMenu);
		longClickItems = new LongClickItem[labels.length];
		longClickItems[0] = new LongClickItem(labels[0], R.drawable.ic_menu_send);
		longClickItems[1] = new LongClickItem(labels[1], R.drawable.ic_menu_open_with);
		longClickItems[2] = new LongClickItem(labels[2], R.drawable.ic_menu_copy);
		longClickItems[3] = new LongClickItem(labels[3], R.drawable.ic_menu_cut);
		longClickItems[4] = new LongClickItem(labels[4], R.drawable.ic_menu_delete);
		longClickItems[5] = new LongClickItem(labels[5], R.drawable.ic_menu_rename);
		longClickItems[6] = new LongClickItem(labels[6], R.drawable.ic_menu_prop);
		popupAdapter = new IconListAdapter(this, getActivity(), R.layout.popuplistitem, R.id.popuplsttxt,
				longClickItems);
	}

	// currentViewStyle starts at 0, so a saved style of 1 or 2 takes effect on this first
	// setViewStyle call.
	private void initViewStyle() {
		searchActive = false;
		viewStyle = prefs.getInt("FMviewStyle", 1);
		setViewStyle(viewStyle);
	}

	@SuppressLint("HandlerLeak")
	private void initUiHandler() {
		uiHandler = new FileManagerHandler(this);
	}

	public void hideCart() {
		cartContainer.setVisibility(View.GONE);
		fileManagerHelper.hide();
	}

	// pageMode is written and read under the fragment's lock, the same lock listDirectory and
	// loadInstalledApps hold, so a load running on another thread reads the current page.
	public synchronized void setMode(int newMode) {
		this.pageMode = newMode;
	}

	/**
	 * Updates the connection views.
	 * @param id what happened
	 * @param type 0 disconnected, 1 waiting, 2 connected
	 * @param desc the message to show
	 */
	protected void setConnectionState(int id, int type, String desc) {

		// Type 0 first hides the connecting layout and drops every peer, so a disconnect empties
		// the avatar strip before the views switch.
		if (type == 0) {
			setConnectingLayout(false);
			connectedUsers.clear();
			refreshUserList();
		}

		if (type == 2) {
			loadingImage.clearAnimation();
			waitingInfoLayout.setVisibility(View.GONE);
			if (connectedUsersScroll.getVisibility() != View.VISIBLE)
				connectedUsersScroll.setVisibility(View.VISIBLE);
		} else if (type == 1) {
			connectedUsersScroll.setVisibility(View.GONE);
			if (waitingInfoLayout.getVisibility() != View.VISIBLE)
				waitingInfoLayout.setVisibility(View.VISIBLE);
		} else if (type == 0) {
			loadingImage.clearAnimation();
			waitingInfoLayout.setVisibility(View.GONE);
			connectedUsersScroll.setVisibility(View.GONE);
		} else {
			// Any type other than 0, 1 or 2 returns here, and its id is not acted on.
			return;
		}

		// For every id except 6, a showing info flipper is stopped and replaced by the plain
		// loading text. Id 6 does the reverse below.
		ViewFlipper atoaLoadingInfoView = (ViewFlipper) getView().findViewById(R.id.atoaWaitingInfoView);
		if (id != 6 && loadingText.getVisibility() == View.GONE) {
			atoaLoadingInfoView.stopFlipping();
			atoaLoadingInfoView.setVisibility(View.GONE);
			loadingText.setVisibility(View.VISIBLE);
		}

		switch (id) {
		case 0:
			Toast.makeText(getActivity(), desc, Toast.LENGTH_SHORT).show();
			break;
		case 2:
			loadingImage.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_infinite));
			loadingText.setText(desc);
			break;
		case 4:
		case 5:
			showErrorDialog(desc);
			break;
		case 6:
			loadingText.setVisibility(View.GONE);
			atoaLoadingInfoView.setVisibility(View.VISIBLE);
			atoaLoadingInfoView.startFlipping();
			break;
		case 7:
			Toast.makeText(getActivity(), desc, Toast.LENGTH_SHORT).show();
			break;
		// Id 8 shows desc in a toast. When no peers remain and the server is still running, the
		// waiting spinner and "waiting to join" text come back.
		case 8:
			Toast.makeText(getActivity(), desc, Toast.LENGTH_SHORT).show();
			if (connectedUsers.size() <= 0) {
				connectedUsersScroll.setVisibility(View.GONE);
				if (serverRunning) {
					waitingInfoLayout.setVisibility(View.VISIBLE);
					loadingImage.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_infinite));
					loadingText.setText(R.string.waitingJoinTxt);
				}
			}
			break;
		case 9:
		case 10:
		case 14:
		case 15:
			Toast.makeText(getActivity(), desc, Toast.LENGTH_SHORT).show();
			break;
		case 11:
			Toast.makeText(getActivity(), desc, Toast.LENGTH_SHORT).show();
			break;
		case 12:
		case 13:
			loadingImage.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_infinite));
			loadingText.setText(desc);
			break;
		// Id 17 shows the creation failure and cancels the 30 s join timer started by
		// startCreateNetwork.
		case 17:
			showErrorDialog(getResources().getString(R.string.netowrkCreateFailure));
			if (connectTimer != null) {
				connectTimer.cancel();
				connectTimer.purge();
				connectTimer = null;
			}
			break;
		default:
			break;
		}
	}

	// Marks the first peer's status and writes a line to the session. State 2 sends "5100:" plus
	// the device name; state 1 sends "5200:" plus the name and, when above 0, the size. Example:
	// name "ab-12" and 2048 bytes give "5200:ab-12:2048\r\n". Other states only update the icon.
	// sessionThread must be set whenever a peer exists.
	protected void sendTransferState(int state, long fileSize) {
		if (connectedUsers.size() > 0) {
			connectedUsers.get(0).setStatus(state);
			refreshUserList();
			if (state == 2) {
				String message = "5100:" + localDeviceName + "\r\n";
				sessionThread.writeString(message);
			} else if (state == 1) {
				String message;
				if (state == 1 && fileSize > 0L)
					message = "5200:" + localDeviceName + ":" + fileSize + "\r\n";
				else
					message = "5200:" + localDeviceName + "\r\n";
				sessionThread.writeString(message);
			}
		}
	}

	// Sends a command to the bound service, with the peer id under "meid". The message is dropped
	// without error when the service is not bound or its messenger has not arrived yet.
	protected void sendMessageToService(int commands, String id) {
		if (serviceBound && remoteMessenger != null) {
			try {
				Message msg = new Message();
				msg.what = commands;
				Bundle bundle = new Bundle();
				bundle.putString("meid", id);
				msg.obj = bundle;
				remoteMessenger.send(msg);

			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	// Works like sendMessageToService and adds the path under "a2ad_path". handleFileClick uses
	// what=8, and the cancel button uses what=13 with an empty path.
	protected void sendMessageWithPath(int what, String id, String path) {
		if (serviceBound && remoteMessenger != null) {
			try {
				Message msg = new Message();
				msg.what = what;
				Bundle bundle = new Bundle();
				bundle.putString("meid", id);
				bundle.putString("a2ad_path", path);
				msg.obj = bundle;
				remoteMessenger.send(msg);

			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	// Updates the push dialog from a byte count using integer math: 512 of 2048 bytes gives 51200
	// / 2048 = 25%. A total of 0 counts as 100%. The speed is bytes divided by the seconds since
	// lastProgressTime; for example, 1048576 bytes after 2 s shows 524288 bytes per second,
	// formatted by FileUtils.
	protected void updatePushProgress(long progress) {
		if (pushProgressDialog != null && pushProgressDialog.isShowing() && pushTotalSize >= 0L) {
			int percent;
			if (pushTotalSize > 0L) {
				percent = (int) (100L * progress / pushTotalSize * 1.0);
			} else {
				percent = 100;
			}
			float seconds = (System.currentTimeMillis() - lastProgressTime) / 1000.0F;
			if (seconds > 0.0F) {
				((TextView) pushProgressDialog.findViewById(R.id.push_progress_speedTxt))
						.setText(FileUtils.formatSizeUnit((long) (progress / seconds), true) + "/s");
			}
			pushProgressBar.setProgress(percent);
			((TextView) pushProgressDialog.findViewById(R.id.push_progress_percentTxt)).setText(percent + "%");
			// For a single file the dialog closes at 100%. A folder keeps it open for its next
			// file, whose size arrives through updatePushFileInfo.
			if (percent == 100 && !pushIsFolder) {
				pushProgressDialog.dismiss();
				pushProgressDialog = null;
			}
		}
	}

	// Turns a share intent into a pre-checked list on the files page. The first entry points to
	// "/" and is labelled with the dismissSearch text, followed by one checked item per shared
	// file. The items replace the data set's list in place, and message 10019 is posted 500 ms
	// later.
	public void handleShareIntent(Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_SEND.equals(action)) {
			Uri u = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			String uriPath = getPathFromUri(u);

			if (uriPath != null) {
				// reload is false because the list is filled here rather than read from disk.
				switchPage(1, false);
				shareItems = getCurrentList();
				shareItems.clear();
				FileItem temp = new FileItem(getString(R.string.dismissSearch), "/", 10, null, true);
				temp.setChecked(true);
				shareItems.add(temp);
				FileItem file = new FileItem(uriPath);
				file.setChecked(true);
				shareItems.add(file);
				currentAdapter.notifyDataSetChanged();
				handler.sendEmptyMessageDelayed(10019, 500L);
			} else {
				showToast(getResources().getString(R.string.shareResourceUnav));
				navigateTo(getCurrentPath());
			}
		} else {
			// Any action other than ACTION_SEND is read as a Uri list from EXTRA_STREAM.
			ArrayList uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			ArrayList uriPath = getPathsFromUris(uris);
			if (uriPath != null && uriPath.size() > 0) {
				switchPage(1, false);
				shareItems = getCurrentList();
				shareItems.clear();
				FileItem temp = new FileItem(getString(R.string.dismissSearch), "/", 10, null, true);
				temp.setChecked(true);
				shareItems.add(temp);
				for (Iterator it = uriPath.iterator(); it.hasNext();) {
					FileItem file = new FileItem((String) it.next());
					file.setChecked(true);
					shareItems.add(file);
				}
				currentAdapter.notifyDataSetChanged();
				handler.sendEmptyMessageDelayed(10019, 500L);
			} else {
				showToast(getResources().getString(R.string.shareResourceUnav));
				navigateTo(getCurrentPath());
			}
		}
	}

	// Forwards receive progress to the notifier only while a session id above 0 is set; with the
	// initial -1, updates are dropped.
	public void updateReceiveProgress(Bundle bundle) {
		String filePath = bundle.getString("fileName");
		long fileProgress = bundle.getLong("fileProgress");
		boolean complete = bundle.getBoolean("complete");
		String errString = bundle.getString("errString");

		if (receiveSessionId > 0L) {
			if (transferNotifier == null) {
				transferNotifier = new TransferNotifier(getActivity());
			}
			transferNotifier.update(filePath, receiveSessionId, fileProgress, complete, errString);
		}
	}

	// Decides how to send an item. With no peer, the connect card shakes. A peer already uploading
	// or downloading blocks the send. With one peer, a joined session uploads through
	// directPushSender, while a hosted server asks the service. With several peers, a hosted
	// server lets the user choose the target.
	public void handleFileClick(FileItem item) {
		if (connectedUsers.size() <= 0) {
			Toast.makeText(getActivity(), R.string.noUsersConnected, Toast.LENGTH_SHORT).show();
			Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.help_action);
			connectCard.startAnimation(shake);
		} else if (hasActiveTransfer()) {
			Toast.makeText(getActivity(), R.string.directPushInProgress, Toast.LENGTH_SHORT).show();
		} else if (connectedUsers.size() == 1) {
			// A file deleted since the listing is reported, and the folder is reloaded instead of
			// sending it.
			if (!new File(item.getPath()).exists()) {
				Toast.makeText(getActivity(), item.getPath()
						+ " : " + getResources().getString(R.string.fileNotExistTxt), Toast.LENGTH_SHORT).show();
				navigateTo(getCurrentPath());
			} else if (sessionThread != null) {
				if (getViewMode() == 2) {
					// On the apps page the APK is uploaded under the app's label plus ".apk"; for
					// example, label "Notes" is sent as "Notes.apk".
					directPushSender.uploadAndRename(item.getPath(), item.getFileName() + ".apk");
				} else {
					directPushSender.upload(item.getPath());
				}
				// The peer is marked uploading and told the size before the dialog opens.
				sendTransferState(1, item.size);
				showPushProgress(item);
			} else if (serverRunning) {
				if (getViewMode() == 2) {
					// As host, an app's APK is first copied under its label into the received
					// folder's apps/.tmp/, with the peer id passed along; onDestroy empties that
					// folder. A new loading dialog replaces any earlier one while the copy runs.
					new FileCopyThread(handler, item.getPath(),
							FileUtils.getReceivedFilesDir(getActivity()) + "/apps/.tmp/",
							item.getFileName() + ".apk",
							connectedUsers.get(0).getId()).start();

					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
					loadingDialog = null;
					loadingDialog = DialogHelper.show(getActivity(), getString(R.string.loadingTxt), "", false, true);
				} else {
					// For other pages the host asks the service, with what=8, to send the path to
					// the single peer.
					sendMessageWithPath(8, connectedUsers.get(0).getId(), item.getPath());
				}
			} else {
				Toast.makeText(getActivity(), R.string.internalError, Toast.LENGTH_SHORT).show();
			}
		} else if (serverRunning) {
			showDeviceListDialog(item.getPath(), item.getFileName());
		} else {
			Toast.makeText(getActivity(), R.string.internalError, Toast.LENGTH_SHORT).show();
		}
	}

	// Starts loading a folder. A loading dialog that is already showing means another load is
	// running, and the call is ignored. A dialog that exists but is hidden lets the load go ahead
	// without a new one. The data set's path and list are reset first, so even a failed navigation
	// leaves an empty list at the new path.
	public final void navigateTo(String path) {
		if (loadingDialog == null) {
			loadingDialog = DialogHelper.showLoading(getActivity(), getString(R.string.loadingTxt), "", true);
		} else if (loadingDialog.isShowing()) {
			return;
		}
		clearSelection();
		if (fileManagerHelper.clipItems.size() <= 0) {
			dismissPopups();
		}
		fileSearcher.path = path;
		currentAdapter.setCurrentPath(path);
		getCurrentList().clear();
		currentAdapter.notifyDataSetChanged();
		// Null and missing paths end the load here and dismiss the dialog, and clearing it lets
		// the next navigateTo create a new one.
		if (path == null) {
			showToast(getString(R.string.fileNotExistTxt));
			if (loadingDialog != null && loadingDialog.isShowing()) {
				try {
					loadingDialog.dismiss();
					loadingDialog = null;
				} catch (Exception e) {
				}
			}
		} else if (!new File(path).exists()) {
			showToast(getString(R.string.fileNotExistTxt) + " (" + path + ")");
			if (loadingDialog != null && loadingDialog.isShowing()) {
				try {
					loadingDialog.dismiss();
					loadingDialog = null;
				} catch (Exception e) {
				}
			}
		} else {
			// AppListTask receives the path; the loading dialog is still open when this method
			// returns.
			new AppListTask(this).execute(new String[] { path });
		}
	}

	// Restarts the open dialog for a new file. It resets the speed clock and the total, so
	// updatePushProgress measures this file on its own, and puts the bar back to 0.
	protected void updatePushFileInfo(String pathName, long totalSize) {
		if (pushProgressDialog != null && pushProgressDialog.isShowing()) {
			lastProgressTime = System.currentTimeMillis();
			pushTotalSize = totalSize;
			TextView fileNameText = (TextView) pushProgressDialog.findViewById(R.id.push_progress_filename);
			TextView fileSizeText = (TextView) pushProgressDialog.findViewById(R.id.push_progress_filesize);
			fileNameText.setText(getResources().getString(R.string.transferringFile) + " " + "("
					+ FileUtils.formatSizeUnit(pushTotalSize, true) + ")");
			fileSizeText.setText(pathName);
			pushProgressBar.setProgress(0);
		}
	}

	/**
	 * Checks the connection data and starts the ConnectTask.
	 */
	void requestPeerConnection(String hostIp, String ssid, int hostPort, String remoteName,
			String hostServerUuid, boolean autoStart) {
		// pendingHost keeps the host IP even when the checks below fail.
		pendingHost = hostIp;

		// Host, a nonzero port, the remote name and the host id must all be present; otherwise the
		// state drops to disconnected with an internal error.
		if (pendingHost != null && hostPort != 0 && remoteName != null && hostServerUuid != null) {
			setConnectionState(13, 1, getResources().getString(R.string.connectionWait, remoteName));
			String myAvatar = getActivity().getSharedPreferences(GlobalConfig.getAppName(),
					GlobalConfig.getMode()).getString("directpush_useravatar", null);
			// ConnectTask receives the host, the port as a string, the remote name and the host
			// id, plus the auto-start flag and this user's saved avatar.
			new ConnectTask(this, autoStart, myAvatar).execute(new String[] { pendingHost, "" + hostPort, remoteName,
					hostServerUuid });
		} else {
			setConnectionState(15, 0, getResources().getString(R.string.internalError));
		}
	}

	// Handles a peer asking to join this host. Ids saved as true in remmeid.xml, and requests
	// flagged autoAccept, are accepted at once with service command 4. Others get a dialog that
	// expires after 45 s through message 20001 and offers to remember the device.
	public void handleConnectRequest(String userName, String id, String deviceInfo, boolean autoAccept,
			String avatar) {
		if (userName != null && id != null && deviceInfo != null) {
			// Remembered devices are accepted without asking
			if (getActivity().getSharedPreferences("remmeid.xml", Context.MODE_PRIVATE).getBoolean(id, false) || autoAccept) {
				sendMessageToService(4, id);
				// A peer already in the list is not added again, so a repeated request only sends
				// the accept again.
				Iterator iterator = connectedUsers.iterator();
				boolean exists;
				while (true) {
					if (!iterator.hasNext()) {
						exists = false;
						break;
					}
					if (((PeerInfo) iterator.next()).getId().equals(id)) {
						exists = true;
						break;
					}
				}
				if (!exists) {
					PeerInfo peer = new PeerInfo(userName, id, deviceInfo, avatar);
					connectedUsers.add(peer);
					setConnectionState(0, 2, userName + " " + getResources().getString(R.string.connectedTxt));
					refreshUserList();
					playSound(R.raw.conn_accept, true);
				}
				// The QR code is hidden once a peer is accepted.
				qrCodeLayout.setVisibility(View.GONE);
				return;
			}
			try {
				if (requestDialog != null && requestDialog.isShowing()) {
					requestDialog.dismiss();
					requestDialog = null;
				}
				Message msg = Message.obtain();
				msg.what = 20001;
				Bundle bundle = new Bundle();
				bundle.putString("meid", id);
				msg.obj = bundle;
				// The 45 s expiry message is posted before the dialog is built, so it is sent even
				// if building the dialog then throws.
				handler.sendMessageDelayed(msg, 45000L);
				MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(getActivity(), id);
				builder.setTitle(getResources().getString(R.string.connectRequest));
				String request = getString(R.string.connRequestFrom, userName);
				builder.setMessage(request + " ? (" + deviceInfo + ")");
				builder.setCheckBox(true, R.string.rememberDevice);
				builder.setCheckBoxListener(new RememberCheckListener(this, id));
				builder.setPositiveButton(R.string.acceptTxt,
						new ConnectConfirmListener(this, id, userName, deviceInfo, avatar));
				builder.setNegativeButton(R.string.rejectTxt, new RejectConnectListener(this, id));
				requestDialog = builder.create();
				requestDialog.show();
				playSound(R.raw.conn_request, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Toast.makeText(getActivity(), R.string.nullUserConnect, Toast.LENGTH_SHORT).show();
		}
	}

	// Ends one transfer. The first peer returns to idle, and the session gets "5001:" after the
	// final file or "5000:" after any other, followed by the device name. On the received page,
	// the final file reloads the folder and is passed to DeviceUtils.notifyIfEnabled.
	// sessionThread must be set whenever a peer exists.
	protected void onTransferFinished(String pathName, boolean resultOK, boolean finalPair) {
		if (connectedUsers.size() > 0) {
			connectedUsers.get(0).setStatus(0);
			refreshUserList();

			if (finalPair) {
				String message = "5001:" + localDeviceName + "\r\n";
				sessionThread.writeString(message);
			} else {
				String message = "5000:" + localDeviceName + "\r\n";
				sessionThread.writeString(message);
			}

			if (!resultOK) {
				String tip = getResources().getString(R.string.transferFailed) + " ("
						+ FileUtils.getFileName(pathName) + ")";
				Toast.makeText(getActivity(), tip, Toast.LENGTH_SHORT).show();
			}

			if (getViewMode() == 0 && finalPair) {
				navigateTo(currentPath);
				String filePath = currentPath + "/" + FileUtils.getFileName(pathName);
				DeviceUtils.notifyIfEnabled(getActivity(), filePath);
			}

			if (finalPair) {
				playSound(R.raw.transfer_complete, false);
			}

			if (pushProgressDialog != null && pushProgressDialog.isShowing()) {
				try {
					pushProgressDialog.dismiss();
					pushProgressDialog = null;
				} catch (Exception e) {
				}
			}

			// Sends the next queued item, one per finished transfer. handleFileClick may refuse
			// it, for example while a peer still shows a transfer, and the item leaves the queue
			// either way.
			if (pendingPushes != null && pendingPushes.size() > 0) {
				handleFileClick(pendingPushes.get(0));
				pendingPushes.remove(0);
			}
		}
	}

	// While connecting, the info panel replaces the connect buttons and the card's listener is
	// removed, so its menu cannot open. The other branch restores both.
	public void setConnectingLayout(boolean connecting) {
		if (connecting) {
			if (infoContainer.getVisibility() != View.VISIBLE || connectContainer.getVisibility() != View.GONE) {
				infoContainer.setVisibility(View.VISIBLE);
				connectContainer.setVisibility(View.GONE);
			}
			connectCard.setClickable(false);
			connectCard.setOnClickListener(null);
		} else {
			if (infoContainer.getVisibility() != View.GONE || connectContainer.getVisibility() != View.VISIBLE) {
				infoContainer.setVisibility(View.GONE);
				connectContainer.setVisibility(View.VISIBLE);
			}
			connectCard.setClickable(true);
			connectCard.setOnClickListener(this);
		}
	}

	// Builds the bottom paste bar only once. Each call updates the count of selected items and
	// hides "paste new" on the apps page. The bar is shown anchored to the first indicator view
	// and replaces the action popup.
	public void showPasteMenu() {
		if (pastePopup == null) {
			View view = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.sdc_main_pastemenu_view, null, false);
			view.findViewById(R.id.menu_pasteNew).setOnClickListener(pasteMenuListener);
			view.findViewById(R.id.menu_paste).setOnClickListener(pasteMenuListener);
			view.findViewById(R.id.menu_cancel).setOnClickListener(pasteMenuListener);
			int height = getResources().getDimensionPixelSize(R.dimen.abc_action_button_min_height_material);
			pastePopup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, height, false);
		}
		String count = " (" + getSelectedList().size() + ")";
		((TextView) pastePopup.getContentView().findViewById(R.id.menu_pasteTxt))
				.setText(getResources().getString(R.string.menuPasteTxt) + count);
		RelativeLayout pasteNewLayout = (RelativeLayout) pastePopup.getContentView().findViewById(R.id.menu_pasteNew);
		if (getViewMode() == 2) {
			if (pasteNewLayout.getVisibility() == View.VISIBLE) {
				pasteNewLayout.setVisibility(View.GONE);
			}
		} else if (pasteNewLayout.getVisibility() == View.GONE) {
			pasteNewLayout.setVisibility(View.VISIBLE);
		}
		if (!pastePopup.isShowing()) {
			pastePopup.setOutsideTouchable(false);
			pastePopup.showAtLocation((View) getActivity().findViewById(R.id.id_indicator_one), Gravity.BOTTOM, 0, 0);
		}
		if (actionPopup != null && actionPopup.isShowing()) {
			actionPopup.dismiss();
		}
	}

	protected void handleDisconnect(int disconnectType) {
		if (sessionThread != null) {
			// Closes the joined session's sockets. join is called only when the thread is no
			// longer alive, so it returns at once.
			sessionThread.closeDataSocket(true);
			sessionThread.closeSocket(true);
			if (!sessionThread.isAlive()) {
				try {
					sessionThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			sessionThread = null;
		}
		if (directPushSender != null) {
			directPushSender.disconnect();
		}

		// Maps the reason to a disconnected state: 1 timeout, 2 rejected (with the remote's name),
		// 3 the remote quit, 6 and 17 an FTP error. Other reasons close everything without a
		// message.
		switch (disconnectType) {
		case 1:
			setConnectionState(9, 0, getResources().getString(R.string.connectionTimeout));
			break;
		case 2:
			setConnectionState(10, 0, getResources().getString(R.string.connectionRejected) + " " + remoteName);
			break;
		case 3:
			setConnectionState(11, 0, getResources().getString(R.string.connectionQuit));
			break;
		case 6:
			setConnectionState(15, 0, getResources().getString(R.string.connectionFtpError));
			break;
		case 17:
			setConnectionState(15, 0, getResources().getString(R.string.connectionFtpError));
			break;
		default:
			break;
		}
	}

	// The port falls back to 28004 when the intent has none.
	public void handleNearbyRequest(Intent intent) {
		showNearbyRequest(intent.getStringExtra("main_nearby_user"), intent.getStringExtra("main_nearby_devInfo"),
				intent.getStringExtra("main_nearby_fromIp"), intent.getIntExtra("main_nearby_fromPort", 28004));
		playSound(R.raw.conn_request, true);
	}

	// Applies a push update from the service. With the dialog showing, it updates the bar, speed
	// and percent, and closes at 100%, on an error (with a toast) or when complete. With no
	// dialog, and unless the user hid it, a new dialog is built for an unfinished transfer; an
	// error only shows a toast. Any exception is printed and the update is dropped.
	protected void handlePushUpdate(Bundle bundle) {
		try {
			String pathName = bundle.getString("push_filename");
			long progress = bundle.getLong("push_progress");
			long maxprogress = bundle.getLong("push_maxLength");
			boolean complete = bundle.getBoolean("push_complete");
			String errorMsg = bundle.getString("push_error");
			String speed = bundle.getString("push_speed");

			if (pushProgressDialog != null && pushProgressDialog.isShowing()) {
				int progressPercent;
				// Example: 3145728 of 4194304 bytes gives 314572800 / 4194304 = 75%. A maximum of
				// 0 counts as 100% and closes the dialog.
				if (maxprogress > 0L) {
					progressPercent = (int) (100L * progress / maxprogress * 1.0);
				} else {
					progressPercent = 100;
				}

				pushProgressBar.setProgress(progressPercent);
				((TextView) pushProgressDialog.findViewById(R.id.push_progress_speedTxt)).setText(speed);
				((TextView) pushProgressDialog.findViewById(R.id.push_progress_percentTxt))
						.setText(progressPercent + "%");

				if (progressPercent == 100) {
					pushProgressDialog.dismiss();
					pushProgressDialog = null;
				} else if (errorMsg != null) {
					pushProgressDialog.dismiss();
					pushProgressDialog = null;
					String errorInfo = getResources().getString(R.string.errorUpper) + ": " + errorMsg;
					Toast.makeText(getActivity(), errorInfo, Toast.LENGTH_SHORT).show();
				} else if (complete) {
					pushProgressDialog.dismiss();
					pushProgressDialog = null;
				}
			} else if (pathName != null && pushProgressAllowed) {
				// pushTotalSize takes the reported maximum, and the push is treated as a single
				// file.
				pushTotalSize = maxprogress;
				pushIsFolder = false;

				if (errorMsg != null) {
					String errorInfo = getResources().getString(R.string.errorUpper) + ": " + errorMsg;
					Toast.makeText(getActivity(), errorInfo, Toast.LENGTH_SHORT).show();
				} else if (!complete && progress != maxprogress) {
					// A new dialog is built only while the transfer has not finished and progress
					// has not reached the maximum.
					File file = new File(pathName);
					pushProgressDialog = new Dialog(getActivity(), R.style.CFCDialog);
					pushProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					pushProgressDialog.setContentView(R.layout.push_progress);
					pushProgressBar = (ProgressBar) pushProgressDialog.findViewById(R.id.push_progress_bar);
					pushProgressBar.setMax(100);
					TextView fileNameText = (TextView) pushProgressDialog.findViewById(R.id.push_progress_filename);
					TextView fileSizeText = (TextView) pushProgressDialog.findViewById(R.id.push_progress_filesize);
					ImageView iconView = (ImageView) pushProgressDialog.findViewById(R.id.push_progress_img);
					int dotIndex = file.getName().lastIndexOf(46);

					String suffixName;
					if (dotIndex == -1) {
						suffixName = null;
					} else {
						suffixName = file.getName().substring(dotIndex + 1).toLowerCase(Locale.getDefault());
					}

					int type = getFileType(suffixName, file);

					// APK files show their own icon. Other types, and an APK without an icon, fall
					// back to the adapter's type icon.
					Drawable icon = null;
					if (type == 7) {
						icon = loadApkIcon(file.getAbsolutePath());
					}
					iconView.setImageDrawable(icon == null ? FileItemAdapter.getTypeIcon(type) : icon);

					((TextView) pushProgressDialog.findViewById(R.id.push_progress_speedTxt)).setText(speed);

					// Same percent formula as above, shown as soon as the dialog opens.
					int progressPercent = maxprogress > 0L ? (int) (100L * progress / maxprogress * 1.0) : 100;
					((TextView) pushProgressDialog.findViewById(R.id.push_progress_percentTxt))
							.setText(progressPercent + "%");

					fileSizeText.setText(file.getName());
					fileNameText.setText(getResources().getString(R.string.transferringFile) + " " + "("
							+ FileUtils.formatSizeUnit(pushTotalSize, true) + ")");

					progressHideButton = (TextView) pushProgressDialog.findViewById(R.id.push_progress_hide);
					progressCancelButton = (TextView) pushProgressDialog.findViewById(R.id.push_progress_cancel);
					progressHideButton.setOnClickListener(this);
					progressCancelButton.setOnClickListener(this);

					pushProgressDialog.show();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Shows which folder now holds received files. onResume shows this once when
	// newDirNoticePending is set.
	protected void showNewDirNotice() {
		AlertDialog.Builder builder = DeviceUtils.createDialogBuilder(getActivity());
		builder.setTitle(R.string.newReceivedDirTitle);
		builder.setMessage(getString(R.string.newReceivedDir, currentPath));
		builder.setPositiveButton(R.string.gotitTxt, new NoticeDismissListener(this));
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	// Acts only when action_nearby is 4. It starts a host server and, if the server started and
	// the intent holds a host IP, a local name and port 28003, connects through AutoConnectTask.
	public void handleNearbyAutoConnect(Intent intent) {
		if (intent.getIntExtra("action_nearby", 0) == 4) {
			setConnectingLayout(true);
			String hostIp = intent.getStringExtra("conn_hostip");
			int hostPort = intent.getIntExtra("conn_hostport", 0);
			String localName = intent.getStringExtra("conn_localName");
			setConnectionState(13, 1, getResources().getString(R.string.connectionWait,
					intent.getStringExtra("conn_remoteName")));
			startHostServer();
			if (hostServerStarted && hostIp != null && hostPort == 28003 && localName != null) {
				new AutoConnectTask(this).execute(new String[] { hostIp, localName });
			}
		}
	}

	// Session callback: passes the host IP, user name and password to handler as message 2.
	@Override
	public void connectServerRsp(String ip, String username, String password) {
		Message msg = handler.obtainMessage();
		msg.what = 2;
		Bundle bundle = new Bundle();
		bundle.putString("host_ip", ip);
		bundle.putString("host_username", username);
		bundle.putString("host_password", password);
		msg.obj = bundle;
		handler.sendMessage(msg);
	}

	// Encodes the SSID, host IP, port 18988, user name and avatar as JSON for QrCodeTask to draw.
	// A JSON error ends the call with no code drawn.
	protected void buildQrCode() {
		try {
			JSONObject json = new JSONObject();
			try {
				json.put("ssid", A2AServerService.getSsid());
				json.put("ip", A2AServerService.getHostIp());
				json.put("port", 18988);
				SharedPreferences sharedPreferences = getActivity().getSharedPreferences(GlobalConfig.getAppName(),
						GlobalConfig.getMode());
				json.put("username", sharedPreferences.getString("directpush_username", null));
				json.put("avatar", sharedPreferences.getString("directpush_useravatar", null));
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}

			int size = getResources().getDimensionPixelOffset(R.dimen.syncpc_qrcode_size);
			// The image side is the dimension resource, but at least 192 px; for example, 160
			// becomes 192.
			int qrSize = size >= 192 ? size : 192;
			new QrCodeTask(this).execute(new String[] { json.toString(), "" + qrSize });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized int getViewMode() {
		return pageMode;
	}

	public boolean isSearchActive() {
		return searchActive;
	}

	// Session callback posted to handler as message 14.
	@Override
	public void forceCancelTransfer() {
		handler.sendEmptyMessage(14);
	}

	// Download request from the session. The path and directory flag go to handler as message 8;
	// the overload below adds the size and uses message 15.
	@Override
	public void forceDownload(String path, boolean isDirectory) {
		Message msg = new Message();
		msg.what = 8;
		Bundle bundle = new Bundle();
		bundle.putString("down_path", path);
		bundle.putBoolean("down_dir", isDirectory);
		msg.obj = bundle;
		handler.sendMessage(msg);
	}

	@Override
	public void forceDownload(String path, boolean isDirectory, long size) {
		Message msg = new Message();
		msg.what = 15;
		Bundle bundle = new Bundle();
		bundle.putString("down_path", path);
		bundle.putBoolean("down_dir", isDirectory);
		bundle.putLong("down_size", size);
		msg.obj = bundle;
		handler.sendMessage(msg);
	}

	public final boolean isAutoLoad() {
		return autoLoadFlag;
	}

	public boolean isKeepPage() {
		return keepPageFlag;
	}

	// These accessors read fileSearcher, which onActivityCreated creates; calling them earlier
	// throws.
	public ArrayList<FileItem> getCurrentList() {
		return fileSearcher.items;
	}

	public ArrayList<Integer> getSelectedList() {
		return fileSearcher.selected;
	}

	public String getCurrentPath() {
		return fileSearcher.path;
	}

	public void clearSelection() {
		fileSearcher.selected.clear();
	}

	public int getSelectedCount() {
		return fileSearcher.selected.size();
	}

	public void refreshAdapter() {
		currentAdapter.notifyDataSetChanged();
	}

	// Closes both popups. navigateTo and switchPage skip this while the clipboard holds items.
	public void dismissPopups() {
		if (actionPopup != null && actionPopup.isShowing()) {
			actionPopup.dismiss();
		}

		if (pastePopup != null && pastePopup.isShowing()) {
			pastePopup.dismiss();
		}
	}

	// The setup order matters. Settings come before fileSearcher, whose path comes from
	// currentPath. Views come before adapters and list wiring. The UI handler is created before
	// any search can post to it. The view style comes last because it needs both adapters. A share
	// intent starts the data set at "/" instead of the received folder.
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		viewCallback.onFragmentReady();
		View view = getView();
		Activity activity = getActivity();
		DeviceUtils.initImageLoader(activity);
		initSettings();
		okText = getString(R.string.ok);
		cancelText = getString(R.string.cancelTxt);
		prefs = activity.getSharedPreferences("DMfileManager", Context.MODE_PRIVATE);
		runtimeInfo = new ShellCommands(Runtime.getRuntime());
		String action = activity.getIntent().getAction();
		if (!Intent.ACTION_SEND.equals(action) && !"android.intent.action.SEND_MULTIPLE".equals(action)) {
			fileSearcher = new FileDataSet(new ArrayList(), null, currentPath);
		} else {
			fileSearcher = new FileDataSet(new ArrayList(), null, "/");
		}
		initViews(view);
		initQrCodeLayout();
		createAdapters();
		setupListView();
		setupGridView();
		initUiHandler();
		initLongClickMenu();
		initViewStyle();
		// Listens for tethering and connectivity changes and for the nearby auto-connect
		// broadcast; onDestroy unregisters the receiver.
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.net.conn.TETHER_STATE_CHANGED");
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		filter.addAction("nearby_broadcast_autoconn");
		getActivity().registerReceiver(networkReceiver, filter);
		localDeviceName = DeviceUtils.getDeviceId2(getActivity());
		// A missing or empty device id is replaced by a generated one. Colons become dashes
		// because ':' separates the fields of the "5000:", "5100:" and "5200:" lines written to
		// the session.
		if (localDeviceName == null || localDeviceName != null && localDeviceName.length() <= 0) {
			localDeviceName = DeviceUtils.generateRandomId(11, 1);
		}
		localDeviceName = localDeviceName.replaceAll(":", "-");
		if (!Intent.ACTION_SEND.equals(action) && !"android.intent.action.SEND_MULTIPLE".equals(action)) {
			navigateTo(getCurrentPath());
		} else {
			handleShareIntent(getActivity().getIntent());
		}
		// Listens to app-wide preference changes until onDestroy.
		getActivity().getSharedPreferences(GlobalConfig.getAppName(), GlobalConfig.getMode())
				.registerOnSharedPreferenceChangeListener(prefsChangeListener);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a cancelled receive screen (code 4) resets the layout; a cancelled QR scan changes
		// nothing.
		if (resultCode != Activity.RESULT_OK) {
			if (requestCode == 4) {
				setConnectingLayout(false);
			}
		} else if (data != null) {
			switch (requestCode) {
			// Result of the receive screen. conn_localName is passed on as the host id.
			case 4:
				remoteAvatar = data.getStringExtra("conn_remoteAvatar");
				requestPeerConnection(data.getStringExtra("conn_hostip"), data.getStringExtra("conn_ssid"),
						data.getIntExtra("conn_hostport", 0), data.getStringExtra("conn_remoteName"),
						data.getStringExtra("conn_localName"), data.getBooleanExtra("conn_autoAccept", false));
				break;
			case 6: {
				// Joins the network read from the QR code
				setConnectingLayout(true);
				// Code 6 joins the Wi-Fi network named in the QR result. It uses a saved network
				// whose SSID contains the scanned one; otherwise it adds an open network with the
				// SSID in quotes, as WifiConfiguration expects. A failure to enable Wi-Fi, a null
				// network list, or no matching id ends in an internal error state.
				setConnectionState(13, 1, getResources().getString(R.string.receiveQRInfo));
				WifiManager wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
				if (!wifiManager.isWifiEnabled()) {
					try {
						wifiManager.setWifiEnabled(true);
					} catch (Exception e) {
						setConnectionState(15, 0, getResources().getString(R.string.internalError));
						break;
					}
				}
				List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
				if (configuredNetworks != null) {
					boolean found = false;
					int networkId = -1;
					for (WifiConfiguration configuration : configuredNetworks) {
						if (configuration.SSID != null
								&& configuration.SSID.contains(data.getStringExtra("conn_ssid"))) {
							networkId = configuration.networkId;
							found = true;
							break;
						}
					}
					if (!found) {
						WifiConfiguration configuration = new WifiConfiguration();
						configuration.SSID = "\"" + data.getStringExtra("conn_ssid") + "\"";
						configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
						configuration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
						configuration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
						configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
						wifiManager.addNetwork(configuration);
						List<WifiConfiguration> updatedNetworks = wifiManager.getConfiguredNetworks();
						if (updatedNetworks == null) {
							setConnectionState(15, 0, getResources().getString(R.string.internalError));
							break;
						}
						for (WifiConfiguration updated : updatedNetworks) {
							if (updated.SSID != null && updated.SSID.contains(data.getStringExtra("conn_ssid"))) {
								networkId = updated.networkId;
								break;
							}
						}
					}
					if (networkId == -1) {
						setConnectionState(15, 0, getResources().getString(R.string.internalError));
						break;
					}
					// Disconnecting, enabling the network with the others disabled, and then
					// reconnecting moves the device to the peer's network. The scan extras stay in
					// nearbyExtras until the network comes up.
					wifiManager.disconnect();
					wifiManager.enableNetwork(networkId, true);
					wifiManager.reconnect();
					nearbyExtras = data.getExtras();
					setConnectionState(13, 1, getResources().getString(R.string.connectionWait,
							data.getStringExtra("conn_remoteName")));
					break;
				}
				setConnectionState(15, 0, getResources().getString(R.string.internalError));
				break;
			}
			default:
				break;
			}
		}
	}

	// The host activity must implement SdcUiListener; otherwise attaching fails at once with a
	// ClassCastException.
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			viewCallback = (SdcUiListener) activity;
			return;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement SdcViewCallback");
		}
	}

	@Override
	public void onClick(View view) {
		if (view == headerReceivedCard || view == gridReceivedCard) {
			switchPage(0, true);
		} else if (view == headerStorageCard || view == gridStorageCard) {
			switchPage(1, true);
		} else if (view == headerAppsCard || view == gridAppsCard) {
			// On the apps page while system apps are shown, the card returns to user apps, because
			// updatePageCards resets showInstalledApps. Otherwise it shows the system-apps menu
			// and switches to the apps page, which does nothing when that page is already current.
			if (getViewMode() == 2 && showInstalledApps) {
				updatePageCards(2);
				navigateTo(currentPath);
			} else {
				showSystemAppsMenu();
				switchPage(2, true);
			}
		} else if (view == headerPictureCard || view == gridPictureCard) {
			switchPage(4, true);
		} else if (view == headerVideoCard || view == gridVideoCard) {
			switchPage(5, true);
		} else if (view == headerAudioCard || view == gridAudioCard) {
			switchPage(3, true);
		} else if (view == progressHideButton) {
			// Hide dismisses the dialog but keeps pushProgressDialog set, so later updates find it
			// not showing. Setting pushProgressAllowed to false stops handlePushUpdate from
			// opening a new dialog.
			if (pushProgressDialog != null && pushProgressDialog.isShowing()) {
				try {
					pushProgressDialog.dismiss();
					pushProgressAllowed = false;
				} catch (Exception e) {
				}
			}
		} else if (view == progressCancelButton) {
			if (pushProgressDialog != null && pushProgressDialog.isShowing()) {
				try {
					pushProgressDialog.dismiss();
					pushProgressDialog = null;
					pushProgressAllowed = false;
					// Cancel asks the service to stop each uploading peer when hosting (what=13),
					// or cancels the uploader when joined to a remote host.
					if (serverRunning) {
						for (int i = 0; i < connectedUsers.size(); i++) {
							if (connectedUsers.get(i).getStatus() == 1) {
								sendMessageWithPath(13, connectedUsers.get(i).getId(), "");
							}
						}
					} else if (directPushSender != null) {
						directPushSender.cancelTransfer();
					}
				} catch (Exception e) {
				}
			}
		} else if (view == connectCard) {
			connectMenu.show();
		} else if (view == closeLayout) {
			confirmDisconnect();
		} else if (view == moreButton) {
			moreMenu.show();
		} else if (view == searchButton) {
			// A search already running is reported instead of opening a second one.
			if (searching) {
				Toast.makeText(getActivity(), getString(R.string.searching), Toast.LENGTH_SHORT).show();
			} else {
				SearchDialog dialog = new SearchDialog(getActivity(), getViewMode());
				dialog.setListener(searchListener);
				dialog.show();
			}
		} else if (view == inviteButton) {
			PopupMenu menu = new PopupMenu(getActivity(), inviteButton);
			getActivity().getMenuInflater().inflate(R.menu.popupmenu_invite, menu.getMenu());
			menu.setOnMenuItemClickListener(menuItemListener);
			menu.show();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// After a configuration change, a visible grid gets another global layout listener, which
		// runs once the grid has been laid out again.
		if (fileGridView.getVisibility() == View.VISIBLE) {
			fileGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ConfigChangeGridWidthListener(this));
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.filemanagermain, container, false);
	}

	// Teardown closes the database, deletes the files in the temporary APK folder, releases the
	// sound player, unregisters the network receiver and stops every transfer. If one step inside
	// the try fails, the rest of that block is skipped.
	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().getSharedPreferences(GlobalConfig.getAppName(), GlobalConfig.getMode())
				.unregisterOnSharedPreferenceChangeListener(prefsChangeListener);
		if (appDatabase != null) {
			appDatabase.close();
			appDatabase = null;
		}
		try {
			// Clears the temporary apk copies
			File tmpDir = new File(FileUtils.getReceivedFilesDir(getActivity()) + "/apps/.tmp/");
			if (tmpDir.exists() && tmpDir.isDirectory()) {
				String[] names = tmpDir.list();
				for (int i = 0; i < names.length; i++) {
					new File(tmpDir, names[i]).delete();
				}
			}
			if (mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
			getActivity().unregisterReceiver(networkReceiver);
			fileManagerHelper.release();
			stopAllTransfers();
		} catch (Exception e) {
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The search and more buttons belong to the activity's bar, so they are bound again and
		// made visible each time the menu is prepared.
		RippleView search = (RippleView) getActivity().findViewById(R.id.sdc_main_ab_search);
		RippleView more = (RippleView) getActivity().findViewById(R.id.sdc_main_ab_more);
		search.setOnClickListener(this);
		more.setOnClickListener(this);
		if (search.getVisibility() != View.VISIBLE) {
			search.setVisibility(View.VISIBLE);
		}
		if (more.getVisibility() != View.VISIBLE) {
			more.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Shown on resume, so the dialog appears while the fragment is visible; clearing the flag
		// makes it show only once.
		if (newDirNoticePending) {
			showNewDirNotice();
			newDirNoticePending = false;
		}
	}

	/**
	 * Closes all connections and restores the wifi and mobile data state.
	 */
	protected void stopAllTransfers() {
		// Order: the timer, the service binding, the peers, the uploader and the session, then the
		// host status, the hotspot, the server service and its flags, and last the mobile data and
		// Wi-Fi that prepareWifiForHotspot turned off. An empty line is written to the session
		// before its sockets are closed.
		try {
			if (connectTimer != null) {
				connectTimer.cancel();
				connectTimer.purge();
				connectTimer = null;
			}
			try {
				unbindService();
			} catch (Exception e) {
			}
			connectedUsers.clear();
			if (directPushSender != null) {
				directPushSender.disconnect();
			}
			if (sessionThread != null) {
				sessionThread.writeString("\r\n");
				sessionThread.closeDataSocket(true);
				sessionThread.closeSocket(true);
				if (!sessionThread.isAlive()) {
					try {
						sessionThread.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				sessionThread = null;
			}
			WifiManager wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
			if (hostServerStarted) {
				viewCallback.updateConnection("", 0, true);
			}
			// The access point is turned off only while the server service reports its hotspot as
			// active.
			if (A2AServerService.isHotspotActive()) {
				NetworkUtils.setWifiApEnabled(wifiManager, false);
			}
			A2AServerService.setHostIp(null);
			Context context = getActivity();
			context.stopService(new Intent(context, A2AServerService.class));
			creatingNetwork = false;
			serverRunning = false;
			hostServerStarted = false;
			// Mobile data is turned back on only if it was on before and is not already connected
			// or connecting. Wi-Fi below follows the same rule.
			if (mobileDataWasOn) {
				TelephonyManager telephonyManager = (TelephonyManager) getActivity()
						.getSystemService(Context.TELEPHONY_SERVICE);
				if (telephonyManager.getDataState() != TelephonyManager.DATA_CONNECTED
						&& telephonyManager.getDataState() != TelephonyManager.DATA_CONNECTING) {
					NetworkUtils.setMobileData(getActivity(), 1, Build.VERSION.SDK_INT);
				}
			}
			if (wifiWasEnabled && wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED
					&& wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLING) {
				wifiManager.setWifiEnabled(true);
			}
			qrCodeLayout.setVisibility(View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Session callback posted to handler as message 3.
	@Override
	public void serverDisconnected() {
		handler.sendEmptyMessage(3);
	}
}
