/*
 * Shows the devices this one can reach and merges three sources into one sorted list: saved
 * contacts from the local sync database, hosts reported on the local network, and buddies fetched
 * from the server. While Wi‑Fi is up, the fragment starts and binds A2AnearbyService, talks to it
 * through Messengers, and gets newly found hosts as broadcasts that networkReceiver passes to
 * addOrUpdateDevice. Tapping a LAN device leads through a popup menu and a confirm dialog to
 * sendConnectRequest and a countdown waiting dialog. openConnection runs when the service relays
 * an accept reply. uiHandler runs the timer-driven and delayed UI steps on the thread that created
 * it.
 */
package com.norletor.apdatacable;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.andexert.library.RippleView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valsadex.api.Agent;
import com.valsadex.sdc.ui.MainUiCallbacks;
import com.valsadex.softdatacable.R;
import com.valsadex.util.SdcUtils;
import com.norletor.anyness.ServerUrls;
import com.norletor.anyness.SdcManageContacts;
import com.norletor.anyness.SdcNearbyMsgView;
import com.norletor.anyness.SyncRecord;
import com.norletor.filemanager.filedialog.FileComparator;
import com.norletor.ftpservice.Util;
import com.norletor.softdatacable.AppConfig;
import com.norletor.softsync.SyncDatabase;
import com.norletor.widgets.CircularImageView;
import com.norletor.widgets.PushDialog;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Handler lint warning is suppressed because uiHandler and ServiceReplyHandler are inner
 * classes that read and change this fragment's fields directly.
 */
@SuppressLint("HandlerLeak")
public class NearbyFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener{
	private WifiManager wifiManager;
	public RippleView moreButton;
	public PopupMenu morePopup;
	public PopupMenu invitePopup;
	public MoreMenuListener menuListener;
	SmoothProgressBar progressBar;
	/**
	 * Background scanner owned by this fragment; startScanThread keeps it while it is alive and
	 * replaces it once it has finished.
	 */
	private NearbyHostScanner scanThread;
	private String username;
	String userEmail;
	/**
	 * Remote user name shown in the waiting text and the rejection toast; sendConnectRequest sets
	 * it.
	 */
	String pendingDeviceName;
	/**
	 * Chooses what a tap on the help card opens: 1 after a search finds nothing, 2 when Wi‑Fi is
	 * not connected, and the initial 0 opens nothing.
	 */
	int helpState = 0;
	/**
	 * The one list behind deviceAdapter, which holds the same reference, so each change here is
	 * followed by notifyDataSetChanged to redraw it.
	 */
	List<DeviceInfo> devices = new ArrayList<DeviceInfo>();
	NearbyAdapter deviceAdapter;
	DisplayImageOptions avatarOptions;
	LinearLayout listLayout;
	LinearLayout infoLayout;
	RippleView cardInfoView;
	private Dialog infoDialog;
	private String assetDir;
	/**
	 * IPs whose pending request the user abandoned by dismissing the waiting dialog; replies from
	 * these IPs are dropped until a new request to that IP is sent.
	 */
	List<String> ignoredHosts = new ArrayList<String>();
	/**
	 * When true, onActivityCreated does not start the service and the header shows the preference
	 * text instead of a search prompt.
	 */
	boolean noInterrupt;
	/**
	 * Set by parseBuddies when the list holds a single device and no other account device was
	 * found; the adapter then forces the header onto row 0.
	 */
	private boolean showRecommended;
	
	/**
	 * Non-null only between onServiceConnected and onServiceDisconnected; each send checks it
	 * first.
	 */
	Messenger serviceMessenger = null;
	/**
	 * Result of the last bindService call; unbindNearbyService acts only while it is true.
	 */
	boolean serviceBound;
	MainUiCallbacks sdcCallback;
	/**
	 * Device of the outstanding request; an accept reply leads to a connection only when its
	 * sender IP equals this device's IP.
	 */
	DeviceInfo selectedDevice;
	
	/**
	 * Passed as replyTo in every message to the service, so the service's answers reach
	 * ServiceReplyHandler.
	 */
	Messenger replyMessenger = new Messenger(new ServiceReplyHandler());
	
	/**
	 * Static, so one timer is shared by every instance of this fragment; it fires the 30 s timeout
	 * that closes the waiting dialog and is cancelled and nulled before each replacement.
	 */
	static Timer refreshTimer = null;
	/**
	 * Seconds left in the waiting text; showWaitingDialog counts it down once per second, and
	 * dismissing the dialog sets it to 0.
	 */
	int countdownSeconds = 30;
	ProgressDialog progressDialog;
	private FileComparator deviceComparator = new FileComparator();
	
	/**
	 * Message codes: 0 ends a search and switches between list and help views, 1 refreshes the
	 * countdown text, 2 closes the waiting dialog on timeout, 3 shows the Wi‑Fi-off state.
	 */
	Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	// Delayed messages can arrive after the fragment is detached, when getActivity() is
        	// null and the view lookups below would fail.
        	if (getActivity() == null || !isAdded()) {
				return;
			}
        	
        	RelativeLayout nearbyDevsLayout = (RelativeLayout) getActivity()
        			.findViewById(R.id.main_ui_nearbyLayout);
        	TextView nearbyDevsTxt = (TextView) getActivity()
        			.findViewById(R.id.main_nearby_devsTxt);
        	TextView headerTxt;
        	
            switch(msg.what) {
            case 0://hide "searching"
            	progressBar.setVisibility(View.INVISIBLE);
            	
            	// No device found: the badge is hidden and the header names the current network,
            	// so tapping the help card opens the not-found page.
            	if (devices.size() <= 0) {
            		nearbyDevsTxt.setText("");
                	nearbyDevsLayout.setVisibility(View.GONE);
            		
            		WifiManager wifi = (WifiManager)getActivity()
							.getApplicationContext()
							.getSystemService(Context.WIFI_SERVICE);
					String ssid = wifi.getConnectionInfo().getSSID();
					// Android returns a UTF-8 SSID wrapped in double quotes, so the quotes are
					// removed before the SSID goes into the header text.
					ssid = ssid.replace("\"", "");
            		headerTxt = (TextView) getView().findViewById(R.id.nearbyHeaderTxt);
                	headerTxt.setText(getResources().getString(R.string.nearbyNotFound, ssid));
                	
                	helpState = 1;
                	
            		listLayout.setVisibility(View.GONE);
            		infoLayout.setVisibility(View.VISIBLE);
            		cardInfoView.setVisibility(View.VISIBLE);
            	} else {
            		nearbyDevsTxt.setText(""+devices.size());
            		nearbyDevsLayout.setVisibility(View.VISIBLE);
            		
            		headerTxt = (TextView) getActivity().findViewById(R.id.nearbyHeaderTxt);
                	headerTxt.setText(getResources()
                			.getString(R.string.devNearbyTxt, devices.size()));
                	
            		listLayout.setVisibility(View.VISIBLE);
            		infoLayout.setVisibility(View.GONE);
            		cardInfoView.setVisibility(View.INVISIBLE);
            	}
            	
                // Removes any further queued 0 messages so that repeated delayed posts do not redo
                // the same switch.
                removeMessages(msg.what);
                break;
            case 1:
            	// Rebuilds the text with the current count; started at 30 by sendConnectRequest,
            	// each tick shows one less, so the text runs from 30s down to 0s.
            	String waitingTxt = getString(R.string.waitingTxt) + " "
						+ pendingDeviceName 
						+ " " + getString(R.string.acceptConnTxt)
						+ " (" + countdownSeconds + "s)";
            	// isInitialize is false here, so nothing is created after a dismiss; once
            	// progressDialog is null the tick does nothing and the countdown stops.
            	showWaitingDialog(waitingTxt, false);
            	break;
            case 2:
            	// Timeout from MessageTask(2): the timer is cleared before the dialog so that no
            	// second timeout can fire.
            	if (refreshTimer != null) {
					refreshTimer.cancel();
					refreshTimer.purge();
					refreshTimer = null;
				}
            	if (progressDialog != null && progressDialog.isShowing()) {
            		progressDialog.dismiss();
            		progressDialog = null;
            	}
            	break;
            // Wi‑Fi is off: the badge and spinner are hidden and helpState 2 makes the card open
            // the Wi‑Fi help page.
            case 3:
            	nearbyDevsTxt.setText("");
                nearbyDevsLayout.setVisibility(View.GONE);
                
                progressBar.setVisibility(View.INVISIBLE);
                
            	headerTxt = (TextView) getActivity().findViewById(R.id.nearbyHeaderTxt);
            	headerTxt.setText(R.string.wifiNotConnect);
            	
            	helpState = 2;
    			cardInfoView.setVisibility(View.VISIBLE);
            	break;
            default:
            	removeMessages(msg.what);
            	break;
            }
        }
    };

    ServiceConnection serviceConnection = new ServiceConnection() {
    	//serviceConnection is running on UI thread
        public void onServiceConnected(ComponentName className, IBinder service) {
        	// Sends what=10 carrying replyMessenger as replyTo, which lets the service answer this
        	// fragment; a failed send is only logged.
        	serviceMessenger = new Messenger(service);
            try {
            	Message msg = Message.obtain(null, 10);
                msg.replyTo = replyMessenger;

            	serviceMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
        	serviceMessenger = null;
        }
    };
    
    /**
     * Sends what=11 with the same replyTo before unbinding when a messenger exists; a send failure
     * is ignored so that the unbind still happens, and the serviceBound check makes repeat calls
     * harmless.
     */
    void unbindNearbyService() {
    	if (serviceBound) {
    		if (serviceMessenger != null) {
    			try {
    				Message msg = Message.obtain(null, 11);
					msg.replyTo = replyMessenger;
    				serviceMessenger.send(msg);
    			} catch (RemoteException e) {
    			}
			}
            getActivity().unbindService(serviceConnection);
            serviceBound = false;
        }
    }
    
    /**
     * With updateAll false, only the first device whose IP matches and whose state differs is
     * changed; with updateAll true, every device gets iState. The list is re-sorted and redrawn
     * only when something changed.
     */
    public void updateDeviceState(String ipAddr, int iState, boolean updateAll) {
		boolean changed = false;
		for (int index = 0; index < devices.size(); index++) {
			if (!updateAll) {
				if (ipAddr.equals(devices.get(index).getIp())
						&& devices.get(index).getState() != iState)
				{
					devices.get(index).setState(iState);
					changed = true;
					break;
				}
			} else {
				if (devices.get(index).getState() != iState) {
					devices.get(index).setState(iState);
					changed = true;
				}
			}
		}

		if (changed) {
			Collections.sort(devices, deviceComparator);
			deviceAdapter.notifyDataSetChanged();
		}
	}
    
    /**
     * Works only while bound with a live messenger; otherwise, or when the send fails, the device
     * goes back to state 0 and a toast reports the service is not available.
     */
    protected void sendConnectRequest(DeviceInfo device) {
    	if (serviceBound && serviceMessenger != null) {
    		try {
    			pendingDeviceName = device.getUsername();
    			// Resets the countdown before the first waiting text, because a dismissed earlier
    			// dialog leaves it at 0.
    			countdownSeconds = 30;
			    String waitingTxt = getString(R.string.waitingTxt) + " "
						+ pendingDeviceName 
						+ " " + getString(R.string.acceptConnTxt)
						+ " (" + countdownSeconds + "s)";
    			// isInitialize true creates the dialog and its 30 s timeout timer if none exists,
    			// and starts the per-second countdown.
    			showWaitingDialog(waitingTxt, true);
    			selectedDevice = device;
				Message msg = Message.obtain();
				// Request code 30 carries a Bundle with the target IP and this user's name in obj.
				msg.what = 30;

				Bundle b = new Bundle();
				b.putString("ipAddr", device.getIp());
				b.putString("userName", username);
				msg.obj = b;
				
				serviceMessenger.send(msg);
				
				// A fresh request clears any earlier ignore mark, so replies from this IP are
				// handled again.
				if (ignoredHosts.contains(device.getIp())) {
					ignoredHosts.remove(device.getIp());
				}
			} catch (RemoteException e) {
				device.setState(0);
				Toast.makeText(getActivity(), R.string.nearbySvcsNA, Toast.LENGTH_SHORT)
					.show();
			}
		} else {
			device.setState(0);
			Toast.makeText(getActivity(), R.string.nearbySvcsNA, Toast.LENGTH_SHORT)
				.show();
		}
    }
    
    /**
     * Marks the list entry with the same IP as state 2, which the adapter draws with the connected
     * icon, then passes connection details to the hosting activity in an Intent; does nothing
     * without sdcCallback.
     */
    protected void openConnection(DeviceInfo device) {
    	if (sdcCallback != null) {
    		//1.check device list status
    		int index = -1;
    		for (int i = 0; i < devices.size(); i++) {
				if (devices.get(i).getIp().equals(device.getIp())) {
					index = i;
					break;
				}
			}
			
			if (index > -1) {
				devices.get(index).setState(2);
				deviceAdapter.notifyDataSetChanged();
			}
			//2.send intent
    		Intent intent = new Intent();
			// The activity reads the action code and the conn_* extras; conn_autoAccept is always
			// true on this path.
			intent.putExtra("action_nearby", 4);
			intent.putExtra("conn_ssid", device.getSsid());
			intent.putExtra("conn_hostip", device.getIp());
			intent.putExtra("conn_hostport", device.getPort());
			intent.putExtra("conn_remoteName", device.getUsername());
			intent.putExtra("conn_localName", username);
			intent.putExtra("conn_autoAccept", true);
			sdcCallback.openNearbyConnection(intent);
		}
    }
    
    /**
     * Handles replies from the service: 40 opens a connection, while 50, 60, 70 and 80 end the
     * pending request with a toast.
     */
    private class ServiceReplyHandler extends Handler {
    	@Override
        public void handleMessage(Message msg) {
    		if (getActivity() == null) {
				return;
			}
    		
            switch (msg.what) {
			//1.handle remote ACCEPT-REPLY
			case 40: {
				// The waiting dialog is closed before the ignore check, so the spinner goes away
				// even when the reply is then dropped.
				if (progressDialog != null) {
            		if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
            		progressDialog = null;
				}
				
				Bundle data = (Bundle) msg.obj;
				String ipAddr = data.getString("fromIpAddr");
				// The user gave up on this host by dismissing the waiting dialog, so a late accept
				// opens nothing.
				if (ipAddr != null && ignoredHosts.contains(ipAddr)) {
					break;
				}
				
				// An accept from a host other than the selected device is not trusted to open a
				// connection and only shows an error toast.
				if (selectedDevice != null
						&& selectedDevice.getIp().equals(ipAddr))
				{
					openConnection(selectedDevice);
				} else {
					Toast.makeText(getActivity(), R.string.internalError, Toast.LENGTH_SHORT)
						.show();
				} 
			}
				break;
			//2.handle remote REQUEST-REJECT
			case 50:
			case 60:
			case 70:
			case 80:
			{
				if (progressDialog != null && progressDialog.isShowing()) {
            		progressDialog.dismiss();
            		progressDialog = null;
				}
				
				// Each device in state 1 goes back to 0 before the ignore check, so the connecting
				// icons clear even for ignored hosts.
				boolean changed = false;
				for (int index = 0; index < devices.size(); index++) {
					if (devices.get(index).getState() == 1) {
						devices.get(index).setState(0);
						changed = true;			
					}
				}
				
				if (changed) {
					deviceAdapter.notifyDataSetChanged();
				}
				
				Bundle data = (Bundle) msg.obj;
				String ipAddr = data.getString("fromIpAddr");
				if (ipAddr != null && ignoredHosts.contains(ipAddr)) {
					break;
				}
				
				// 70 shows the timeout text, 50 names the rejecting user through
				// pendingDeviceName, and 60 or 80 show a generic error.
				if (msg.what == 70) {
					Toast.makeText(getActivity(), R.string.connectionTimeout, Toast.LENGTH_SHORT)
						.show();
				} else if (msg.what == 50) {
					Toast.makeText(getActivity(), getResources()
							.getString(R.string.connectionRejected) 
							+ " " + pendingDeviceName, Toast.LENGTH_SHORT)
						.show();
				} else {
					Toast.makeText(getActivity(), R.string.internalError, Toast.LENGTH_SHORT)
						.show();
				}
			}
				
				break;
			default: {
				removeMessages(msg.what);
			}
				break;
			}
                
        }
    }

    /**
     * Draws one device row; its list is the fragment's devices list, so it always reflects the
     * fragment's current contents.
     */
    class NearbyAdapter extends ArrayAdapter<DeviceInfo> {
        private List<DeviceInfo> items;
        /**
         * Per-position flag for whether the recommended header shows above that row; it is rebuilt
         * as rows are drawn.
         */
        private HashMap<Integer, Boolean> checkedStates = new HashMap<Integer, Boolean>();

        public NearbyAdapter(Context context, int textViewResourceId,
                List<DeviceInfo> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }
        
        @SuppressLint("InflateParams")
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, so every view field below is set on each call to clear
            // values left from an earlier device.
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getActivity()
                		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.a2aanyness_contact_row, null);
            }
            final DeviceInfo device_info = items.get(position);
            if (device_info != null) {
            	final RelativeLayout noPicLayout = (RelativeLayout) 
            			v.findViewById(R.id.anyness_contact_avatar_noPicLayout);
        		TextView noAvatarTxt =  (TextView) 
        				v.findViewById(R.id.anyness_contact_noavatar_txt);
        		final CircularImageView avatarImg = (CircularImageView) 
        				v.findViewById(R.id.anyness_contact_avatar);
                TextView nicknameTxt = (TextView) 
                		v.findViewById(R.id.anyness_contact_nickname);
                TextView whatsUpTxt = (TextView) 
                		v.findViewById(R.id.anyness_contact_whatsup);
                TextView modelTxt = (TextView) 
                		v.findViewById(R.id.anyness_contact_model);
                ImageView checkImg = (ImageView) 
                		v.findViewById(R.id.anyness_contact_check);
                LinearLayout recommendLayout = (LinearLayout) 
                		v.findViewById(R.id.anyness_contact_recommend);
                TextView recommendTxt = (TextView) 
                		v.findViewById(R.id.anyness_recommend_txt);
                
                if (avatarImg != null) {
                	// Initial of the user name shown in the placeholder circle when there is no
                	// picture.
                	noAvatarTxt.setText("" + Character.toUpperCase(device_info.getUsername().charAt(0)));
                	// Cancels any load still pending for a recycled image view so that an earlier
                	// device's avatar cannot land on this row.
                	ImageLoader.getInstance().cancelDisplayTask(avatarImg);
                	
                	// A device whose IMEI field ends in _desktop gets the fixed desktop icon and
                	// never loads a remote avatar.
                	if (!TextUtils.isEmpty(device_info.getImei())
							&& device_info.getImei().endsWith("_desktop"))
					{
						avatarImg.setImageResource(R.drawable.ic_my_desktop);
						avatarImg.setVisibility(View.VISIBLE);
            			noPicLayout.setVisibility(View.GONE);
					} else if (!TextUtils.isEmpty(device_info.getAvatar())) {
						// The avatar URL is built from the avatar value and the signed-in email;
						// the placeholder is hidden only when the image has loaded.
						String avatarurl = ServerUrls.buildAvatarUrl(device_info.getAvatar(), userEmail);
		                ImageLoader.getInstance().displayImage(avatarurl, avatarImg,
		        				avatarOptions, new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {

		    	        			@Override
		    	        			public void onLoadingStarted(String arg0, View arg1) {
		                	
		    	        			}

		    	        			@Override
		    	        			public void onLoadingComplete(String arg0,
		    	        					View arg1, Bitmap arg2) {
		    	        				avatarImg.setVisibility(View.VISIBLE);
		    	        				noPicLayout.setVisibility(View.GONE);
		    	        			}

		    	        			@Override
		    	        			public void onLoadingFailed(String arg0, View arg1,
		    	        					com.nostra13.universalimageloader.core.assist.FailReason arg2) {

		    	        			}
		                
		        				});
		                // Border colour marks reachability: green for an entry without a LAN IP,
		                // grey when the device was found on the local network.
		                if (TextUtils.isEmpty(device_info.getIp())) {
		                	avatarImg.setBorderColor(getResources().getColor(R.color.green_1));
						} else {
			                avatarImg.setBorderColor(getResources().getColor(R.color.grey_1));
						}
					} else {
						// The placeholder background also marks reachability: blue without a LAN
						// IP, green with one.
						if (TextUtils.isEmpty(device_info.getIp())) {
							noPicLayout.setBackgroundResource(R.drawable.fab_blue);
						} else {
							noPicLayout.setBackgroundResource(R.drawable.fab_green);
						}
	                	noPicLayout.setVisibility(View.VISIBLE);
	                	avatarImg.setVisibility(View.GONE);
					}
                }
                
                if (nicknameTxt != null) {
                	nicknameTxt.setText(device_info.getUsername());
                }
                if (modelTxt != null) {
                	modelTxt.setText(device_info.getIntro());
                }
                if (whatsUpTxt != null) {         
                	// For LAN devices the second line shows the IP; for others it shows the status
                	// text, or a default when that is empty.
                	if (!TextUtils.isEmpty(device_info.getIp())) {
                		whatsUpTxt.setText(getResources().getString(R.string.ipAddrTxt, 
                				device_info.getIp()));
					} else {
						if (!TextUtils.isEmpty(device_info.getWhatsup())) {
							whatsUpTxt.setText(device_info.getWhatsup());
						} else {
							whatsUpTxt.setText(R.string.noUpdatesTxt);
						}
					}
                }
                if (checkImg != null) {
                	// Status icon: state 2 gets the connected icon and state 1 the connecting
                	// icon, while state 0 shows how the device can be reached.
                	if (device_info.getState() == 2) {
                		checkImg.setImageResource(R.drawable.nearby_connected);
                	} else if (device_info.getState() == 1) {
                		checkImg.setImageResource(R.drawable.nearby_connecting);
                	} else {
                		// Without a LAN IP, a desktop entry shows the Wi‑Fi icon only while this
                		// phone has Wi‑Fi info, and any other entry shows the cloud icon.
                		if (TextUtils.isEmpty(device_info.getIp())) {
                			if (!TextUtils.isEmpty(device_info.getImei())
									&& device_info.getImei().endsWith("_desktop")) {

								if (TextUtils.isEmpty(SdcUtils.getWifiInfo(
										getActivity(), 0))) {
									checkImg.setImageResource(R.drawable.nearby_cloud);
								}
                			 else {
                					checkImg.setImageResource(R.drawable.nearby_wifi_on);
								}
							} else {
								checkImg.setImageResource(R.drawable.nearby_cloud);
							}
                			
                		} else {
                			checkImg.setImageResource(R.drawable.nearby_wifi_on);
						}
					}
                }
                
              //show recommend title if the contact is first row of nearby devices list
                if (position == 0) {
                	if (device_info.isRecommended() || showRecommended) {
	                	checkedStates.put(position, true);
					} else {
						checkedStates.put(position, false);
					}
                } else {
                	// A later row gets the header only if it is recommended and no earlier row has
                	// it; for rows A, B and C with B and C recommended, B gets it and C does not.
                	boolean hasPreviousChecked = false;
                	for (int i = position - 1; i >= 0; i--)
					{
						if (Boolean.TRUE.equals(checkedStates.get(i))) {
							hasPreviousChecked = true;
							break;
						}
					}
                	// This relies on earlier positions having been drawn already; a position not
                	// yet in the map counts as not having the header.
                	if (hasPreviousChecked || device_info.isRecommended() == false) {
						checkedStates.put(position, false);
					} else {
						checkedStates.put(position, true);
					}
                }

                if (recommendLayout != null) {
					// The text depends on why the header shows: the install prompt when
					// showRecommended is set, otherwise the recommended nearby devices label.
					if (checkedStates.get(position)) {
						if (showRecommended) {
							recommendTxt.setText(R.string.recommendedInstallTxt);
						} else {
							recommendTxt.setText(R.string.recommendedNearbyDevs);
						}
						recommendLayout.setVisibility(View.VISIBLE);
					} else {
						recommendLayout.setVisibility(View.GONE);
					}
				}
            }
            return v;
        }
    }
	
	/**
	 * Timer task that posts one code to uiHandler, so the UI work runs on the handler's thread
	 * rather than on the timer thread.
	 */
	class MessageTask extends TimerTask {
		private int what = 0;
		
		public MessageTask(int msgFlag) {
			what = msgFlag;
		}
		
		public void run() {
			uiHandler.sendEmptyMessage(what);
		}
	}
	
	/**
	 * The host activity must implement MainUiCallbacks; it is used to open connections and to
	 * switch pages.
	 */
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
        	sdcCallback = (MainUiCallbacks) activity;
        } catch (ClassCastException e) {
            // The failed cast is rethrown with the activity name so that the error shows which
            // host is missing the interface.
            throw new ClassCastException(activity.toString()
                    + " must implement SdcViewCallback");
        }
    }

	/**
	 * Sets up views and preferences, loads saved contacts, asks the server for buddies, then
	 * starts and binds the nearby service if Wi‑Fi has an address and noInterrupt is off.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final View rootView = getView();
		
		wifiManager = (WifiManager)getActivity().getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		
		//1.init progress bar
		progressBar = (SmoothProgressBar) rootView.findViewById(R.id.help_progressbar);
		progressBar.setVisibility(View.INVISIBLE);
		
		listLayout = (LinearLayout) rootView.findViewById(R.id.nearbyListLayout);
		infoLayout = (LinearLayout) rootView.findViewById(R.id.nearbyInfoLayout);
		
		//2.init help view
		cardInfoView = (RippleView) rootView.findViewById(R.id.nearby_card_info);
		cardInfoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// helpState is set by uiHandler; any other value ignores the tap.
				switch (helpState) {
				case 1:
					showHtmlHelp("nearby_not_found.html");
					break;
				case 2:
					showHtmlHelp("nearby_wifi_off.html");
					break;
				}
			}
		});
		
		// Help pages come from a per-language asset folder: cn/ for Chinese, en/ for every other
		// language.
		if (Locale.getDefault().getLanguage().equals("zh")) {
			assetDir = "cn/";
		} else {
			assetDir = "en/";
		}
		
		//3.read configurations
		SharedPreferences preferences = 
				getActivity().getSharedPreferences(AppConfig.getAppName(),
						AppConfig.getMode());
		username = preferences.getString("directpush_username", null);
		userEmail = preferences.getString("directpush_useremail", null);
		noInterrupt = preferences.getBoolean("pref_nearby_nointerrupt", false);
		// A random name is generated once and saved with commit, so later launches reuse the same
		// name.
		if (username == null) {
			username = SdcUtils.generateRandomName(8, 2);
			SharedPreferences.Editor edit = preferences.edit();
			edit.putString("directpush_username", username);
			edit.commit();
		}
		
		//4.start background service
		//4.1.device list
		deviceAdapter = new NearbyAdapter(getActivity(),
                R.layout.a2aanyness_contact_row, devices);
		// The adapter must be attached before loadContacts, which calls notifyDataSetChanged on
		// it.
		ListView lv = (ListView) rootView.findViewById(R.id.nearby_dev_list);
        lv.setAdapter(deviceAdapter);
        lv.setOnItemClickListener(this);
        loadContacts();
        
        //4.2.get buddies from the server
        Agent.getInstance().getApiClient()
			.fetchNearbyDevices(createErrorListener(), createBuddiesListener());
		
        //5.activity-variable initialize
        avatarOptions = 
        		new DisplayImageOptions.Builder()
        		.showImageOnLoading(R.drawable.avatar_image_loading)
        		.showImageForEmptyUri(R.drawable.conn_user_avatar_1)
        		.showImageOnFail(R.drawable.conn_user_avatar_1)
        		.cacheInMemory(true)
        		.cacheOnDisk(true)
        		.considerExifParams(true)
        		.bitmapConfig(Bitmap.Config.RGB_565)
        		.build();
		
        //6.Which wifi connected?
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // WifiInfo reports 0 as the IP address when Wi‑Fi has none, which is used here as the
        // not-connected test.
        int wifiIp = wifiInfo.getIpAddress();
		ImageView imageHelpCard = (ImageView) getView()
				.findViewById(R.id.nearby_card_img);
		if (wifiIp != 0) {
			// The integer address is converted to a dotted host string, which is handed to the
			// service as its local IP.
			String hostIP = Util.intToInet(wifiIp).getHostAddress();
			
			imageHelpCard.setImageResource(R.drawable.h_wifi_on);
			
			String ssid = wifiManager.getConnectionInfo().getSSID();
			ssid = ssid.replace("\"", "");
			TextView nearbyPromptTxt = (TextView) getView().findViewById(R.id.nearbyHeaderTxt);
			if (noInterrupt) {
				nearbyPromptTxt.setText((getResources()
						.getString(R.string.pref_nearby_nointerrupt)));
			} else {
				// Stays as the fallback text if formatting the prompt throws.
				String promptTxt = "unknown";
				try {
					promptTxt = getResources()
							.getString(R.string.searchDevNearby, ssid);
				} catch (Exception e) {
				}
				nearbyPromptTxt.setText(promptTxt);
				
				// A running service is stopped first so that it starts again with the local IP set
				// below.
				if (A2AnearbyService.isRunning()) {
					//stop service
					Intent intent = new Intent(getActivity(), A2AnearbyService.class);
					getActivity().stopService(intent);
				}
				
				// The IP is set through a static setter before startService so that the new
				// service instance reads it.
				A2AnearbyService.setLocalIp(hostIP);
				Intent intent = new Intent(getActivity(), A2AnearbyService.class);
				getActivity().startService(intent);
				Intent bindService = new Intent(getActivity(), A2AnearbyService.class);
				// BIND_AUTO_CREATE binds even before the service is running; serviceBound records
				// whether binding succeeded.
				serviceBound = getActivity().bindService(bindService,
						this.serviceConnection, Context.BIND_AUTO_CREATE);
			}
		} else {
			imageHelpCard.setImageResource(R.drawable.h_wifi_off);
			// Delayed by 500 ms so that the Wi‑Fi-off view is applied after this setup has run.
			uiHandler.sendEmptyMessageDelayed(3, 500);
		}
		
		// Saved contacts may already fill the list, so the list view shows even without Wi‑Fi.
		if (devices.size() > 0) {
			listLayout.setVisibility(View.VISIBLE);
    		infoLayout.setVisibility(View.GONE);
		} else {
			listLayout.setVisibility(View.GONE);
    		infoLayout.setVisibility(View.VISIBLE);
		}
		
		//init view-listener	
		RippleView inviteButton = (RippleView) getActivity()
				.findViewById(R.id.sdc_main_ab_invite);
		inviteButton.setOnClickListener(this);
		moreButton = (RippleView) getActivity().findViewById(R.id.sdc_main_ab_more);
		moreButton.setOnClickListener(this);
		
		invitePopup = new PopupMenu(getActivity(), inviteButton);
		getActivity().getMenuInflater().inflate(R.menu.popupmenu_invite,
				invitePopup.getMenu());
	
		
		morePopup = new PopupMenu(getActivity(), moreButton);
		getActivity().getMenuInflater().inflate(R.menu.popupmenu_abnearby,
				morePopup.getMenu());
		
		// Reflection finds the popup's private mPopup helper and calls setForceShowIcon(true) so
		// menu icons are shown; any failure is logged and the menu shows without forced icons.
		try {
	        Field[] fields = morePopup.getClass().getDeclaredFields();
	        for (Field field : fields) {
	            if ("mPopup".equals(field.getName())) {
	                field.setAccessible(true);
	                Object menuPopupHelper = field.get(morePopup);
	                Class<?> classPopupHelper = Class.forName(menuPopupHelper
	                        .getClass().getName());
	                Method setForceIcons = classPopupHelper.getMethod(
	                        "setForceShowIcon", boolean.class);
	                setForceIcons.invoke(menuPopupHelper, true);
	                break;
	            }    
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
		
		// One listener serves both popups because their item ids differ.
		menuListener = new MoreMenuListener();
		morePopup.setOnMenuItemClickListener(menuListener);
		invitePopup.setOnMenuItemClickListener(menuListener);
	}
	
	/**
	 * The invite button is matched by looking it up again in the activity, while the more button
	 * uses the stored field.
	 */
	@Override
	public void onClick(View arg) {
		if (arg == moreButton) {
        	morePopup.show();
        } else if (arg == getActivity().findViewById(R.id.sdc_main_ab_invite)) {
        	invitePopup.show();
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so that onPrepareOptionsMenu runs and can reconfigure the activity's action bar
		// buttons.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.a2anearby, container, false);
	}

	/**
	 * Stops the timer, service binding, scanner and dialogs; any exception during unbinding or
	 * stopping the scanner is ignored so that the dialogs below are still closed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer.purge();
			refreshTimer = null;
		}
		
		try {
        	unbindNearbyService();
        	if (scanThread != null) {
        		scanThread.setStopRequested(true);
        		// Waits at most one second for the scanner to notice the stop request, so destroy
        		// is not blocked for long.
        		scanThread.join(1000);
			}
		} catch (Exception e) {
		}
		
		if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
		
		if (infoDialog != null) {
			if (infoDialog.isShowing()) {
				infoDialog.dismiss();
			}
			infoDialog = null;
		}
	}

	/**
	 * A desktop entry or an entry without a LAN IP opens the message screen; an entry with a LAN
	 * IP opens the action popup.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		// Guards against a click position beyond the list, for example after a refresh shrank it.
		if (position < devices.size()) {
			String remarkOrEmail = devices.get(position).getImei();
			boolean hasLanAddr = 
        			!TextUtils.isEmpty(devices.get(position).getIp());
			
			//1.1.desktop device: show chat view
        	if (!TextUtils.isEmpty(remarkOrEmail) 
        			&& remarkOrEmail.endsWith("_desktop")) {
        		// The message screen gets every displayed field of the device as nearbymsg_*
        		// extras.
        		Intent intent = new Intent();
        		intent.putExtra("nearbymsg_avatar", devices.get(position).getAvatar());
        		intent.putExtra("nearbymsg_ip", devices.get(position).getIp());
        		intent.putExtra("nearbymsg_intro", devices.get(position).getIntro());
        		intent.putExtra("nearbymsg_username", devices.get(position).getUsername());
        		intent.putExtra("nearbymsg_imei", devices.get(position).getImei());
        		intent.putExtra("nearbymsg_whatsup", devices.get(position).getWhatsup());
        		intent.setClass(getActivity(), SdcNearbyMsgView.class);
        		startActivity(intent);
			} else {//1.2.other device: show chat view or popup menu 
				if (!hasLanAddr) {
					// Without an IMEI the toast warns that messaging is not supported, yet the
					// message screen is still opened.
					if (TextUtils.isEmpty(devices.get(position).getImei())) {
						Toast.makeText(getActivity(), 
								R.string.nearbyMsgNotSupported,
								Toast.LENGTH_SHORT).show();
					}
					
					Intent intent = new Intent();
            		intent.putExtra("nearbymsg_avatar", devices.get(position).getAvatar());
            		intent.putExtra("nearbymsg_ip", devices.get(position).getIp());
            		intent.putExtra("nearbymsg_intro", devices.get(position).getIntro());
            		intent.putExtra("nearbymsg_username", devices.get(position).getUsername());
            		intent.putExtra("nearbymsg_imei", devices.get(position).getImei());
            		intent.putExtra("nearbymsg_whatsup", devices.get(position).getWhatsup());
            		intent.setClass(getActivity(), SdcNearbyMsgView.class);
            		startActivity(intent);
				} else {
					// The popup anchors on the row's status text view.
					showDeviceMenu(view.findViewById(R.id.anyness_contact_whatsup),
							position);
				}
			}
		}
	}
	
	/**
	 * Closes any open help dialog first, so only one shows at a time; build or show failures are
	 * logged.
	 */
	protected void showHtmlHelp(String htmlfile) {
		if (infoDialog != null) {
    		if (infoDialog.isShowing()) {
				infoDialog.dismiss();
			}
    		infoDialog = null;
    	}
		try {
			PushDialog.PushDialogBuilder helpBuilder = new PushDialog.PushDialogBuilder(getActivity());
			// For example, a Chinese locale with nearby_not_found.html loads
			// /android_asset/cn/nearby_not_found.html.
			helpBuilder.setWebPath("/android_asset/" + assetDir + htmlfile);
			helpBuilder.setNegativeButton(R.string.okTxt, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			
			infoDialog = helpBuilder.create();
			infoDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds saved contacts to devices without clearing it, so callers that want a fresh list clear
	 * it first.
	 */
	void loadContacts() {
		SyncDatabase localDB = new SyncDatabase(getActivity());
		localDB.open();
		List<SyncRecord> records = 
				localDB.getContactsExcept(SdcUtils.getDeviceId2(getActivity()));
		localDB.close();
		for (SyncRecord record : records) {
			// Only records with a path become entries; the path is stored as the device's IMEI
			// field, which the matching in addOrUpdateDevice and parseBuddies uses.
			if (!TextUtils.isEmpty(record.getPath())) {
				// Saved contacts have empty SSID and IP, so the adapter and click handler treat
				// them as reachable only through messaging.
				DeviceInfo device = new DeviceInfo("", record.getName(), "",
						record.getTitle(), 28003, -1, record.getUuid());
				device.setImei(record.getPath());
				device.setWhatsup(record.getTag());
				device.setMessageCount(record.getModifiedAt());
				device.setSavedContact(true);
				devices.add(device);
			}
		}
		// Sorting and redrawing happen only when the list is non-empty.
		if (devices.size() > 0) {
			Collections.sort(devices, deviceComparator);
			deviceAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Pairs with the registration in onResume; the receiver is only active while the fragment is
	 * resumed.
	 */
	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(networkReceiver);
	}
	
	/**
	 * The action bar buttons belong to the activity and are shared with other pages, so this page
	 * rewires their listeners and visibility each time the menu is prepared.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		if (getActivity() != null) {
			RippleView search = (RippleView) getActivity().findViewById(R.id.sdc_main_ab_search);
			RippleView invite = (RippleView) getActivity().findViewById(R.id.sdc_main_ab_invite);
			RippleView more = (RippleView) getActivity().findViewById(R.id.sdc_main_ab_more);
			RippleView log = (RippleView) getActivity().findViewById(R.id.sdc_main_ab_log);
			RippleView cloud = (RippleView) getActivity().findViewById(R.id.sdc_main_ab_cloud);
			
			// Clears listeners that other pages may have set on buttons this page hides.
			search.setOnClickListener(null);
			log.setOnClickListener(null);
			invite.setOnClickListener(this);
			more.setOnClickListener(this);
			
			if (search.getVisibility() != View.GONE) {
				search.setVisibility(View.GONE);
			}
			if (invite.getVisibility() != View.VISIBLE) {
				invite.setVisibility(View.VISIBLE);
			}
			if (log.getVisibility() != View.GONE) {
				log.setVisibility(View.GONE);
			}
			if (cloud.getVisibility() != View.GONE) {
				cloud.setVisibility(View.GONE);
			}
			if (more.getVisibility() != View.VISIBLE) {
				more.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Registers for connectivity changes and new-host broadcasts, and restarts the scanner if
	 * Wi‑Fi info is present.
	 */
	@Override
	public void onResume() {
		super.onResume();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		intentFilter.addAction("nearby_service_newhost");
		// The permission argument means only senders holding A2AnearbyService.BROADCAST_PERMISSION
		// can deliver to this receiver.
		getActivity().registerReceiver(networkReceiver, intentFilter, A2AnearbyService.BROADCAST_PERMISSION, null);
		
		String wifiSsid = SdcUtils.getWifiInfo(getActivity(), 0);
		if (!TextUtils.isEmpty(wifiSsid)) {
			startScanThread();
		}
	}
	
	//handle Connectivity-Change
	public BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        // Handles two actions: connectivity changes, which restart or stop the nearby machinery,
        // and new-host broadcasts, which add a device; any exception is logged so the receiver
        // never throws.
        @Override
        public void onReceive(Context context, Intent intent) {
            try { 
            	String action = intent.getAction();
                
                // Broadcasts can arrive while the fragment is detaching, when the view lookups
                // below would fail.
                if (action == null 
                		|| getActivity() == null) {
					return;
				}

                if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                	ImageView cardImage = (ImageView) getView()
                			.findViewById(R.id.nearby_card_img);

					TextView cardTitle = (TextView) getView()
							.findViewById(R.id.nearbyHeaderTxt);
					
					// With noInterrupt on, only the header text changes and the service is neither
					// started nor stopped.
					if (noInterrupt) {
						cardTitle.setText((getResources()
								.getString(R.string.pref_nearby_nointerrupt)));
					} else {
					
						String wifiSsid = SdcUtils.getWifiInfo(context, 0);
						// Wi‑Fi is up: the old binding is dropped, the service restarts if needed,
						// it is bound again, and a new scan starts.
						if (!TextUtils.isEmpty(wifiSsid)) {
							cardImage.setImageResource(R.drawable.h_wifi_on);
							progressBar.setVisibility(View.VISIBLE);
							
							WifiManager wifi = (WifiManager) getActivity()
									.getApplicationContext()
									.getSystemService(Context.WIFI_SERVICE);
							String ssid = wifi.getConnectionInfo().getSSID();
							ssid = ssid.replace("\"", "");
							
							// Unbinding first means the service gets the what=11 message before
							// the new binding sends what=10 again.
							if (serviceBound) {
								unbindNearbyService();
							}
							deviceAdapter.notifyDataSetChanged();
							
							//restart service
							if (!A2AnearbyService.isRunning()) {
								// Starts the service only when it is not running, or when its
								// stored local value differs from the current one.
								A2AnearbyService.setLocalIp(wifiSsid);
								Intent svcIntent = new Intent(getActivity(),
										A2AnearbyService.class);
								getActivity().startService(svcIntent);
							} else {
								if (!wifiSsid.equals(A2AnearbyService.getLocalIp())) {
									Intent svcIntent = new Intent(getActivity(),
											A2AnearbyService.class);
									getActivity().stopService(svcIntent);
									
									A2AnearbyService.setLocalIp(wifiSsid);
									getActivity().startService(svcIntent);
								}
							}
							
							// Rebinding happens in every Wi‑Fi-up case, even when the running
							// service was kept.
							Intent bindService = new Intent(getActivity(),
								A2AnearbyService.class);
							serviceBound = getActivity().bindService(bindService,
									serviceConnection, Context.BIND_AUTO_CREATE);
							
							startScanThread();
							
							// After five seconds, message 0 hides the spinner and shows either the
							// list or the not-found help.
							uiHandler.sendEmptyMessageDelayed(0, 5000);
							
							cardTitle.setText(getResources()
									.getString(R.string.searchDevNearby, ssid));
							
					        cardInfoView.setVisibility(View.INVISIBLE);
							
							return;
						} else {
							// Wi‑Fi is down: the service is unbound and stopped, and the list is
							// rebuilt from saved contacts only, since LAN entries cannot be
							// reached.
							cardImage.setImageResource(R.drawable.h_wifi_off);
							progressBar.setVisibility(View.INVISIBLE);
							
							unbindNearbyService();
							
							if (A2AnearbyService.isRunning()) {
								//stop service
								Intent svcIntent = new Intent(getActivity(),
										A2AnearbyService.class);
								getActivity().stopService(svcIntent);
							}
							
							cardTitle.setText(R.string.wifiNotConnect);
							// Clearing before loadContacts matters because loadContacts appends.
							devices.clear();
							deviceAdapter.notifyDataSetChanged();
							
							loadContacts();
							
							if (devices.size() > 0) {
								listLayout.setVisibility(View.VISIBLE);
					    		infoLayout.setVisibility(View.GONE);
							} else {
								listLayout.setVisibility(View.GONE);
					    		infoLayout.setVisibility(View.VISIBLE);
							}
							
				        	RelativeLayout nearbyDevsLayout = (RelativeLayout) getActivity()
				        			.findViewById(R.id.main_ui_nearbyLayout);
				        	TextView nearbyDevsTxt = (TextView) getActivity()
				        			.findViewById(R.id.main_nearby_devsTxt);
				        	nearbyDevsTxt.setText("");
			        		nearbyDevsLayout.setVisibility(View.GONE);
			        		
							return;
						}
					}
				} else if (action.equals(
						"nearby_service_newhost")) {
					// New-host extras map onto a DeviceInfo; m_status becomes its state, so the
					// service can report a host as already connecting or connected.
					Bundle b = intent.getExtras();
					DeviceInfo device = new DeviceInfo(
							b.getString("m_ssid"),
							b.getString("m_username"),
							b.getString("m_ipAddr"),
							b.getString("m_userintro"),
							b.getInt("m_port"),
							b.getInt("m_networkId"),
							b.getString("m_avatar"));
					
					device.setImei(b.getString("m_imei"));
					device.setWhatsup(b.getString("m_whatsup"));
					device.setState(b.getInt("m_status"));
					
					addOrUpdateDevice(device);
					return;
				}
				
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    
    /**
     * Starts a scanner unless one is already running; a dead scanner is joined and replaced, and a
     * live one is left alone.
     */
    void startScanThread() {
    	if (scanThread == null) {
    		// The static running check stops a second scanner from starting when another owner
    		// already runs one.
    		if (!NearbyHostScanner.isRunning()) {
				scanThread = new NearbyHostScanner(getActivity());
				scanThread.start();
			}
		} else {
			// join on a finished thread returns at once; it is here so the old thread is fully
			// done before the field is replaced.
			if (!scanThread.isAlive()) {
				try {
					scanThread.join();
				} catch (InterruptedException e) {
				}
				scanThread = new NearbyHostScanner(getActivity());
				scanThread.start();
			}
		}
    }
    
    /**
     * Merges one device into the list, then updates the header, the badge and the visible views.
     */
    void addOrUpdateDevice(DeviceInfo whoNew) {
    	if (getActivity() == null) {
    		return;
    	}

    	boolean isExisting = false;
    	DeviceInfo whoOld = null;
    	// Without an IMEI, a device is a duplicate when its IP is already in the list.
    	if (TextUtils.isEmpty(whoNew.getImei())) {
			for (DeviceInfo device : devices) {
				if (whoNew.getIp().equals(device.getIp())) {
					isExisting = true;
					break;
				}
			}
		} else {
			// With an IMEI, only the first entry with that IMEI is checked: the same non-empty IP
			// means it is already listed, and a new non-empty IP makes that entry the one to
			// replace.
			for (DeviceInfo device : devices) {
				if (whoNew.getImei().equals(device.getImei())) {
					if (!TextUtils.isEmpty(whoNew.getIp())
							&& whoNew.getIp().equals(device.getIp()))
					{
						isExisting = true;
						break;
					}
					
					if (!TextUtils.isEmpty(whoNew.getIp())) {
						whoOld = device;
					}
					break;
				}
			}
	    	// For example, a saved contact with no IP and a message count of 3 later found on the
	    	// LAN with an IP: the new entry takes the count 3 and the saved one is removed.
	    	if (whoOld != null) {
	    		//replace the old entry with the new one
	    		whoNew.setMessageCount(whoOld.getMessageCount());
				devices.remove(whoOld);
			}
		}
    	
		// Only an added entry re-sorts the list and rewrites the header count; duplicates skip
		// this.
		if (!isExisting) {
			devices.add(whoNew);
			Collections.sort(devices, deviceComparator);
			deviceAdapter.notifyDataSetChanged();
			
			TextView headerTxt = (TextView) getView().findViewById(R.id.nearbyHeaderTxt);
        	headerTxt.setText(getResources().getString(R.string.devNearbyTxt, devices.size()));
        	
		}
		
		// The badge sits in the activity layout and may be absent; a failure is only logged.
		try {
  		 	RelativeLayout nearbyDevsLayout = (RelativeLayout) getActivity()
        			.findViewById(R.id.main_ui_nearbyLayout);
    		TextView nearbyDevsTxt = (TextView) getActivity()
    				.findViewById(R.id.main_nearby_devsTxt);
    		nearbyDevsTxt.setText(""+devices.size());
    		nearbyDevsLayout.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (listLayout.getVisibility() != View.VISIBLE) {
			listLayout.setVisibility(View.VISIBLE);
    		infoLayout.setVisibility(View.GONE);
		}
		
		progressBar.setVisibility(View.INVISIBLE);
		
		// A help dialog about not finding devices is out of date once one appears, so it is
		// closed.
		if (infoDialog != null) {
			if (infoDialog.isShowing()) {
				infoDialog.dismiss();
			}
			infoDialog = null;
		}
    }
    
    /**
     * Shows the per-device actions: messaging needs an IMEI, and contents transfer needs Wi‑Fi
     * plus a LAN IP.
     */
    private void showDeviceMenu(View whatsupView, final int position) {
    	PopupMenu userPopup = new PopupMenu(getActivity(), whatsupView);
    	MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.popupmenu_nearby, userPopup.getMenu());
        
        // Same reflection as in onActivityCreated, forcing icons in this popup.
        try {
            Field[] fields = userPopup.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(userPopup);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper
                            .getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod(
                            "setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }    
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        userPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
            	if (item.getItemId() == R.id.popupNearbyMessage) {
            		// devices is read at click time by position, so a list changed while the popup
            		// was open may map the position to another device.
            		if (TextUtils.isEmpty(devices.get(position).getImei())) {
            			Toast.makeText(getActivity(), 
            					R.string.nearbyMsgNotSupported,
            					Toast.LENGTH_SHORT).show();
					} else {
						Intent intent = new Intent();
						intent.putExtra("nearbymsg_avatar", devices.get(position).getAvatar());
						intent.putExtra("nearbymsg_ip", devices.get(position).getIp());
						intent.putExtra("nearbymsg_intro", devices.get(position).getIntro());
						intent.putExtra("nearbymsg_username", devices.get(position).getUsername());
						intent.putExtra("nearbymsg_imei", devices.get(position).getImei());
						intent.putExtra("nearbymsg_whatsup", devices.get(position).getWhatsup());
						intent.setClass(getActivity(), SdcNearbyMsgView.class);
						startActivity(intent);
						
					}
					
				} else if (item.getItemId() == R.id.popupNearbyContents) {
					// No Wi‑Fi info on this phone: transfer is refused before the device is
					// checked.
					String wifiSsid = SdcUtils.getWifiInfo(getActivity(), 0);
					if (TextUtils.isEmpty(wifiSsid)){
						Toast.makeText(getActivity(), 
								getResources()
								.getString(R.string.nearbyNoWifi),
								Toast.LENGTH_LONG).show();
					} else {
						// The device has no LAN IP, so it is not on this network; the toast names
						// this phone's network from getWifiInfo index 1.
						if (TextUtils
								.isEmpty(devices.get(position)
										.getIp()))
						{
							Toast.makeText(getActivity(),
									getResources()
											.getString(
													R.string.notSameWifi,
													SdcUtils.getWifiInfo(
															getActivity(), 1)),
									Toast.LENGTH_LONG).show();
						} else {
							// State 0 asks to connect; state 2 switches to page 0 to choose files;
							// state 1 ignores the tap while a request is pending.
							switch (devices.get(position).getState())
							{
							case 0:
								showConnectDialog(position);
								break;
							case 2:
								sdcCallback.switchPage(0);
								Toast.makeText(getActivity(),
										getResources()
										.getString(R.string.tapfile2send),
										Toast.LENGTH_SHORT).show();
								break;
							case 1:
								break;
							}
						}
					}
				}
                // Returning false leaves further handling of the item to the popup's defaults.
                return false;
            }
        });

        userPopup.show();
    	
    }
    
    /**
     * Asks the user to confirm connecting to the device at position; any error building or showing
     * the dialog is logged.
     */
    void showConnectDialog (final int position) {
    	try{
        	AlertDialog.Builder adb = SdcUtils.createDialogBuilder(getActivity());
        	
    		String connTxt = getResources().getString(R.string.connToUserTxt,
    				devices.get(position).getUsername());
    		    		
        	adb.setTitle(R.string.connectTxt);
        	adb.setMessage(connTxt);
        	
        	adb.setPositiveButton(R.string.yesTxt, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg, int arg1) {
					arg.dismiss();
					
					// The state is set to 1 before sending, so the row shows connecting;
					// sendConnectRequest resets it to 0 on failure.
					devices.get(position).setState(1);
					
					sendConnectRequest(devices.get(position));
					deviceAdapter.notifyDataSetChanged();
					
				}
        	});
        	
        	adb.setNegativeButton(R.string.cancelTxt, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					arg0.dismiss();
					
					// Cancel puts this device back to state 0.
					devices.get(position).setState(0);
					deviceAdapter.notifyDataSetChanged();
				}
			});
        	adb.setOnKeyListener(new DialogInterface.OnKeyListener() {
  			  @Override
  			  public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
  			    // Back resets every device in state 1, not only this one, covering entries left
  			    // connecting.
  			    if (keyCode == KeyEvent.KEYCODE_BACK) {
  			    	boolean changed = false;
	            	
	            	for (int index= 0; index < devices.size(); index++) {
	            		if (devices.get(index).getState() == 1) {
	            			devices.get(index).setState(0);
	            			changed = true;
	            		}
	            	}
	            	
	            	if (changed) {
                		deviceAdapter.notifyDataSetChanged();
                	}
  			    }
  			    // Returning false lets the dialog handle Back and close as usual.
  			    return false;
  			  }
  			});

        	AlertDialog ad = adb.create();
        	// Tapping outside cancels the dialog without running either button, so the state stays
        	// as it was.
        	ad.setCanceledOnTouchOutside(true);
        	ad.show();
        	
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Creates the waiting dialog and its timeout timer only when isInitialize is true and none
     * exists; later calls only update the text and continue the countdown.
     */
    void showWaitingDialog(String waitingTxt, boolean isInitialize) {
    	if (progressDialog == null && isInitialize) {
    		progressDialog = new ProgressDialog(getActivity());
    		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    		progressDialog.setCancelable(true);
    		progressDialog.setOnDismissListener(new DialogInterface
    				.OnDismissListener() {
    			
    			@Override
    			public void onDismiss(DialogInterface dialog) {
    				// progressDialog is still set only when the user ended the wait; the reply and
    				// timeout paths null it when they close the dialog.
    				if (progressDialog != null) {
    					if (progressDialog.isShowing()) {
    						progressDialog.dismiss();
    					}
    					
    					countdownSeconds = 0;
    					// The abandoned target's IP is remembered so that a late reply from it is
    					// ignored.
    					if (!ignoredHosts.contains(selectedDevice.getIp())) {
							ignoredHosts.add(selectedDevice.getIp());
						}
    					
    					if (refreshTimer != null) {
    						refreshTimer.cancel();
    						refreshTimer.purge();
    						refreshTimer = null;
    					}
    					progressDialog = null;
    				}
    				
    				// Whatever closed the dialog, every device in state 1 goes back to 0.
    				boolean changed = false;
                	
                	for (int index= 0; index < devices.size(); index++) {
                		if (devices.get(index).getState() == 1) {
                			devices.get(index).setState(0);
                			changed = true;
                		}
                	}
                	
                	if (changed) {
                		deviceAdapter.notifyDataSetChanged();
                	}
    			}
    		});
    		
    		if (refreshTimer != null) {
				refreshTimer.cancel();
				refreshTimer.purge();
				refreshTimer = null;
			}
    		//start new timer task
			refreshTimer = new Timer();
			// Posts code 2 after 30 000 ms, matching the 30-second countdown shown in the text.
			refreshTimer.schedule(new MessageTask(2), 30000);
    	}
    	
    	if (progressDialog != null) {
    		progressDialog.setMessage(waitingTxt);
		
    		if (!progressDialog.isShowing()) {
    			progressDialog.show();
    		}
    		
    		// Each call lowers the count and posts code 1 one second later; the count stops at 0
    		// because no message is posted then.
    		if (countdownSeconds > 0) {
    			countdownSeconds--;
    			uiHandler.sendEmptyMessageDelayed(1, 1000);
    		}
    	}
    }
    
    /**
     * Adds server buddies not yet listed, marked recommended, then decides whether the list needs
     * the install header.
     */
    protected void parseBuddies(JSONArray buddies) {
    	if (buddies != null) {
			boolean hasNearbyOutside = false;
			
			String imei = SdcUtils.getDeviceId2(getActivity());
			JSONObject buddy;
			try {
				for (int i = 0; i < buddies.length(); i++) {
					buddy = buddies.optJSONObject(i);
					
					// This device's own account entry is skipped by comparing device ids.
					if (imei.equals(buddy.getString("imei"))) {
						continue;
					}
					
					hasNearbyOutside = true;//found a device other than this one
					
					boolean existingDevice = false;
					
					// A buddy already listed by IMEI, such as a saved contact, is not added again.
					for (DeviceInfo device : devices) {
						if (buddy.getString("imei").equals(device.getImei())) {
							existingDevice = true;
							break;
						}
					}
					
					if (existingDevice) {
						continue;
					} else {
						// The nickname falls back to the email when empty; a missing key throws
						// and ends the whole loop, silently, through the catch below.
						String username = buddy.getString("nick");
						if (TextUtils.isEmpty(username)) {
							username = buddy.getString("email");
						}
						// The intro joins brand and model with no separator; a buddy has no SSID
						// or IP, so it is listed as reachable only through messaging.
						DeviceInfo device = new DeviceInfo("", username, "", 
								buddy.getString("brand") + buddy.getString("model"), 
								-1, -1, buddy.getString("avatar"));
						device.setImei(buddy.getString("imei"));
						device.setWhatsup(buddy.getString("whatsup"));
						device.setState(0);
						// The recommended flag makes the adapter show the header above the first
						// such row.
						device.setRecommended(true);
						addOrUpdateDevice(device);
						
						hasNearbyOutside = true;
					}
				}
			} catch (JSONException e) {
			} catch (Exception e) {
			}
			
			// Only this phone's own account entry, or nothing, came back and the list holds
			// exactly one device, so the install header is shown instead.
			if (!hasNearbyOutside && devices.size() == 1) {
				showRecommended = true;
			}
		} else {
			// No buddies array in the response is handled like an empty one.
			if (devices.size() == 1) {
				showRecommended = true;
			}
		}
    }
    
    
    /**
     * Network errors are ignored; the list keeps local and saved entries only.
     */
    private Response.ErrorListener createErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };
    }
    
    private Response.Listener<JSONObject> createBuddiesListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
            	// optJSONArray gives null when the key is missing, which parseBuddies treats as no
            	// buddies.
            	JSONArray buddies = response.optJSONArray("buddies");
                
            	parseBuddies(buddies);

            }
        };
    }
    
    /**
     * Serves both the more and invite popups; returning false leaves further handling to the
     * popup's defaults.
     */
    private class MoreMenuListener implements PopupMenu.OnMenuItemClickListener {
    	@Override
    	public boolean onMenuItemClick(MenuItem item) {
    		switch (item.getItemId()) {
    		case R.id.popupAbNearbyManage:
    			Intent contactsIntent = new Intent();
                contactsIntent.setClass(getActivity(), SdcManageContacts.class);
                getActivity().startActivity(contactsIntent);
    			break;
    		// Refresh needs Wi‑Fi info; it shows the spinner and starts a scanner only if none is
    		// running.
    		case R.id.popupAbNearbyRefresh:
    			String wifiSsid = SdcUtils.getWifiInfo(getActivity(), 0);
    			if (TextUtils.isEmpty(wifiSsid)) {
					Toast.makeText(getActivity(), R.string.wifiNotConnect, Toast.LENGTH_SHORT)
						.show();
				} else {
					progressBar.setVisibility(View.VISIBLE);
					
					// Nothing here hides the spinner again; addOrUpdateDevice and uiHandler
					// message 0 do.
					startScanThread();
				}
    			break;
    		case R.id.popupLocalInvite:
    			Intent inviteIntent = new Intent();
                inviteIntent.setClass(getActivity(), A2AinviteFriend.class);
                startActivity(inviteIntent);
    			break;
    		// Opens the system chooser to share the app's text.
    		case R.id.popupStore:
        		Intent shareIntent = new Intent(Intent.ACTION_SEND);
        		shareIntent.setType("text/plain");
        		shareIntent.putExtra(Intent.EXTRA_SUBJECT,
        				getResources()
        					.getString(R.string.shareSubject));
        		shareIntent.putExtra(Intent.EXTRA_TEXT,
        				getResources()
        					.getString(R.string.shareContent));
        		startActivity(Intent.createChooser(shareIntent,
        				getResources()
        					.getString(R.string.shareTitle)));
                break;
    		case R.id.popupDeveloper:
    			// Failure to open the page, for example with no browser, is ignored.
    			try {
    				Intent vintent = new Intent(Intent.ACTION_VIEW,
                			  Uri.parse("http://www.developer.example/"));
            		startActivity(vintent);
    			} catch (Exception e) {
        		}
    			break;
    		}
    		return false;
    	}
    }
}
