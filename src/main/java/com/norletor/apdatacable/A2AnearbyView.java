/*
 * Lists devices found by A2AnearbyDiscoverService and lets the user ask one of them for a
 * connection. When Wi-Fi has an IP, onCreate starts and binds the service and arms a 30 s
 * discovery timer; replies come back through replyMessenger and found hosts are merged into
 * devices by addDevice. Tapping a row opens a confirmation dialog. requestConnection then sends
 * message code 30 with the peer IP and local user name and shows a counting-down wait dialog
 * guarded by a 30 s connection timer. returnConnectionResult hands the chosen host back as the
 * activity result, and onDestroy cancels both timers, unbinds and stops the service.
 */
package com.norletor.apdatacable;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.valsadex.softdatacable.R;
import com.valsadex.util.SdcUtils;
import com.norletor.softdatacable.AppConfig;
import com.norletor.widgets.PushDialog;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

/**
 * HandlerLeak is suppressed for the Handler-backed helpers built in the constructor, each of which
 * is given this activity.
 */
@SuppressLint("HandlerLeak")
public class A2AnearbyView extends ActionBarActivity implements AdapterView.OnItemClickListener {
    /**
     * DeviceInfo entries backing the list adapter, unique by IP (see addDevice).
     */
    List devices;
    HostRecordAdapter adapter;
    Messenger serviceMessenger;
    Messenger replyMessenger;
    ServiceConnection serviceConnection;
    boolean bound;
    ProgressDialog progressDialog;
    /**
     * Host the last connection request was sent to, set in requestConnection.
     */
    DeviceInfo pendingPeer;
    String peerName;
    /**
     * Seconds shown in the wait dialog; reset to 30 for each request and lowered by one each time
     * showWaitDialog updates an existing dialog.
     */
    int countdown;
    private String userName;
    String userEmail;
    /**
     * IP strings; an entry is removed when a connection request goes to that IP.
     */
    List requestedIps;
    LinearLayout listLayout;
    LinearLayout infoLayout;
    ProgressBar spinner;
    SmoothProgressBar progressBar;
    DisplayImageOptions avatarOptions;
    /**
     * Either cn/ or en/, chosen from the locale in onCreate and put in front of asset dialog
     * paths.
     */
    private String assetLanguageDir;
    private Dialog errorDialog;
    /**
     * Both timers are static, so one set by an earlier instance is still reachable; onDestroy
     * cancels and clears them.
     */
    static Timer discoveryTimeout = null;
    static Timer connectTimeout = null;
    Handler handler;
    /**
     * Registered in onResume and unregistered in onPause.
     */
    public BroadcastReceiver connectivityReceiver;

    private void showConnectDialog(int i) {
        ((DeviceInfo) this.devices.get(i)).setState(1);
        this.adapter.notifyDataSetChanged();
        try {
            AlertDialog.Builder dlog = SdcUtils.createDialogBuilder(this);
            String str = getResources().getString(R.string.connToUserTxt) + " \"" + ((DeviceInfo) this.devices.get(i)).getUsername() + "\" ?";
            dlog.setTitle(R.string.connectTxt);
            dlog.setMessage(str);
            dlog.setPositiveButton(R.string.yesTxt, new ConnectConfirmListener(this, i));
            dlog.setNegativeButton(R.string.cancelTxt, new ConnectCancelListener(this, i));
            dlog.setOnKeyListener(new ConnectDialogKeyListener(this));
            dlog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final void showWaitDialog(String message, boolean bool) {
        // The dialog and its timer are created only once and only when bool is true; a later call
        // with false just updates an existing dialog and does nothing when there is none.
        if (this.progressDialog == null && bool) {
            this.progressDialog = new ProgressDialog(this);
            this.progressDialog.setProgressStyle(0);
            this.progressDialog.setCancelable(true);
            this.progressDialog.setOnDismissListener(new WaitDialogDismissListener(this));
            // Any earlier connection timer is cancelled first, so only one 30 s TimeoutTask of
            // kind 2 is pending.
            if (connectTimeout != null) {
                connectTimeout.cancel();
                connectTimeout.purge();
                connectTimeout = null;
            }
            connectTimeout = new Timer();
            connectTimeout.schedule(new TimeoutTask(this, 2), 30000L);
        }
        if (this.progressDialog != null) {
            this.progressDialog.setMessage(message);
            if (!this.progressDialog.isShowing()) {
                this.progressDialog.show();
            }
            // Example: requestConnection sets countdown to 30, so the first call shows (30s),
            // leaves 29 and posts handler message 1 one second later; at 0 no more messages are
            // posted.
            if (this.countdown > 0) {
                this.countdown--;
                this.handler.sendEmptyMessageDelayed(1, 1000L);
            }
        }
    }

    final void unbindDiscoverService() {
        if (this.bound) {
            if (this.serviceMessenger != null) {
                try {
                    // Message code 2 with replyMessenger attached is sent before unbinding; a
                    // RemoteException here is ignored so the unbind still happens.
                    Message msg = Message.obtain(null, 2);
                    msg.replyTo = this.replyMessenger;
                    this.serviceMessenger.send(msg);
                } catch (RemoteException e) {
                }
            }
            unbindService(this.serviceConnection);
            this.bound = false;
        }
    }

    final void addDevice(DeviceInfo hostRecord) {
        boolean redundant = false;
        // Linear scan by IP; a host already listed is not added again, so repeated replies for the
        // same IP do not grow the list.
        Iterator iterator = this.devices.iterator();
        while (true) {
            if (!iterator.hasNext()) {
                break;
            }
            DeviceInfo record = (DeviceInfo) iterator.next();
            if (hostRecord.getIp().equals(record.getIp())) {
                redundant = true;
                break;
            }
        }
        if (!redundant) {
            this.devices.add(hostRecord);
            this.adapter.notifyDataSetChanged();
            ((TextView) findViewById(R.id.nearbyHeaderTxt)).setText(getResources().getString(R.string.devNearbyTxt) + " (" + this.devices.size() + ")");
        }
        // This part runs even for a duplicate: the list replaces the info panel, both progress
        // indicators are hidden and any open asset dialog is closed.
        if (this.listLayout.getVisibility() != View.VISIBLE) {
            this.listLayout.setVisibility(View.VISIBLE);
            this.infoLayout.setVisibility(View.GONE);
        }
        this.spinner.setVisibility(View.GONE);
        this.progressBar.setVisibility(View.GONE);
        if (this.errorDialog != null) {
            if (this.errorDialog.isShowing()) {
                this.errorDialog.dismiss();
            }
            this.errorDialog = null;
        }
    }

    protected void requestConnection(DeviceInfo hostRecord) {
        // Without a live binding the request cannot be sent, so the activity shows an error and
        // closes.
        if (!this.bound || this.serviceMessenger == null) {
            Toast.makeText(this, R.string.internalError, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        try {
            this.peerName = hostRecord.getUsername();
            this.countdown = 30;
            // The wait dialog and its 30 s timer are set up before the request is sent.
            showWaitDialog(getString(R.string.waitingTxt) + " " + this.peerName + " " + getString(R.string.acceptConnTxt) + " (" + this.countdown + "s)", true);
            this.pendingPeer = hostRecord;
            Message msg = new Message();
            // A Bundle with ipAddr and userName travels as msg.obj of message code 30.
            msg.what = 30;
            Bundle data = new Bundle();
            data.putString("ipAddr", hostRecord.getIp());
            data.putString("userName", this.userName);
            msg.obj = data;
            this.serviceMessenger.send(msg);
            if (this.requestedIps.contains(hostRecord.getIp())) {
                this.requestedIps.remove(hostRecord.getIp());
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            finish();
        }
    }

    protected void showAssetDialog(String fullDlgName) {
        // Only one asset dialog is kept; an open one is dismissed before the new one is built.
        if (this.errorDialog != null) {
            if (this.errorDialog.isShowing()) {
                this.errorDialog.dismiss();
            }
            this.errorDialog = null;
        }
        try {
            PushDialog.PushDialogBuilder csDialog = new PushDialog.PushDialogBuilder(this);
            // Example: with an English locale and name info.html the page loads from
            // /android_asset/en/info.html.
            csDialog.setWebPath("/android_asset/" + this.assetLanguageDir + fullDlgName);
            csDialog.setNegativeButton(R.string.okTxt, new AssetDialogOkListener(this));
            this.errorDialog = csDialog.create();
            this.errorDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When this activity is embedded, the result is set on the parent instead.
     */
    protected void returnConnectionResult(DeviceInfo hostRecord) {
        // The extras describe the chosen host (SSID, IP, port, remote name) plus the local name,
        // auto-accept set to true and action_nearby set to 4.
        Intent reqResult = new Intent();
        reqResult.putExtra("action_nearby", 4);
        reqResult.putExtra("conn_ssid", hostRecord.getSsid());
        reqResult.putExtra("conn_hostip", hostRecord.getIp());
        reqResult.putExtra("conn_hostport", hostRecord.getPort());
        reqResult.putExtra("conn_remoteName", hostRecord.getUsername());
        reqResult.putExtra("conn_localName", this.userName);
        reqResult.putExtra("conn_autoAccept", true);
        if (getParent() == null) {
            setResult(RESULT_OK, reqResult);
        } else {
            getParent().setResult(RESULT_OK, reqResult);
        }
        finish();
    }

    public A2AnearbyView() {
        // Messengers, handlers, the service connection and the receiver are built here, so they
        // exist before onCreate binds the service or onResume registers the receiver.
        this.devices = new ArrayList();
        this.requestedIps = new ArrayList();
        this.countdown = 30;
        this.replyMessenger = new Messenger(new ServiceReplyHandler(this));
        this.serviceMessenger = null;
        this.handler = new UiHandler(this);
        this.serviceConnection = new DiscoverServiceConnection(this);
        this.connectivityReceiver = new ConnectivityReceiver(this);
    }

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a2anearby);
        // The status bar colour can only be set from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.appPrimaryColorDark));
        }
        setSupportActionBar((Toolbar) findViewById(R.id.nearby_toolbar));
        this.spinner = (ProgressBar) findViewById(R.id.nearby_progress_spinner);
        this.spinner.setVisibility(View.VISIBLE);
        this.progressBar = (SmoothProgressBar) findViewById(R.id.help_progressbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.nearbyTxt));
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.listLayout = (LinearLayout) findViewById(R.id.nearbyListLayout);
        this.infoLayout = (LinearLayout) findViewById(R.id.nearbyInfoLayout);
        if (Locale.getDefault().getLanguage().equals("zh")) {
            this.assetLanguageDir = "cn/";
        } else {
            this.assetLanguageDir = "en/";
        }
        this.adapter = new HostRecordAdapter(this, this, R.layout.a2ahostrecord, this.devices);
        ListView listview = (ListView) findViewById(R.id.nearby_dev_list);
        listview.setAdapter(this.adapter);
        listview.setOnItemClickListener(this);
        WifiManager wfm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo wfInfo = wfm.getConnectionInfo();
        // A Wi-Fi IP of 0 means no connection: discovery is skipped and handler message 3 is
        // posted after 500 ms instead.
        if (wfInfo.getIpAddress() != 0) {
            // getSSID returns the name wrapped in double quotes, which are stripped for the
            // header.
            String ssid = wfm.getConnectionInfo().getSSID().replace("\"", "");
            ((TextView) findViewById(R.id.nearbyHeaderTxt)).setText(getResources().getString(R.string.searchDevNearby, ssid));
            // A service left running by an earlier screen is stopped first so discovery restarts
            // with a new worker thread.
            if (A2AnearbyDiscoverService.isRunning()) {
                stopService(new Intent(this, A2AnearbyDiscoverService.class));
            }
            startService(new Intent(this, A2AnearbyDiscoverService.class));
            // Flag 1 is Context.BIND_AUTO_CREATE; bound records whether binding succeeded, which
            // requestConnection and unbindDiscoverService check.
            this.bound = bindService(new Intent(this, A2AnearbyDiscoverService.class), this.serviceConnection, 1);
            // TimeoutTask of kind 0 fires after 30 s unless onDestroy cancels it first.
            discoveryTimeout = new Timer();
            discoveryTimeout.schedule(new TimeoutTask(this, 0), 30000L);
        } else {
            this.handler.sendEmptyMessageDelayed(3, 500L);
        }
        SharedPreferences acfg = getSharedPreferences(AppConfig.getAppName(), AppConfig.getMode());
        this.userName = acfg.getString("directpush_username", null);
        this.userEmail = acfg.getString("directpush_useremail", null);
        // A random name is generated once and saved, so later launches reuse it.
        if (this.userName == null) {
            this.userName = SdcUtils.generateRandomName(8, 2);
            SharedPreferences.Editor e = acfg.edit();
            e.putString("directpush_username", this.userName);
            e.commit();
        }
        // newfeature is set to 100 only when absent, and any existing value is left alone.
        if (acfg.getInt("newfeature", -1) == -1) {
            SharedPreferences.Editor e2 = acfg.edit();
            e2.putInt("newfeature", 100);
            e2.commit();
        }
        // Avatars fall back to conn_user_avatar_1 for empty or failed URIs and are cached in
        // memory and on disk.
        this.avatarOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.avatar_image_loading).showImageForEmptyUri(R.drawable.conn_user_avatar_1).showImageOnFail(R.drawable.conn_user_avatar_1).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timers are static, so they are cancelled here or they keep running after this
        // activity ends.
        if (discoveryTimeout != null) {
            discoveryTimeout.cancel();
            discoveryTimeout.purge();
            discoveryTimeout = null;
        }
        if (connectTimeout != null) {
            connectTimeout.cancel();
            connectTimeout.purge();
            connectTimeout = null;
        }
        try {
            // Exceptions from unbinding are ignored so the dialog and service cleanup below still
            // run.
            unbindDiscoverService();
        } catch (Exception e) {
        }
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
        if (this.errorDialog != null) {
            if (this.errorDialog.isShowing()) {
                this.errorDialog.dismiss();
            }
            this.errorDialog = null;
        }
        // The service is stopped only while its discovery thread is still referenced.
        if (A2AnearbyDiscoverService.isRunning()) {
            stopService(new Intent(this, A2AnearbyDiscoverService.class));
        }
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int index, long id) {
        // Positions beyond the device list are ignored.
        if (index < this.devices.size()) {
            showConnectDialog(index);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must stay paired with the registration in onResume; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(this.connectivityReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter wifiChanges = new IntentFilter();
        // Connectivity changes are watched only while the activity is in the foreground.
        wifiChanges.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(this.connectivityReceiver, wifiChanges);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The Up arrow simply closes the screen, with no result set.
        finish();
        return true;
    }
}
