/*
 * Edits a sync task on one screen. The form collects a task name, an FTP server, port and login,
 * the local folders, a sync option and network and delete flags, and saves them as a SyncTask in
 * SyncDatabase. It inserts a new row, or updates the row whose id came with the starting intent.
 * The intent's mode picks the layout: mode 0 shows the FTP fields and a test button, while modes 1
 * and 10 hide them, show a quota line and fill in a fixed service URL when saving. Background work
 * (the FTP test in ConnectTask and quota lookups in QuotaTask) reports back to messageHandler by
 * integer codes, and all of it shares one progressDialog field that each finishing path dismisses
 * and clears.
 */
package com.norletor.softsync;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valsadex.softdatacable.R;
import com.valsadex.util.SdcUtils;
import com.norletor.apdatacable.NetworkUtils;
import com.norletor.filemanager.filedialog.DialogHelper;
import com.norletor.filemanager.filedialog.util.FileUtils;
import com.norletor.softdatacable.AppConfig;
import com.norletor.softdatacable.HelpWebView;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;
import com.microsoft.live.LiveOperationListener;
import com.microsoft.live.LiveStatus;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * The activity is its own click and checked-change listener, so onClick and onCheckedChanged tell
 * views apart by comparing the sender with findViewById results.
 */
@SuppressLint("NewApi")
public class AutoSyncNew extends ActionBarActivity implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Service kind from the syncMode extra: 0 is FTP, and 1 and 10 are cloud services. Any other
     * value leaves every optional layout at its XML default and is saved as mode 0.
     */
    private int serviceMode = 0;
    /**
     * Set to 1 from the syncModify extra when an existing task is being edited. Together with
     * editTaskId != -1 it makes saveTask update instead of insert.
     */
    private int modifyFlag = 0;
    /**
     * Row id of the task being edited. It stays -1 for a new task or when the intent carried no
     * id.
     */
    private int editTaskId = -1;

    private Spinner optionSpinner;
    private ScrollView scrollView;

    private EditText remoteAddrEdit;
    private EditText remotePortEdit;
    private EditText loginNameEdit;
    private EditText loginPwdEdit;
    private TextView localFolderText;

    private String taskName;
    /**
     * Server settings filled by validateInput and read later by ConnectTask on its worker thread
     * and by saveTask. In non-FTP modes validateInput never runs, so the user and password stay
     * null and the port stays 21.
     */
    String remoteHost;
    /**
     * 21 is the standard FTP control port, used whenever the port field is left blank.
     */
    int remotePort = 21;
    String loginUser;
    String loginPassword;

    /**
     * Opened in onCreate before any task is read, and closed and nulled in onDestroy.
     */
    private SyncDatabase taskStore = null;
    /**
     * Only created in mode 1, to hold the tokens read from shared preferences.
     */
    private TokenStore baiduAuth;

    /**
     * When true, a successful test only updates the test button and shows no toast.
     */
    boolean silentTest = false;
    /**
     * Set when a connection test starts and cleared by messageHandler on any reply, so tapping
     * test again while one runs only shows a toast.
     */
    boolean connecting = false;

    /**
     * Created lazily by ConnectTask's constructor and left connected after a successful test.
     * onDestroy closes it on a separate thread.
     */
    FTPClient ftpClient;
    /**
     * One loading dialog shared by the FTP test and the quota lookups. An existing, showing dialog
     * stops a new one from being created, and every path that dismisses it sets the field back to
     * null.
     */
    DialogHelper progressDialog = null;
    /**
     * Folders chosen for syncing. It stays null until the picker returns or a stored task is
     * loaded, and it is persisted as one string joined by the @!@ separator.
     */
    private ArrayList<String> localDirs = null;

    @Override
    protected void onDestroy() {
        // The FTP disconnect does network I/O, which the main thread must not do, so it runs on
        // its own thread. The database is closed after the superclass call and then nulled, so
        // nothing may touch taskStore once the activity is destroyed.
        if (ftpClient != null && ftpClient.isConnected()) {
            Thread mDisconnThread = new Thread(
                    new AutoSyncNew.DisconnectTask());
            mDisconnThread.start();
        }
        super.onDestroy();

        taskStore.close();
        taskStore = null;
    }

    /**
     * Reads the server fields into remoteHost, remotePort, loginUser and loginPassword, and
     * returns false at the first bad value after showing a toast. Host errors also scroll to,
     * focus and flash the address field, while port errors only show a toast.
     */
    @SuppressLint("DefaultLocale")
    private boolean validateInput() {
        // check and read remote addr
        remoteHost = remoteAddrEdit.getText().toString().trim().toLowerCase();
        String rPort = remotePortEdit.getText().toString().trim();
        if (remoteHost.length() <= 0) {
            Toast.makeText(AutoSyncNew.this, R.string.inputRemoteAddr,
                    Toast.LENGTH_SHORT).show();
            scrollView.scrollTo(0, remoteAddrEdit.getTop());
            remoteAddrEdit.requestFocus();
            flashView(remoteAddrEdit);
            return false;
        }
        // Hyphens become dots only for this check, so a host name containing hyphens passes while
        // remoteHost keeps its hyphens. The host was already trimmed and lowercased above.
        if (!SdcUtils.isAlphanumericOrDot(remoteHost.replace('-', '.'))) {
            Toast.makeText(AutoSyncNew.this, R.string.syncInvalidHost,
                    Toast.LENGTH_SHORT).show();
            scrollView.scrollTo(0, remoteAddrEdit.getTop());
            remoteAddrEdit.requestFocus();
            flashView(remoteAddrEdit);
            return false;
        }
        // validate remote port
        if (rPort != null && rPort.length() > 0) {
            try {
                int port = Integer.parseInt(rPort);
                if (port <= 0 || port > 65535) {
                    Toast.makeText(AutoSyncNew.this,
                            R.string.syncInvalidPort, Toast.LENGTH_SHORT)
                            .show();
                    return false;
                }
                // remotePort only changes once the value is known to be in range 1..65535.
                remotePort = port;
            } catch (Exception e) {
                Toast.makeText(AutoSyncNew.this, R.string.syncInvalidPort,
                        Toast.LENGTH_SHORT).show();
                return false;
            }
        } else {
            remotePort = 21;
        }
        // username and password
        loginUser = loginNameEdit.getText().toString().trim();
        loginPassword = loginPwdEdit.getText().toString().trim();

        return true;
    }

    /**
     * Copies a stored task into the form. It runs from onCreate before the checkbox listeners are
     * attached, so checking the mobile or delete box here does not raise the confirmation dialog.
     */
    private void fillTaskForm(int taskID) {
        SyncTask task = taskStore.getTask(taskID);
        ((EditText) findViewById(R.id.taskNameEditTxt)).setText(task.getTaskName());
        remoteAddrEdit.setText(task.getRemoteHost());
        // Port 21 is left blank, and validateInput maps a blank field back to 21, so the value
        // survives a load-and-save round trip.
        if (task.getRemotePort() != 21)
            remotePortEdit.setText(task.getRemotePort() + "");
        loginNameEdit.setText(task.getUserName());
        loginPwdEdit.setText(task.getPassword());
        localDirs = new ArrayList<String>();
        // saveTask writes each folder followed by the separator, so /a@!@/b@!@ splits into /a and
        // /b. The length check drops any empty piece.
        String[] dirs = task.getLocalDirs().split("@!@");
        for (String s : dirs) {
            if (s != null && s.length() > 0)
                localDirs.add(s);
        }
        // The label lists each folder on its own line after the heading. It is only made visible
        // when at least one folder was found.
        String strLocalChoosed = getResources().getString(
                R.string.syncLocalFolderChosed);
        for (int i = 0; i < localDirs.size(); i++)
            strLocalChoosed = strLocalChoosed + "\n" + localDirs.get(i);
        if (localDirs.size() > 0) {
            localFolderText.setVisibility(View.VISIBLE);
            localFolderText.setText(strLocalChoosed);
        }
        // The stored option is the spinner position that saveTask recorded, so the same index
        // restores the choice.
        optionSpinner.setSelection(task.getSyncOption());
        CheckBox wifiCb = (CheckBox) findViewById(R.id.syncWifiCheckBox);
        CheckBox mobileCb = (CheckBox) findViewById(R.id.syncMobileCheckBox);
        CheckBox secureCb = (CheckBox) findViewById(R.id.syncSecureCheckBox);
        CheckBox deleteCb = (CheckBox) findViewById(R.id.syncDeleteCheckBox);
        // Flags are stored as 1 or 0, and any value other than 1 leaves the box unchecked.
        if (task.getWifi() == 1)
            wifiCb.setChecked(true);
        else
            wifiCb.setChecked(false);
        if (task.getMobile() == 1)
            mobileCb.setChecked(true);
        else
            mobileCb.setChecked(false);
        if (task.getSecure() == 1)
            secureCb.setChecked(true);
        else
            secureCb.setChecked(false);
        if (task.getDelete() == 1)
            deleteCb.setChecked(true);
        else
            deleteCb.setChecked(false);
    }

    /**
     * Starts a mode-10 QuotaTask. Its result arrives later as a what=10 message on msgHandler, not
     * as a return value.
     */
    private void loadQuota(Handler msgHandler) {
        QuotaTask reqTask = new QuotaTask(null, msgHandler, 10);
        reqTask.execute(new String[] {});
    }

    /**
     * Plays the help_action animation on a field to draw the eye to it after a validation failure.
     */
    private void flashView(View v) {
        Animation anim = AnimationUtils.loadAnimation(this,
                R.anim.help_action);
        v.startAnimation(anim);
    }

    /**
     * Validates the form, checks connectivity, shows the loading dialog and runs ConnectTask on a
     * new thread. The outcome comes back through messageHandler, which clears connecting and the
     * dialog.
     */
    private void testConnection(boolean silent) {
        if (connecting)
            Toast.makeText(AutoSyncNew.this, R.string.connectionInProgress,
                    Toast.LENGTH_SHORT).show();
        else {
            if (!validateInput())
                return;

            // check network connection
            if (!SdcUtils.isNetworkConnected(this)) {
                if (!NetworkUtils.isWifiApOn((WifiManager) getSystemService(WIFI_SERVICE))) {
                    Toast.makeText(AutoSyncNew.this,
                            R.string.connectionFailure, Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
            }
            Toast.makeText(
                    AutoSyncNew.this,
                    getResources().getString(R.string.syncValidateConnection)
                            + " " + remoteHost + " ...", Toast.LENGTH_SHORT)
                    .show();
            connecting = true;
            // Only one loading dialog is kept. If an earlier one is still showing, the method
            // returns here without starting a thread.
            if (progressDialog == null) {
                progressDialog = DialogHelper.showLoading(this,
                        this.getString(R.string.loadingTxt), "", true);
            } else {
                if (progressDialog.isShowing()) {
                    return;
                }
            }

            // create a new thread for connection
            Thread mTestThread = new Thread(new ConnectTask());
            mTestThread.start();
        }
    }

    /**
     * Checks run in form order (task name, FTP settings, local folders, network type) and stop at
     * the first failure, scrolling to, focusing and flashing the view at fault. saveTask runs only
     * when every check passes.
     */
    private void validateAndSave() {
        // check task name
        EditText taskNameEdit = (EditText) findViewById(R.id.taskNameEditTxt);
        taskName = taskNameEdit.getText().toString().trim();
        if (taskName == null || (taskName != null && taskName.length() <= 0)) {
            scrollView.scrollTo(0, taskNameEdit.getTop());
            Toast.makeText(AutoSyncNew.this, R.string.syncTaskNameEmpty,
                    Toast.LENGTH_SHORT).show();
            taskNameEdit.requestFocus();
            flashView(taskNameEdit);
            return;
        }
        // check server settings
        if (serviceMode == 0) {// FTP
            if (!validateInput())
                return;
        }

        // check local folder
        if (localDirs == null || (localDirs != null && localDirs.size() <= 0)) {
            Button tapLocal = (Button) findViewById(R.id.autoSyncNewTapLocalBtn);
            scrollView.scrollTo(0, tapLocal.getBottom());
            Toast.makeText(AutoSyncNew.this, R.string.syncTaskLocalFolderEmpty,
                    Toast.LENGTH_SHORT).show();
            tapLocal.requestFocus();
            flashView(tapLocal);
            return;
        }

        // check network type
        CheckBox wifiCb = (CheckBox) findViewById(R.id.syncWifiCheckBox);
        CheckBox mobileCb = (CheckBox) findViewById(R.id.syncMobileCheckBox);
        // A task with neither Wi-Fi nor mobile checked is rejected.
        if (!wifiCb.isChecked() && !mobileCb.isChecked()) {
            scrollView.scrollTo(0, wifiCb.getTop());
            Toast.makeText(AutoSyncNew.this, R.string.syncChooseNetwork,
                    Toast.LENGTH_SHORT).show();
            wifiCb.requestFocus();
            flashView(wifiCb);
            return;
        }

        saveTask();
    }

    /**
     * Asks the user to confirm an option that was just checked. Yes keeps it, and Cancel unchecks
     * the box that matches msgId. Unchecking calls onCheckedChanged again with isChecked false,
     * which shows nothing, so the dialog does not reopen.
     */
    private void confirmOption(final int msgId) {
        try {
            AlertDialog.Builder alert = SdcUtils.createDialogBuilder(this);
            alert.setMessage(this.getResources().getString(msgId));
            alert.setPositiveButton(R.string.yesTxt,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int whichButton) {
                            dialog.dismiss();
                        }
                    });
            alert.setNegativeButton(R.string.cancelTxt,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int whichButton) {
                            if (msgId == R.string.syncCbConfirmMobile) {
                                CheckBox mobileCb = (CheckBox) findViewById(R.id.syncMobileCheckBox);
                                mobileCb.setChecked(false);
                            } else if (msgId == R.string.syncCbConfirmDelete) {
                                CheckBox deleteCb = (CheckBox) findViewById(R.id.syncDeleteCheckBox);
                                deleteCb.setChecked(false);
                            }
                            dialog.dismiss();
                        }
                    });
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a SyncTask from the validated fields and the current widget states, then updates or
     * inserts it and closes the screen on success.
     */
    protected void saveTask() {
        // Each folder is followed by @!@, so /a and /b become /a@!@/b@!@. fillTaskForm splits on
        // the same separator.
        String localPath = "";
        for (int i = 0; i < localDirs.size(); i++) {
            localPath = localPath + localDirs.get(i) + "@!@";
        }

        // save task to task store
        CheckBox wifiCb = (CheckBox) findViewById(R.id.syncWifiCheckBox);
        CheckBox mobileCb = (CheckBox) findViewById(R.id.syncMobileCheckBox);
        CheckBox deleteCb = (CheckBox) findViewById(R.id.syncDeleteCheckBox);
        CheckBox secureCb = (CheckBox) findViewById(R.id.syncSecureCheckBox);
        // Cloud modes replace remoteHost with a fixed service URL. FTP keeps the host from
        // validateInput, and any unknown mode is saved as 0 with whatever host is set.
        int tServiceMode = 0;
        if (serviceMode == 0)
            tServiceMode = 0;
        else if (serviceMode == 1) {
            tServiceMode = 1;
            remoteHost = "http://pan.baidu.com/";
        } else if (serviceMode == 10) {
            tServiceMode = 10;
            remoteHost = "https://skydrive.live.com/";
        }
        // Checkboxes become 1 or 0 and the sync option is the spinner position, matching what
        // fillTaskForm reads back.
        SyncTask task = new SyncTask(taskName, tServiceMode, remoteHost,
                remotePort, loginUser, loginPassword, localPath,
                optionSpinner.getSelectedItemPosition(),
                wifiCb.isChecked() ? 1 : 0, mobileCb.isChecked() ? 1 : 0,
                1, deleteCb.isChecked() ? 1 : 0, secureCb.isChecked() ? 1
                        : 0, "", 0, 0);
        // The update path shows success and finishes without checking a result. The insert path
        // treats a return of 0 as success and stays open on any other value, so the user can
        // retry.
        if (modifyFlag == 1 && editTaskId != -1) {
            taskStore.updateTask(task, editTaskId);
            Toast.makeText(AutoSyncNew.this,
                    R.string.syncEditTaskSuccess, Toast.LENGTH_SHORT)
                    .show();
            finish();
        } else {
            int retValue = taskStore.insertTask(task);
            if (retValue == 0) {
                Toast.makeText(AutoSyncNew.this,
                        R.string.syncSaveTaskSuccess, Toast.LENGTH_SHORT)
                        .show();
                finish();
            } else {
                Toast.makeText(AutoSyncNew.this,
                        R.string.syncSaveTaskFailure, Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    /**
     * Closes the shared FTP connection off the main thread, sending QUIT first through
     * disconnect(true). ftpClient is cleared only when that succeeds, and any failure is just
     * logged.
     */
    private class DisconnectTask implements Runnable {

        public DisconnectTask() {
        }

        public void run() {
            if (ftpClient != null && ftpClient.isConnected()) {
                try {
                    ftpClient.disconnect(true);
                    ftpClient = null;
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (FTPIllegalReplyException e) {
                    e.printStackTrace();
                } catch (FTPException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Fetches the storage quota of a cloud account. Mode 10 uses the Live SDK; for any other mode
     * fetchQuota does nothing and returns null. onPreExecute shows the shared dialog on the main
     * thread before doInBackground runs.
     */
    private class QuotaTask extends AsyncTask<String, Long, TransferProgress> {
        private String path;
        private Handler replyHandler;
        private int mode;

        public QuotaTask(String path, Handler replyHandler, int mode) {
            this.path = path;
            this.replyHandler = replyHandler;
            this.mode = mode;
        }

        @Override
        protected TransferProgress doInBackground(String... arg0) {
            return fetchQuota(arg0);
        }

        @Override
        protected void onPostExecute(TransferProgress result) {
            // Runs on the main thread with whatever doInBackground returned.
            deliverResult(result);
        }

        @Override
        protected void onPreExecute() {
            if (progressDialog == null) {
                progressDialog = DialogHelper.showLoading(AutoSyncNew.this,
                        AutoSyncNew.this.getString(R.string.loadingTxt), "", true);
            } else {
                if (progressDialog.isShowing()) {
                    return;
                }
            }
        }

        /**
         * Returns null in every mode. For mode 10 the Live sign-in and quota request finish
         * asynchronously and post their own what=10 message, so doInBackground completes before
         * the result exists.
         */
        protected TransferProgress fetchQuota(String... args) {
            switch (mode) {
            case 10: {
                final TransferProgress retValue = new TransferProgress();
                // initialize with the requested scopes tries to restore an existing session, and
                // reports the outcome to the listener instead of returning it.
                LiveAuthClient mAuthClient = new LiveAuthClient(
                        AutoSyncNew.this, "YOUR_LIVE_CLIENT_ID");
                mAuthClient.initialize(Arrays.asList(LiveScopes.SCOPES),
                        new LiveAuthListener() {

                            @Override
                            public void onAuthComplete(
                                    LiveStatus status,
                                    LiveConnectSession session,
                                    Object userState) {
                                // Only a CONNECTED status, which comes with a usable session, goes
                                // on to request the quota. Any other status just closes the
                                // dialog.
                                if (status == LiveStatus.CONNECTED) {
                                    LiveConnectClient mConClient = new LiveConnectClient(
                                            session);
                                    // Relative path that the Live client resolves to the signed-in
                                    // user's quota resource.
                                    String path = "me/skydrive/quota";
                                    mConClient
                                            .getAsync(
                                                    path,
                                                    new LiveOperationListener() {

                                                        // On a request error no message is sent, so the
                                                        // quota line keeps its layout text and only the
                                                        // dialog is closed.
                                                        public void onError(
                                                                LiveOperationException exception,
                                                                LiveOperation operation) {
                                                            if (progressDialog != null
                                                                    && progressDialog
                                                                            .isShowing()) {
                                                                try {
                                                                    progressDialog
                                                                            .dismiss();
                                                                    progressDialog = null;
                                                                } catch (Exception e) {
                                                                }
                                                            }
                                                        }

                                                        public void onComplete(
                                                                LiveOperation operation) {
                                                            JSONObject result = operation
                                                                    .getResult();
                                                            // An error object in the reply puts its message into
                                                            // the label. Otherwise the quota field (total bytes)
                                                            // and the available field (free bytes) fill the
                                                            // progress object, which messageHandler formats with
                                                            // FileUtils.
                                                            if (result
                                                                    .has("error")) {
                                                                JSONObject error = result
                                                                        .optJSONObject("error");
                                                                String message = error
                                                                        .optString("message");
                                                                retValue.setLabel(message);
                                                            } else {
                                                                long total = result
                                                                        .optLong("quota");
                                                                long avail = result
                                                                        .optLong("available");
                                                                retValue.setTotalBytes(total);
                                                                retValue.setBytesDone(avail);
                                                            }
                                                            // Posted with code 10 so messageHandler fills the
                                                            // quota text from the same TransferProgress in
                                                            // msg.obj.
                                                            Message msg = Message
                                                                    .obtain();
                                                            msg.what = 10;
                                                            msg.obj = retValue;
                                                            replyHandler
                                                                    .sendMessage(msg);
                                                            if (progressDialog != null
                                                                    && progressDialog
                                                                            .isShowing()) {
                                                                try {
                                                                    progressDialog
                                                                            .dismiss();
                                                                    progressDialog = null;
                                                                } catch (Exception e) {
                                                                }
                                                            }
                                                        }
                                                    });
                                } else {
                                    if (progressDialog != null
                                            && progressDialog.isShowing()) {
                                        try {
                                            progressDialog.dismiss();
                                            progressDialog = null;
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onAuthError(
                                    LiveAuthException exception,
                                    Object userState) {
                                // An authentication failure sends no message; the dialog is closed
                                // so the screen stays usable.
                                if (progressDialog != null
                                        && progressDialog.isShowing()) {
                                    try {
                                        progressDialog.dismiss();
                                        progressDialog = null;
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        });
                break;
            }
            default:
                break;
            }
            return null;
        }

        /**
         * Forwards a non-null result as a what=10 message. The dialog is closed here only for mode
         * 1; in mode 10 null arrives before the Live callbacks finish, and they close it
         * themselves.
         */
        protected void deliverResult(TransferProgress result) {
            if (result != null) {
                Message msg = Message.obtain();
                msg.what = 10;
                msg.obj = result;
                replyHandler.sendMessage(msg);
            }
            if (mode == 1) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                        progressDialog = null;
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Runs one FTP connect-and-login test on a worker thread and reports a code to messageHandler.
     * The codes are 0 for connected and logged in, 1 for an internal error, 2 for an FTP error
     * reply (shown as an invalid user), 3 for an I/O failure (shown as an unknown host) and 4 for
     * an unreadable server reply.
     */
    private class ConnectTask implements Runnable {

        /**
         * The constructor runs on the calling thread in testConnection, so the client exists
         * before the thread starts and is reused across tests.
         */
        public ConnectTask() {
            if (ftpClient == null)
                ftpClient = new FTPClient();
        }

        public void run() {
            if (ftpClient == null) {
                messageHandler.sendEmptyMessage(1);
                return;
            }
            if (remoteHost == null
                    || (remoteHost != null && remoteHost.length() <= 0)) {
                messageHandler.sendEmptyMessage(1);
                return;
            }
            // A connection left over from an earlier test is closed first. Failures here are only
            // logged, so the new attempt still runs.
            if (ftpClient.isConnected()) {
                try {
                    ftpClient.disconnect(true);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (FTPIllegalReplyException e) {
                    e.printStackTrace();
                } catch (FTPException e) {
                    e.printStackTrace();
                }
            }
            try {
                // The charset is set before connecting so that the server's replies and file names
                // are handled as UTF-8.
                ftpClient.setCharset("UTF-8");
                ftpClient.connect(remoteHost, remotePort);
                // A blank user name falls back to an anonymous login.
                if (loginUser != null && loginUser.length() > 0) {
                    ftpClient.login(loginUser, loginPassword);
                } else {
                    ftpClient.login("anonymous", "anonymous@mail.example");
                }
            } catch (IllegalStateException e) {
                messageHandler.sendEmptyMessage(1);
                e.printStackTrace();
                return;
            } catch (IOException e) {
                messageHandler.sendEmptyMessage(3);
                e.printStackTrace();
                return;
            } catch (FTPIllegalReplyException e) {
                messageHandler.sendEmptyMessage(4);
                e.printStackTrace();
                return;
            } catch (FTPException e) {
                messageHandler.sendEmptyMessage(2);
                e.printStackTrace();
                return;
            }

            // A connection that dropped after login without an exception is still reported as code
            // 1.
            if (ftpClient.isConnected()) {
                messageHandler.sendEmptyMessage(0);
            } else {
                messageHandler.sendEmptyMessage(1);
            }
        }
    }

    /**
     * Built on the main thread when the field is initialised, so handleMessage runs there and may
     * touch views. Every message first closes the loading dialog and clears connecting, then shows
     * the result for its code.
     */
    @SuppressLint("HandlerLeak")
    Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                    progressDialog = null;
                } catch (Exception e) {
                }
            }
            connecting = false;
            switch (msg.what) {
            case 0:
                if (!silentTest)
                    Toast.makeText(AutoSyncNew.this,
                            R.string.syncValidateSuccess, Toast.LENGTH_SHORT)
                            .show();
                // On success the test button itself shows the result in green, which also stays
                // visible in silent mode.
                Button testBtn = (Button) AutoSyncNew.this
                        .findViewById(R.id.autoSyncNewTestButton);
                testBtn.setText(R.string.syncValidateSuccess);
                testBtn.setTextColor(AutoSyncNew.this.getResources().getColor(
                        R.color.green));
                break;
            case 1:
                Toast.makeText(AutoSyncNew.this, R.string.internalError,
                        Toast.LENGTH_SHORT).show();
                break;
            case 2:
                Toast.makeText(AutoSyncNew.this, R.string.syncInvalidUser,
                        Toast.LENGTH_SHORT).show();
                break;
            case 3:
                Toast.makeText(
                        AutoSyncNew.this,
                        AutoSyncNew.this.getResources().getString(
                                R.string.syncHostUnknown)
                                + " " + remoteHost, Toast.LENGTH_SHORT)
                        .show();
                break;
            case 4:
                Toast.makeText(AutoSyncNew.this, R.string.syncRemoteError,
                        Toast.LENGTH_SHORT).show();
                break;
            // Quota result from QuotaTask. State 0 shows total and available bytes formatted by
            // FileUtils; any other state shows the label, such as an error message from the
            // service.
            case 10:
                TransferProgress comingResult = (TransferProgress) msg.obj;
                TextView quotaTxt = (TextView) findViewById(R.id.autoSyncQuotaTxt);
                if (comingResult.getState() == 0)
                    quotaTxt.setText(getResources().getString(R.string.quotaTxt)
                            + ": "
                            + FileUtils.formatSize(comingResult.getTotalBytes())
                            + ",    "
                            + getResources().getString(R.string.availTxt)
                            + ": "
                            + FileUtils.formatSize(comingResult.getBytesDone()));
                else
                    quotaTxt.setText(comingResult.getLabel());
            default:
                break;
            }
            // Drops any queued messages with the same code, so duplicate replies do not produce
            // repeated toasts.
            removeMessages(msg.what);
        }
    };

    /**
     * Starts a mode-1 QuotaTask with the access token. In that mode fetchQuota returns null, so no
     * message is sent and deliverResult only closes the dialog.
     */
    public void loadBaiduAccount(String accTok, Handler msgHandler) {
        QuotaTask reqTask = new QuotaTask(accTok, msgHandler, 1);
        reqTask.execute(new String[] {});
    }

    /**
     * Request code 1 is the folder picker started from onClick. Its syncChosedDir list replaces
     * localDirs entirely, and a cancelled picker leaves the previous selection unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case 1:
                localDirs = data.getStringArrayListExtra("syncChosedDir");
                // A missing list sets localDirs to null, so validateAndSave blocks saving until
                // folders are chosen again.
                if (localDirs == null)
                    Toast.makeText(this, R.string.syncNoDirChosed,
                            Toast.LENGTH_SHORT).show();
                else {
                    String strLocalChoosed = getResources().getString(
                            R.string.syncLocalFolderChosed);
                    for (int i = 0; i < localDirs.size(); i++)
                        strLocalChoosed = strLocalChoosed + "\n"
                                + localDirs.get(i);
                    if (localDirs.size() > 0) {
                        localFolderText.setVisibility(View.VISIBLE);
                        localFolderText.setText(strLocalChoosed);
                    }
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Only checking the mobile or delete box asks for confirmation. Unchecking those boxes, or
     * changing the Wi-Fi and secure boxes, passes silently.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == (CheckBox) findViewById(R.id.syncMobileCheckBox)) {
            if (isChecked)
                confirmOption(R.string.syncCbConfirmMobile);
        } else if (buttonView == (CheckBox) findViewById(R.id.syncDeleteCheckBox)) {
            if (isChecked)
                confirmOption(R.string.syncCbConfirmDelete);
        }
    }

    @Override
    public void onClick(View v) {
        Button logintest = (Button) findViewById(R.id.autoSyncNewTestButton);
        Button localBrowse = (Button) findViewById(R.id.autoSyncNewTapLocalBtn);
        if (v == logintest) {
            testConnection(false);
        } else if (v == localBrowse) {
            // Request code 1 ties the picker's reply to onActivityResult.
            Intent nextIntent = new Intent();
            nextIntent.setClass(this, AutoSyncFile.class);
            startActivityForResult(nextIntent, 1);
        } else if (v == (TextView) findViewById(R.id.autoSyncLoginHelpTxt)) {
            Intent intent = new Intent();
            intent.setClass(this, HelpWebView.class);
            intent.putExtra("extra_title",
                    getResources().getString(R.string.autoSyncFCSTitle));
            startActivity(intent);
        }
    }

    /**
     * The order of steps matters. The intent's mode decides which layouts show and which quota
     * lookup starts, the database is opened before fillTaskForm reads from it, and checkbox
     * listeners are attached last so that loading a task does not trigger confirmation dialogs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.autosyncnew);
        // setStatusBarColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.appPrimaryColorDark));
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.syncnew_main_toolbar);
        this.setSupportActionBar(toolbar);

        // fetch mode
        modifyFlag = this.getIntent().getIntExtra("syncModify", 0);
        serviceMode = this.getIntent().getIntExtra("syncMode", 0);
        if (modifyFlag == 1) {
            this.getSupportActionBar().setTitle(
                    this.getResources().getString(R.string.autoSyncEditUpperTxt));
        } else {
            this.getSupportActionBar().setTitle(
                    this.getResources().getString(R.string.newSyncTaskTitle));
        }
        this.getSupportActionBar().setDisplayShowHomeEnabled(false);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The shared preferences are read only in mode 1, for the stored tokens.
        SharedPreferences preferences = AutoSyncNew.this
                .getSharedPreferences(AppConfig.getAppName(),
                        AppConfig.getMode());
        if (serviceMode == 0) {
            findViewById(R.id.autoSyncServerLayoutOne).setVisibility(
                    View.VISIBLE);
            findViewById(R.id.autoSyncServerLayoutTwo).setVisibility(
                    View.VISIBLE);
            findViewById(R.id.autoSyncLoginLayoutOne).setVisibility(
                    View.VISIBLE);
            findViewById(R.id.autoSyncLoginLayoutTwo).setVisibility(
                    View.VISIBLE);
            findViewById(R.id.autoSyncNewTestButton).setVisibility(
                    View.VISIBLE);
            findViewById(R.id.autoSyncQuotaTxt).setVisibility(View.GONE);
            findViewById(R.id.autoSyncQuotaLine).setVisibility(View.GONE);
        } else if (serviceMode == 1) {
            findViewById(R.id.autoSyncServerLayoutOne).setVisibility(
                    View.GONE);
            findViewById(R.id.autoSyncServerLayoutTwo).setVisibility(
                    View.GONE);
            findViewById(R.id.autoSyncLoginLayoutOne).setVisibility(
                    View.GONE);
            findViewById(R.id.autoSyncLoginLayoutTwo).setVisibility(
                    View.GONE);
            findViewById(R.id.autoSyncNewTestButton)
                    .setVisibility(View.GONE);
            findViewById(R.id.autoSyncQuotaTxt)
                    .setVisibility(View.VISIBLE);
            findViewById(R.id.autoSyncQuotaLine).setVisibility(
                    View.VISIBLE);
            // The value stored under baidu_auth becomes the access token, and the value under
            // baidu_name goes into the refresh-token slot.
            baiduAuth = new TokenStore();
            baiduAuth.setAccessToken(preferences.getString("baidu_auth", null));
            baiduAuth.setRefreshToken(preferences.getString("baidu_name", null));
            loadBaiduAccount(baiduAuth.getAccessToken(), messageHandler);
        } else if (serviceMode == 10) { // OneDrive
            findViewById(R.id.autoSyncServerLayoutOne).setVisibility(
                    View.GONE);
            findViewById(R.id.autoSyncServerLayoutTwo).setVisibility(
                    View.GONE);
            findViewById(R.id.autoSyncLoginLayoutOne).setVisibility(
                    View.GONE);
            findViewById(R.id.autoSyncLoginLayoutTwo).setVisibility(
                    View.GONE);
            findViewById(R.id.autoSyncNewTestButton)
                    .setVisibility(View.GONE);
            findViewById(R.id.autoSyncQuotaTxt)
                    .setVisibility(View.VISIBLE);
            findViewById(R.id.autoSyncQuotaLine).setVisibility(
                    View.VISIBLE);
            loadQuota(messageHandler);
        }
        remoteAddrEdit = (EditText) findViewById(R.id.remoteAddrEditTxt);
        remotePortEdit = (EditText) findViewById(R.id.remotePortEditTxt);
        loginNameEdit = (EditText) findViewById(R.id.loginNameEditTxt);
        loginPwdEdit = (EditText) findViewById(R.id.loginPwdEditTxt);
        localFolderText = (TextView) findViewById(R.id.autoSyncNewTapLocalTxt);
        scrollView = (ScrollView) findViewById(R.id.syncNewScrollMain);

        // buttons
        TextView logHelp = (TextView) this
                .findViewById(R.id.autoSyncLoginHelpTxt);
        Button logintest = (Button) findViewById(R.id.autoSyncNewTestButton);
        Button localBrowse = (Button) findViewById(R.id.autoSyncNewTapLocalBtn);
        logHelp.setOnClickListener(this);
        logintest.setOnClickListener(this);
        localBrowse.setOnClickListener(this);

        optionSpinner = (Spinner) findViewById(R.id.syncOptionSpinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.syncOption_array,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        optionSpinner.setAdapter(adapter);

        // Opened here, before the edit branch below reads the task, and closed in onDestroy.
        taskStore = new SyncDatabase(this);
        taskStore.open();

        // in case of editing content
        if (modifyFlag == 1) {
            // Without a task id the form stays empty and saveTask inserts a new row despite the
            // edit title.
            editTaskId = this.getIntent().getIntExtra("syncModifyTaskId", -1);
            if (editTaskId != -1)
                fillTaskForm(editTaskId);
        }

        // list check-boxes
        CheckBox wifiCb = (CheckBox) findViewById(R.id.syncWifiCheckBox);
        CheckBox mobileCb = (CheckBox) findViewById(R.id.syncMobileCheckBox);
        CheckBox secureCb = (CheckBox) findViewById(R.id.syncSecureCheckBox);
        CheckBox deleteCb = (CheckBox) findViewById(R.id.syncDeleteCheckBox);
        wifiCb.setOnCheckedChangeListener(this);
        mobileCb.setOnCheckedChangeListener(this);
        secureCb.setOnCheckedChangeListener(this);
        deleteCb.setOnCheckedChangeListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item id 1 is the save action handled in onOptionsItemSelected, and it is always shown in
        // the toolbar.
        MenuItem savebutton = menu.add(0, 1, 1, getResources().getString(R.string.saveTxt));
        MenuItemCompat.setShowAsAction(savebutton, MenuItem.SHOW_AS_ACTION_ALWAYS);
        return (true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Saving goes through validation first, and the screen only closes if saveTask succeeds.
        case 1:
            validateAndSave();
            break;
        default:
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        this.finish();
        return true;
    }
}
