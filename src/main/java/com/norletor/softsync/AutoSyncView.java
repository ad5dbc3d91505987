/*
 * Lists the sync tasks stored in SyncDatabase and lets the user create, edit, inspect, delete or
 * open each one. onCreate opens the database and builds the task and mode adapters. onResume
 * reloads the tasks each time the screen comes back, marks tasks left running by another process
 * as errors, and switches between the task list and a four-entry promo grid when the database
 * returns no list. New tasks start from either the grid or the mode dialog: the first entry goes
 * to AutoSyncNew, and the second goes through a LiveAuthClient login that opens AutoSyncNew with
 * syncMode 10. The tasks list is shared with TaskAdapter, so every reload clears and refills it in
 * place and then notifies the adapter.
 */
package com.norletor.softsync;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.andexert.library.RippleView;
import com.valsadex.softdatacable.R;
import com.valsadex.util.SdcUtils;
import com.norletor.filemanager.filedialog.LongClickItem;
import com.norletor.filemanager.filedialog.DialogHelper;
import com.norletor.softdatacable.AppConfig;
import com.norletor.softdatacable.HelpWebView;
import com.norletor.widgets.MessageDialog.MessageDialogBuilder;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveStatus;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Also acts as the item click listener of the task ListView, which onCreate registers after
 * setting the adapter.
 */
public class AutoSyncView extends ActionBarActivity implements AdapterView.OnItemClickListener {
    /**
     * Backing list handed to TaskAdapter in onCreate. It is changed in place with clear and addAll
     * and never reassigned, because the adapter holds this same reference; a new list object would
     * leave the adapter showing stale rows.
     */
    private List<SyncTask> tasks = new ArrayList<SyncTask>();
    /**
     * Created and opened in onCreate, then closed and set to null in onDestroy. It stays null if
     * construction or open throws, and onResume's catch then absorbs the failures that follow.
     */
    private SyncDatabase syncDb = null;
    private TaskAdapter taskAdapter;
    private ListAdapter modeAdapter;
    /**
     * Mode dialog entries. The adapter's getView looks up each row's icon here by position, so
     * this array and the adapter's items must stay in the same order.
     */
    private LongClickItem[] modeItems;
    
    /**
     * Gets its access token in onCreate from the baidu_auth shared preference, but only when that
     * preference exists.
     */
    private TokenStore baiduAuth = new TokenStore();
    
    /**
     * Below API 14 this hands off to confirmDeleteTaskCompat; otherwise it shows a yes/cancel
     * AlertDialog. On yes the task is deleted and the whole list is reloaded from the database
     * instead of removing one row locally, so the screen matches what is stored.
     */
    private void confirmDeleteTask(final int taskId, String taskName) {
        if (Build.VERSION.SDK_INT < 14) {
            confirmDeleteTaskCompat(taskId, taskName);
        } else {
            try {
                AlertDialog.Builder dlg = SdcUtils.createDialogBuilder(this);
                dlg.setMessage(getResources().getString(R.string.autoSyncDeleteTask) + "\n(" + taskName + ")\n");
                dlg.setPositiveButton(R.string.yesTxt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // A null task list after a successful delete means nothing is left to
                        // show: the list is emptied, the promo grid is shown, and the main view is
                        // hidden, the same as onResume's empty branch.
                        if (syncDb.deleteTask(taskId)) {
                            List<SyncTask> data = syncDb.getTasks();
                            if (data != null) {
                                tasks.clear();
                                tasks.addAll(data);
                                taskAdapter.notifyDataSetChanged();
                            } else {
                                tasks.clear();
                                taskAdapter.notifyDataSetChanged();
                                
                                GridView ad = (GridView)findViewById(R.id.autoSyncMainAdGrid);
                                LinearLayout main = (LinearLayout)findViewById(R.id.autoSyncMainView);
                                // setupAdGrid runs only when the grid changes to visible, so
                                // repeated empty reloads do not rebuild its adapter.
                                if (ad.getVisibility() != View.VISIBLE) {
                                    ad.setVisibility(View.VISIBLE);
                                    setupAdGrid(ad);
                                }
                                if (main.getVisibility() != View.GONE) {
                                    main.setVisibility(View.GONE);
                                }
                            }
                            Toast.makeText(AutoSyncView.this, R.string.autoSyncDeleteSuccess, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(AutoSyncView.this, R.string.autoSyncDeleteFailure, Toast.LENGTH_SHORT).show();
                        }
                    } 
                });
                dlg.setNegativeButton(R.string.cancelTxt, new DialogInterface.OnClickListener() { 
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dlg.show(); 
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Builds four fixed promo entries. Their order must match the position cases in
     * AdGridClickListener: 0 opens AutoSyncNew, 1 starts the login, 2 shows the baiduDisable
     * toast, and 3 opens the store listing.
     */
    private void setupAdGrid(GridView ad) {
        List<Map<String, Object>> ads = new ArrayList<Map<String, Object>>();
        Map<String, Object> adItem1 = new HashMap<String, Object>();
        adItem1.put("ItemImage", R.drawable.fcs_main_icon);
        adItem1.put("ItemText", getResources().getString(R.string.fcsAdTxt));
        Map<String, Object> adItem2 = new HashMap<String, Object>();
        adItem2.put("ItemImage", R.drawable.skydrive_main_logo);
        adItem2.put("ItemText", getResources().getString(R.string.skyDriveAdTxt));
        Map<String, Object> adItem3 = new HashMap<String, Object>();
        adItem3.put("ItemImage", R.drawable.baidu_main_logo);
        adItem3.put("ItemText", getResources().getString(R.string.baiduAdTxt));
        Map<String, Object> adItem4 = new HashMap<String, Object>();
        adItem4.put("ItemImage", R.drawable.more_main_icon);
        adItem4.put("ItemText", getResources().getString(R.string.moreAdTxt));
        ads.add(adItem1);
        ads.add(adItem2);
        ads.add(adItem3);
        ads.add(adItem4);
        
        // The two parallel arrays bind ItemImage to the image view and ItemText to the text view
        // of each grid cell.
        SimpleAdapter adAdapter = new SimpleAdapter(this, ads,
                    R.layout.autosyncgriditem,
                    new String[] {"ItemImage", "ItemText"}, 
                    new int[] {R.id.AutoSyncItemImage,R.id.AutoSyncItemText});
        ad.setAdapter(adAdapter);
        ad.setOnItemClickListener(new AdGridClickListener());
    }
    
    /**
     * Positions 0 to 2 repeat the first three cases of the mode dialog. Position 3 opens the store
     * listing instead of the help page, and any other position does nothing.
     */
    private class AdGridClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch (position) {
            case 0:
                Intent intent = new Intent();
                intent.setClass(AutoSyncView.this, AutoSyncNew.class);
                startActivity(intent);
                break;
            case 1:
                startSkydriveLogin();
                break;
            case 2:
                Toast.makeText(AutoSyncView.this, R.string.baiduDisable, Toast.LENGTH_SHORT).show();
                break;
            case 3:
                try {
                    Intent marketIntent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.valsadex.softdatacable"));
                    startActivity(marketIntent);
                } catch (Exception e2) {
                    // no app can open the market link
                }
                break;
            default:
                break;
            }
        }
    }
    
    /**
     * Links the RippleView at auto_newtask_layout to the sync mode chooser.
     */
    private void setupNewTaskButton() {
        RippleView btnNew = (RippleView)findViewById(R.id.auto_newtask_layout);
        btnNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSyncModeDialog();
            }
        });
    }

    /**
     * Same flow as the API 14+ branch of confirmDeleteTask, built with MessageDialogBuilder. Its
     * yes handler repeats that reload logic, so any change there must be made here too.
     */
    private void confirmDeleteTaskCompat(final int taskId, String taskName) {
        try {
            MessageDialogBuilder sdcDlg = new MessageDialogBuilder(this);
            sdcDlg.setMessage(getResources().getString(R.string.autoSyncDeleteTask) + "\n(" + taskName + ")\n");
            sdcDlg.setPositiveButton(R.string.yesTxt, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (syncDb.deleteTask(taskId)) {
                        List<SyncTask> data = syncDb.getTasks();
                        if (data != null) {
                            tasks.clear();
                            tasks.addAll(data);
                            taskAdapter.notifyDataSetChanged();
                        } else {
                            tasks.clear();
                            taskAdapter.notifyDataSetChanged();
                            
                            GridView ad = (GridView)findViewById(R.id.autoSyncMainAdGrid);
                            LinearLayout main = (LinearLayout)findViewById(R.id.autoSyncMainView);
                            if (ad.getVisibility() != View.VISIBLE) {
                                ad.setVisibility(View.VISIBLE);
                                setupAdGrid(ad);
                            }
                            if (main.getVisibility() != View.GONE) {
                                main.setVisibility(View.GONE);
                            }
                        }
                        Toast.makeText(AutoSyncView.this, R.string.autoSyncDeleteSuccess, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(AutoSyncView.this, R.string.autoSyncDeleteFailure, Toast.LENGTH_SHORT).show();
                    }
                } 
            });
            sdcDlg.setNegativeButton(R.string.cancelTxt, new DialogInterface.OnClickListener() { 
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            sdcDlg.create().show(); 
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Relies on modeAdapter having been built in onCreate. The chooser uses the same position
     * order as modeItems.
     */
    private void showSyncModeDialog() {
        AlertDialog.Builder b = SdcUtils.createDialogBuilder(AutoSyncView.this);
        b.setTitle(R.string.chooseSyncMode);
        b.setAdapter(modeAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Position 4 (the ic_cancel entry) matches no case and falls through to the
                // dismiss below, as does any other unmatched choice.
                switch (which) {
                case 0:
                    Intent intent = new Intent();
                    intent.setClass(AutoSyncView.this, AutoSyncNew.class);
                    startActivity(intent);
                    break;
                case 1:
                    startSkydriveLogin();
                    break;
                case 2:
                    Toast.makeText(AutoSyncView.this, R.string.baiduDisable, Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    intent = new Intent();
                    intent.setClass(AutoSyncView.this, HelpWebView.class);
                    intent.putExtra("extra_title", getResources().getString(R.string.help_autosync_folder));
                    startActivity(intent);
                    break;
                }
                dialog.dismiss();
            }
        });
        AlertDialog dlg = b.create();
        // Touching outside the chooser closes it with no action taken.
        dlg.setCanceledOnTouchOutside(true);
        dlg.show();
    }
    
    /**
     * Shared by startSkydriveLogin and the initialize callbacks. While it is non-null and showing,
     * a login is under way.
     */
    private DialogHelper progressDialog = null;
    /**
     * Shows a loading dialog and a toast, then initializes a LiveAuthClient with
     * LiveScopes.SCOPES. A second call while the dialog is still showing returns early, so
     * repeated taps during a login do not start another client.
     */
    protected void startSkydriveLogin() {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = DialogHelper.show(AutoSyncView.this, getString(R.string.loadingTxt), "", true, true);
            Toast.makeText(AutoSyncView.this, getResources().getString(R.string.loginSkydrive), Toast.LENGTH_SHORT).show();
        } else if (progressDialog.isShowing()) {
            // a login is already in progress
            return;
        }
        final LiveAuthClient authClient = new LiveAuthClient(AutoSyncView.this, "YOUR_LIVE_CLIENT_ID");
        authClient.initialize(Arrays.asList(LiveScopes.SCOPES), 
            new LiveAuthListener() {
                @Override
                public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
                    // Both callbacks close and clear the loading dialog first, which lets the next
                    // tap start a fresh login.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    // Only CONNECTED goes on to the sync setup. Any other status shows that status
                    // in a toast and then hands the same client to retryLogin for an interactive
                    // login.
                    if (status == LiveStatus.CONNECTED) {
                        startSkydriveSync(session);
                    } else {
                        Toast.makeText(AutoSyncView.this, getResources().getString(R.string.msLoginTxt) + "\n(status: " + status + ")", Toast.LENGTH_SHORT).show();
                        retryLogin(authClient);
                    }
                }
                @Override
                public void onAuthError(LiveAuthException exception, Object userState) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    Toast.makeText(AutoSyncView.this, getResources().getString(R.string.loginFailure) + "\n(" + exception.getMessage() + ")", Toast.LENGTH_SHORT).show();
                }
            });
    }

    /**
     * Calls login on the client with the same scopes. Unlike startSkydriveLogin, it does not touch
     * the progress dialog and does not call itself again, so a second failure ends with a toast.
     */
    protected void retryLogin(LiveAuthClient authClient) {
        authClient.login(this, Arrays.asList(LiveScopes.SCOPES), 
                new LiveAuthListener() {
                    @Override
                    public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
                        if (status == LiveStatus.CONNECTED) {
                            startSkydriveSync(session);
                        } else {
                            Toast.makeText(AutoSyncView.this, getResources().getString(R.string.msLoginTxt) + "\n(status: " + status + ")", Toast.LENGTH_SHORT).show();
                        }
                    }
                    @Override
                    public void onAuthError(LiveAuthException exception, Object userState) {
                        Toast.makeText(AutoSyncView.this, getResources().getString(R.string.loginFailure) + "\n(" + exception.getMessage() + ")", Toast.LENGTH_SHORT).show();
                    }
                });
    }
    
    /**
     * AutoSyncNew receives only syncMode 10; the session argument is not put into the Intent. The
     * application context is what the Intent's target class is resolved against.
     */
    protected void startSkydriveSync(LiveConnectSession session) {
        Intent intent = new Intent();
        // 10: SkyDrive sync mode
        intent.putExtra("syncMode", 10);
        intent.setClass(getApplicationContext(), AutoSyncNew.class);
        startActivity(intent);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * setContentView must come before every findViewById. The database is opened here, before
     * onResume runs, so that onResume can query it.
     */
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.autosyncview);
        
        // Window.setStatusBarColor exists only from API 21, hence the version check and the NewApi
        // suppression.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.setStatusBarColor(this.getResources().getColor(R.color.appPrimaryColorDark));
        }
        
        Toolbar toolbar = (Toolbar)findViewById(R.id.sync_main_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.tabAnynessTxt));
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // One try covers the database open and both adapters. An exception anywhere inside leaves
        // the later fields null, but the new-task button setup and the token load below still run.
        try {
            syncDb = new SyncDatabase(AutoSyncView.this);
            syncDb.open();
            
            taskAdapter = new TaskAdapter(AutoSyncView.this, 
                                                     R.layout.autosynctaskitem, 
                                                     tasks);
            ListView listTask = (ListView)findViewById(R.id.autoTaskList);
            listTask.setAdapter(taskAdapter);
            listTask.setOnItemClickListener(this);
            
            // Five entries are filled by fixed index, so the autoSyncMode array must hold at least
            // five strings or these lines throw inside the try.
            final String[] modeTxt = getResources().getStringArray(R.array.autoSyncMode);
            modeItems = new LongClickItem[modeTxt.length];
            modeItems[0] = new LongClickItem(modeTxt[0], R.drawable.menu_fcs_logo);
            modeItems[1] = new LongClickItem(modeTxt[1], R.drawable.menu_skydrive_logo);
            modeItems[2] = new LongClickItem(modeTxt[2], R.drawable.menu_baidu_logo);
            modeItems[3] = new LongClickItem(modeTxt[3], R.drawable.h_help);
            modeItems[4] = new LongClickItem(modeTxt[4], R.drawable.ic_cancel);
            
            // The custom getView puts each item's icon to the left of its text. The padding is
            // 16dp turned into pixels with rounding: density 2.0 gives (int)(32 + 0.5) = 32 px,
            // and density 1.5 gives (int)(24.5) = 24 px.
            modeAdapter = new ArrayAdapter<LongClickItem>(AutoSyncView.this, R.layout.popuplistitem, R.id.popuplsttxt, modeItems) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    TextView lstTxt = (TextView)view.findViewById(R.id.popuplsttxt);
                    lstTxt.setCompoundDrawablesWithIntrinsicBounds(modeItems[position].iconRes,0,0,0);
                    lstTxt.setCompoundDrawablePadding((int)(16 * getResources().getDisplayMetrics().density + 0.5f));
                    return view;
                }
            };
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        setupNewTaskButton();
        
        // The preference is read with a null default, so when it is missing baiduAuth keeps its
        // initial state.
        String tokenStr = getSharedPreferences(AppConfig.getAppName(), AppConfig.getMode()).getString("baidu_auth", null);
        if (tokenStr != null) {
            baiduAuth.setAccessToken(tokenStr);
        }
    }

    /**
     * After this runs, syncDb is null, so any dialog callback that fires later and touches the
     * database will meet a null field.
     */
    @Override
    protected void onDestroy() {
       super.onDestroy();
       if (syncDb != null) {
           syncDb.close();
           syncDb = null;
       }
    }

    /**
     * The bounds check ignores positions at or past the end of tasks. The menu choice then runs
     * against tasks.get(position) as the list stands at the moment of the choice, not at the
     * moment the dialog opened.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        if (position < tasks.size()) {
            AlertDialog.Builder b = SdcUtils.createDialogBuilder(AutoSyncView.this);
            b.setTitle(tasks.get(position).getName());
            b.setItems(getResources().getStringArray(R.array.autoSyncTaskMenu), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent;
                    switch (which) {
                    case 0:
                    {
                        // Case 0 looks up the task's last stored result. A value of 4 shows the
                        // autoSyncLogIp toast; any other value opens AutoSyncStatusView with
                        // viewType 1.
                        int lastLog = syncDb.getTaskResult(tasks.get(position).getId());
                        if (lastLog == 4) {
                            Toast.makeText(AutoSyncView.this, R.string.autoSyncLogIp, Toast.LENGTH_SHORT).show();
                        } else {
                            intent = new Intent();
                            intent.setClass(AutoSyncView.this, AutoSyncStatusView.class);
                            intent.putExtra("syncStatus_taskName", tasks.get(position).getName());
                            intent.putExtra("syncStatus_viewType", 1);
                            intent.putExtra("syncStatus_taskId", tasks.get(position).getId());
                            startActivity(intent);
                        }
                    }
                    break;
                    case 1:
                        intent = new Intent();
                        intent.setClass(AutoSyncView.this, AutoSyncNew.class);
                        intent.putExtra("syncModify", 1);  // modify sync task
                        // The editor receives this task's own mode and id, along with the
                        // syncModify flag.
                        intent.putExtra("syncMode", tasks.get(position).getSyncMode());
                        intent.putExtra("syncModifyTaskId", tasks.get(position).getId());
                        startActivity(intent);
                    break;
                    case 2:
                        confirmDeleteTask(tasks.get(position).getId(), tasks.get(position).getName());
                    break;
                    case 3:
                        {
                            intent = new Intent();
                            intent.setClass(AutoSyncView.this, AutoSyncStatusView.class);
                            // Case 3 opens the same status screen as case 0, but with viewType 0
                            // and without the last-result check.
                            intent.putExtra("syncStatus_taskId", tasks.get(position).getId());
                            intent.putExtra("syncStatus_taskName", tasks.get(position).getName());
                            intent.putExtra("syncStatus_viewType", 0);
                            startActivity(intent);
                        }
                    break;
                    case 4:
                        {
                            String url;
                            // mode 0 syncs with an FTP server
                            if (tasks.get(position).getSyncMode() == 0) {
                                url = "ftp://" + tasks.get(position).getRemoteAddress() + ":";
                                if (tasks.get(position).getPort() == -1)
                                    url += "21";
                                else
                                    url += tasks.get(position).getPort();
                            } else {
                                url = tasks.get(position).getRemoteAddress();
                            }
                            // If no app can handle the URL, startActivity throws and the user sees
                            // functionNotSupport instead of a crash.
                            try {
                                Intent browse = new Intent("android.intent.action.VIEW", Uri.parse(url));
                                startActivity(browse);
                            } catch (Exception e) {
                                Toast.makeText(AutoSyncView.this, R.string.functionNotSupport, Toast.LENGTH_SHORT).show();
                            }
                        }
                    break;
                    default:
                    break;
                    }
                }
            });
            b.show();
        }
    }
    
    @Override
    protected void onResume() {
        // Runs after onCreate and on every return to this screen, so tasks added or changed in
        // AutoSyncNew show up without any extra hook.
        super.onResume();
        try {
            // Only no network (type 0) triggers the reset. Any exception in this method, including
            // syncDb being null after a failed open, is swallowed, leaving the list as it was.
            if (SdcUtils.getConnectionType(AutoSyncView.this) == 0) {
                syncDb.resetInterruptedTasks(11, System.currentTimeMillis()); 
            }

            // A non-null list shows the main view and hides the grid. A null list does the
            // reverse, and fills the grid only when it first becomes visible.
            GridView ad = (GridView)findViewById(R.id.autoSyncMainAdGrid);
            LinearLayout main = (LinearLayout)findViewById(R.id.autoSyncMainView);
            
            List<SyncTask> tmpTasks = syncDb.getTasks();
            if (tmpTasks != null)  {
                if (ad.getVisibility() != View.GONE) {
                    ad.setVisibility(View.GONE);
                }
                if (main.getVisibility() != View.VISIBLE) {
                    main.setVisibility(View.VISIBLE);
                }
                // Each task's stored process id is compared with this process's id. An empty
                // stored id also leaves pid at 0, which never equals a running app's pid, so it
                // counts as another process. For example, stored "1234" while this pid is 5678,
                // with progress 4, becomes progress 2, and the row is rewritten with the current
                // time and "5678".
                int procId = android.os.Process.myPid();
                for (SyncTask t : tmpTasks) {
                    String taskProcId = t.getProcessId();
                    int pid = 0;
                    if (!TextUtils.isEmpty(taskProcId)) {
                        try {
                            pid = Integer.parseInt(taskProcId);
                        } catch (Exception e) {
                            // an unparsable id counts as no process
                        }
                    }
                    if (pid != procId) {
                        // a task still marked as running (4) by another process was interrupted
                        if (t.getProgress() == 4) {
                            // The in-memory task is updated as well as the database row, so the
                            // adapter shows the error state without a second query.
                            t.setProgress(2);
                            syncDb.updateTaskResult(t.getId(), 2, System.currentTimeMillis(), procId + "");  // mark as error
                        }
                    }
                }
                // The refill happens after the loop, so the list shows the corrected progress
                // values.
                tasks.clear();
                tasks.addAll(tmpTasks);
                taskAdapter.notifyDataSetChanged();
            } else {
                tasks.clear();
                taskAdapter.notifyDataSetChanged();
                
                if (ad.getVisibility() != View.VISIBLE) {
                    ad.setVisibility(View.VISIBLE);
                    setupAdGrid(ad);
                }
                if (main.getVisibility() != View.GONE) {
                    main.setVisibility(View.GONE);
                }
            }
            
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * The up arrow enabled in onCreate simply finishes this screen.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
    
    /**
     * Draws one task row. It holds the same list the activity refills, so notifyDataSetChanged is
     * enough after a reload.
     */
    public class TaskAdapter extends ArrayAdapter<SyncTask> {
        private List<SyncTask> items;
        
        public TaskAdapter(Context context, int textViewResourceId, List<SyncTask> objects) {
            super(context, textViewResourceId, objects);
            items = objects;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A recycled row is reused as-is; a new row is inflated only when convertView is null.
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.autosynctaskitem, null);
            }
            
            SyncTask o = items.get(position);
            // Each child view is null-checked before use, so a row layout that lacks a field just
            // skips that field.
            if (o != null) {
                ImageView img = (ImageView)v.findViewById(R.id.synctask_img);
                ImageView statusImg = (ImageView)v.findViewById(R.id.synctask_statusImg);
                TextView name = (TextView)v.findViewById(R.id.synctask_name);
                TextView remoteAddr = (TextView)v.findViewById(R.id.synctask_remoteAddr);
                TextView localFolder = (TextView)v.findViewById(R.id.synctask_localFolder);
                TextView schedule = (TextView)v.findViewById(R.id.synctask_schedule);
                TextView network = (TextView)v.findViewById(R.id.synctask_network);
                TextView status = (TextView)v.findViewById(R.id.synctask_status);
                
                if (img != null) {
                    // Modes 0, 1 and 10 each pick a logo; any other mode sets no image in this
                    // method.
                    if (o.getSyncMode() == 0) {
                        img.setImageResource(R.drawable.fcs_logo);
                    } else if (o.getSyncMode() == 1) {
                        img.setImageResource(R.drawable.baidu_logo);
                    } else if (o.getSyncMode() == 10) {
                        img.setImageResource(R.drawable.skydrive_logo);
                    }
                }
                if (statusImg != null) {
                    // Only progress 2 shows the error badge. Every other value hides it, which
                    // also clears a badge left on a recycled row.
                    switch (o.getProgress()) {
                    case 2:
                        statusImg.setImageResource(R.drawable.autosync_task_error);
                        statusImg.setVisibility(View.VISIBLE);
                    break;
                    default: 
                        statusImg.setVisibility(View.GONE);
                            break;
                    }
                }
                if (name != null) {
                    name.setText(o.getName());
                    name.setTextColor(getResources().getColor(R.color.black));
                }
                if (remoteAddr != null) {
                    remoteAddr.setText(getResources().getString(R.string.autosyncRemoteTitle) + " " + o.getRemoteAddress());
                }
                if (localFolder != null) {
                    // Local folders are stored joined by "@!@", and each piece is shown followed
                    // by one space. For example, "a@!@b" shows as "a b ", and a value without the
                    // separator shows as itself plus a space.
                    String[] folders = o.getLocalFolders().split("@!@");
                    String localFolders = "";
                    for (int i = 0; i < folders.length; i++) {
                        localFolders = localFolders + folders[i] + " ";
                    }
                    localFolder.setText(getResources().getString(R.string.autosyncLocalFolderTitle) + " " +localFolders);
                }
                if (schedule != null) {
                    String[] schedules = getResources().getStringArray(R.array.syncOption_array);
                    // getSchedule is used directly as an index into syncOption_array, so it must
                    // be between 0 and the array length minus one.
                    schedule.setText(getResources().getString(R.string.autosyncScheduleTitle) + " " + schedules[o.getSchedule()]);
                }
                if (network != null) {
                    String networks = "";
                    // The network text comes from two flags. With both set, it is the wifi text, a
                    // comma, then the mobile text; with one set, only that text; with neither,
                    // only the title and a space.
                    if (o.getWifiOnly() == 1) {
                        networks += getResources().getString(R.string.autosyncWifiOnly);
                    }
                    if (o.getMobileOnly() == 1) {
                        if (o.getWifiOnly() == 1) {
                            networks += ", " + getResources().getString(R.string.autosyncMobileOnly);
                        } else {
                            networks += getResources().getString(R.string.autosyncMobileOnly);
                        }
                    }
                    network.setText(getResources().getString(R.string.autosyncNetworkTitle) + " " + networks);
                }
                if (status != null) {
                    String statusStr = getResources().getString(R.string.autosyncStatusTitle);
                    // Yellow is the default and stays for progress 0 and 3. Progress 1 turns the
                    // text black, 2 uses btnSelected, and any other value, 4 included, shows the
                    // in-progress text in orange.
                    status.setTextColor(getResources().getColor(R.color.colorYellow));
                    switch (o.getProgress()) {
                    case 0:
                        statusStr += " " + getResources().getString(R.string.autosyncPendingTxt);
                        break;
                    case 1:
                        statusStr += " " + getResources().getString(R.string.autosyncSuccessTxt);
                        status.setTextColor(getResources().getColor(R.color.black));
                        break;
                    case 2:
                        statusStr += " " + getResources().getString(R.string.autosyncErrorTxt);
                        status.setTextColor(getResources().getColor(R.color.btnSelected));
                        break;
                    case 3: 
                        statusStr += " " + getResources().getString(R.string.autosyncNewTxt);
                        break;
                    default: 
                            statusStr += " " + getResources().getString(R.string.autosyncProgressTxt) ;
                        status.setTextColor(getResources().getColor(R.color.orange));
                            break;
                    }
                    // A last sync time of 0 or below adds no timestamp. Otherwise the time is
                    // appended in parentheses as MM/dd HH:mm:ss in the device's default time zone.
                    if (o.getLastSyncTime() > 0) {
                    	DateFormat df = new SimpleDateFormat("MM/dd HH:mm:ss");
						Calendar calendar = Calendar.getInstance();
						calendar.setTimeInMillis(o.getLastSyncTime());
						statusStr += " (" + df.format(calendar.getTime()) + ")";
                    }
                    status.setText(statusStr);
                }
            }
            return v;
        }
    }
}
