/*
 * Runs a chat screen with one peer, identified by the id in the launching intent. loadPeerData
 * reads the intent, creates or refreshes the peer's contact row, loads stored messages into the
 * shared messages list and binds A2AnearbyService. Outgoing text goes through sendMessage, which
 * stores and shows it, then sends it either to the service over a Messenger (when a remote IP is
 * known) or to the server through sendMessageToServer. Incoming messages reach
 * handleIncomingMessage from either IncomingHandler or the broadcast receiver. The messages list,
 * adapter and messageStore are created in onCreate and must exist before loadPeerData runs.
 */
package com.norletor.anyness;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.Vibrator;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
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
import com.valsadex.softdatacable.R;
import com.valsadex.util.SdcUtils;
import com.norletor.apdatacable.A2AnearbyService;
import com.norletor.softsync.SyncDatabase;
import com.norletor.widgets.CircularImageView;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.h;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdcNearbyMsgView extends ActionBarActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	/**
	 * Static, so these values are shared by every instance of this screen; each call to
	 * loadPeerData overwrites the peer fields.
	 */
	static boolean serviceReady = false;
	private static String myImei;
	private static String peerImei;
	private static String remoteIp;
	private static boolean serviceBound = false;
	private static String userEmail;
	/**
	 * Set true in onResume and false in onPause; other code reads it through isChatResumed.
	 */
	private static boolean isResumed = false;
	
	public static boolean isChatResumed() {
		return isResumed;
	}
	
	/**
	 * Takes a bundle keyed with the nearbymsg_ prefix. A message from the open peer is shown only
	 * here, not written to messageStore, and the device vibrates for 100 ms. A message from anyone
	 * else, or any message while peerImei is null, goes to a notification instead.
	 */
	public void handleIncomingMessage(Bundle data) {
		String sender = data.getString("nearbymsg_imei");
		if (peerImei == null || !peerImei.equals(sender)) {
			// Another contact's message is not this chat's: it is notified as when no chat is open.
			SdcUtils.showNearbyMessageNotification(this, data.getString("nearbymsg_username"), sender,
				data.getString("nearbymsg_avatar"), "", data.getString("nearbymsg_content"),
				messageStore.getContact(sender), "", "");
			return;
		}
		// Sender first, this device second, matching the adapter's test: a record whose account id
		// equals myImei is drawn as outgoing.
		UserRecord user = new UserRecord(
			data.getString("nearbymsg_imei"),
			myImei,
			data.getString("nearbymsg_username"),
			data.getString("nearbymsg_avatar"),
			data.getString("nearbymsg_content"),
			System.currentTimeMillis()
		);
		
		messages.add(user);
		adapter.notifyDataSetChanged();
		scrollToBottom();
		
		Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(100L);
	}
	
	/**
	 * Reads the peer from the current intent, so onNewIntent must call setIntent before calling
	 * this. The username extra must be non-empty, because its first character becomes the avatar
	 * letter. peerImei must be non-null, because it is tested with endsWith.
	 */
	private void loadPeerData() {
		String avatarUuid = getIntent().getStringExtra("nearbymsg_avatar");
		remoteIp = getIntent().getStringExtra("nearbymsg_ip");
		String model = getIntent().getStringExtra("nearbymsg_intro");
		String username = getIntent().getStringExtra("nearbymsg_username");
		peerImei = getIntent().getStringExtra("nearbymsg_imei");
		String whatsup = getIntent().getStringExtra("nearbymsg_whatsup");
		
		myImei = SdcUtils.getDeviceId2(this);

		((TextView)findViewById(R.id.sdc_nearby_msgUsername)).setText(username);
		((TextView)findViewById(R.id.sdc_nearby_msgDevModel)).setText(model);
		((TextView)findViewById(R.id.nearbymsg_noavatar_txt)).setText("" + Character.toUpperCase(username.charAt(0)));
		final RelativeLayout noAvatarLayout = (RelativeLayout)findViewById(R.id.nearbymsg_avatar_noPicLayout);
		final ImageView avatarView = (ImageView) findViewById(R.id.nearbymsg_avatar);
		
		// A missing own profile is replaced by a placeholder whose fields all hold the localized
		// unknown text, so later getName and getUuid calls still return values.
		myProfile = messageStore.getContact(myImei);
		if (myProfile == null) {
			String unknown = getResources().getString(R.string.unknown);
			myProfile = new SyncRecord("", unknown, unknown,
				unknown, "", unknown,
				System.currentTimeMillis(), "", System.currentTimeMillis());
		}
		userEmail = myProfile.getEmail();

		// Insert-or-update keyed by the peer id. A new peer is also registered through addBuddy.
		// For an existing contact, the status text is replaced only when the intent carries a
		// non-empty one, so an empty extra keeps the old tag.
		SyncRecord user = messageStore.getContact(peerImei);
		if (user == null) {
			user = new SyncRecord(peerImei, username, "", model, "", avatarUuid,
				System.currentTimeMillis(), whatsup, 0L);
			messageStore.insertContact(user);
			Agent.getInstance().getApiClient().addBuddy(peerImei);
		} else {
			user.setUuid(avatarUuid);
			user.setTimestamp(System.currentTimeMillis());
			user.setTitle(model);
			user.setName(username);
			user.setTag(TextUtils.isEmpty(whatsup) ? user.getTag() : whatsup);
			messageStore.updateContact(user);
		}

		// Ids ending in _desktop always show the fixed desktop icon. Other peers load the avatar
		// from their uuid, and a failed load swaps in the letter placeholder.
		if (peerImei.endsWith("_desktop")) {
			avatarView.setImageResource(R.drawable.ic_my_desktop);
			avatarView.setVisibility(View.VISIBLE);
			noAvatarLayout.setVisibility(View.GONE);
		} else if (!TextUtils.isEmpty(avatarUuid)) {
			String avatarUrl = ServerUrls.buildAvatarUrl(avatarUuid, userEmail);
			ImageLoader.getInstance().displayImage(avatarUrl, avatarView, imageOptions, new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view,
						com.nostra13.universalimageloader.core.assist.FailReason failReason) {
					noAvatarLayout.setVisibility(View.VISIBLE);
					avatarView.setVisibility(View.GONE);
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					avatarView.setVisibility(View.VISIBLE);
					noAvatarLayout.setVisibility(View.GONE);
				}
			});
		} else {
			noAvatarLayout.setVisibility(View.VISIBLE);
			avatarView.setVisibility(View.GONE);
		}
		
		RippleView back = (RippleView) findViewById(R.id.nearbymsg_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The parent task stack is rebuilt when the system asks for it or when the screen
				// was opened with the nearby-message action, for example from a notification.
				// Otherwise it navigates up in the existing task.
				Intent upIntent = NavUtils.getParentActivityIntent(SdcNearbyMsgView.this);
				if (NavUtils.shouldUpRecreateTask(SdcNearbyMsgView.this, upIntent)
					|| "com.valsadex.softdatacable.nearby.message".equals(getIntent().getAction())) {
					TaskStackBuilder.create(SdcNearbyMsgView.this)
						.addNextIntentWithParentStack(upIntent).startActivities();
					finish();
				} else {
					NavUtils.navigateUpTo(SdcNearbyMsgView.this, upIntent);
				}
			}
		});
		
		// The service is started only when a local Wi-Fi address is found, and that address is
		// handed to it first. Binding happens here too, and onServiceConnected then sends the
		// connect request.
		String ip = SdcUtils.getWifiInfo(this, 0);
		if (!TextUtils.isEmpty(ip)) {
			if (!A2AnearbyService.isRunning()) {
				A2AnearbyService.setLocalIp(ip);
				startService(new Intent(this, A2AnearbyService.class));
			}
			serviceBound = bindService(new Intent(this, A2AnearbyService.class),
				serviceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The second argument of -1L is passed as-is to getMessages; the stored rows are appended
		// after anything already in the list.
		for (UserRecord message : messageStore.getMessages(peerImei, -1L)) {
			messages.add(message);
		}
		
		adapter.notifyDataSetChanged();
		scrollToBottom();
	}
	
	/**
	 * The selection is posted to the list so it runs after the list has laid out the newly added
	 * rows.
	 */
	private void scrollToBottom() {
		if (adapter.getCount() > 0) {
			messageList.post(new Runnable() {
				@Override
				public void run() {
					messageList.setSelection(adapter.getCount() - 1);
				}
			});
		}
	}
	
	/**
	 * Wraps the numeric code between two copies of the marker string. For example, 1002 becomes
	 * marker, then "1002", then marker, which sendMessage later recognizes and parses back.
	 */
	protected void sendCommand(int commandCode) {
		sendMessage("@#sdc#@nearby!ZAD-=!" + commandCode + "@#sdc#@nearby!ZAD-=!");
	}
	
	/**
	 * If a remote IP is known but the service is not connected, it rebinds and queues message
	 * 10010 with the text, 500 ms later. handler then calls this method again, repeating until
	 * serviceMessenger is set. A null argument does nothing.
	 */
	protected void sendMessage(String whatsup) {
		if (whatsup != null) {
			if (!TextUtils.isEmpty(remoteIp) && serviceMessenger == null) {
				// Not connected yet: bind and retry shortly.
				serviceBound = bindService(new Intent(this, A2AnearbyService.class),
					serviceConnection, Context.BIND_AUTO_CREATE);
				Message message = handler.obtainMessage();
				message.what = 10010;
				Bundle data = new Bundle();
				data.putString("msgContent", whatsup);
				message.obj = data;
				handler.sendMessageDelayed(message, 500L);
				return ;
			}
			
			// Parse if it is a command.
			String content = whatsup;
			UserRecord user;
			int command = -1;
			// A command needs the marker at both ends. replaceAll strips every copy of it, and a
			// remainder that is not an integer leaves command at -1, which getActionLabel still
			// receives.
			if (whatsup.startsWith("@#sdc#@nearby!ZAD-=!") && whatsup.endsWith("@#sdc#@nearby!ZAD-=!")) {
				String actionStr = whatsup.replaceAll("@#sdc#@nearby!ZAD-=!", "");
				try {
					command = Integer.parseInt(actionStr);
				} catch (Exception ex) {
				}
				
				// The stored and displayed record holds the readable label, while content (what is
				// sent) may be changed back to the raw marked text below.
				content = SdcUtils.getActionLabel(this, command);
				user = new UserRecord(
					myImei,
					peerImei,
					myProfile.getName(),
					myProfile.getUuid(),
					content,
					System.currentTimeMillis()
				);
				if (!peerImei.endsWith("_desktop")) {
					// Mobile peers get the raw command, desktop peers its label.
					content = whatsup;
				}
			} else {
				user = new UserRecord(
					myImei,
					peerImei,
					myProfile.getName(),
					myProfile.getUuid(),
					content,
					System.currentTimeMillis()
				);
			}
			
			// The message is added to the list and written to the database before any send is
			// tried, so it stays visible even when delivery later fails.
			messages.add(user);
			messageStore.insertNearbyMessage(user);
			adapter.notifyDataSetChanged();
			scrollToBottom();
			
			Bundle data = new Bundle();
			data.putString("nearbymsg_remoteIp", remoteIp);
			data.putString("nearbymsg_content", content);
			data.putString("nearbymsg_username", myProfile.getName());
			data.putString("nearbymsg_imei", myProfile.getPath());
			data.putString("nearbymsg_avatar", myProfile.getUuid());
			data.putString("nearbymsg_model", SdcUtils.getDeviceName());

			// With no remote IP, the message goes through the server. Otherwise it is message 110
			// to the service, and if the service throws RemoteException it falls back to the
			// server.
			if (TextUtils.isEmpty(remoteIp)) {
				sendMessageToServer(data);
			} else {
				Message msgSend = Message.obtain(); 
				msgSend.what = 110;
				msgSend.obj = data;
				try {
					serviceMessenger.send(msgSend);
				} catch (RemoteException ex) {
					sendMessageToServer(data);
				}
			}
			
			// Runs after the command itself has been sent. 1001 opens a web page in the browser
			// with the user's email as a query parameter, ignoring any failure to start it; 1002
			// opens the reset-password confirmation.
			if (command == 1001) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app.example/home/?email=" + userEmail));
					startActivity(intent);
				} catch (Exception ex) {}
			} else if (command == 1002) {
				showResetPasswordDialog();
			}
		}
	}
	
	/**
	 * Volley success callback that does nothing; sendMessageToServer uses it to ignore the
	 * server's reply.
	 */
	public Response.Listener<JSONObject> createEmptyResponseListener() {  
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
			}  
		};  
	}

	public Response.ErrorListener createNoopErrorListener() {  
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}  
		};  
	}
	
	/**
	 * Send out a message to someone and relay it via server.
	 */
	public void sendMessageToServer(Bundle data) {
		// Builds a payload with from set to myImei, to set to a one-element array holding
		// peerImei, content set to an object with fields content, fn, fa and fm taken from the
		// bundle, type 100 and an empty extra.
		JSONObject postData = new JSONObject();
		JSONObject content = new JSONObject();
		try {
			content.put("content", data.getString("nearbymsg_content"));
			content.put("fn", data.getString("nearbymsg_username"));
			content.put("fa", data.getString("nearbymsg_avatar"));
			content.put("fm", data.getString("nearbymsg_model"));
			JSONArray recipients = new JSONArray();
			recipients.put(peerImei);
			postData.put("from", myImei);
			postData.put("to", recipients);
			postData.put("content", content);
			postData.put("type", 100);
			postData.put("extra", "");
		} catch (JSONException ex) {
			// If the JSON cannot be built, nothing is sent and the caller is not told.
			ex.printStackTrace();
			return ;
		}
		
		// Both listeners are no-ops, so a failed relay leaves no trace in the UI; the message is
		// already stored and shown.
		Agent.getInstance().getApiClient()
			.sendNotification(createNoopErrorListener(), createEmptyResponseListener(), postData);
	}
	
	public MenuClickListener menuClickListener;
	/**
	 * Runs on the main looper. Only code 10010, the delayed resend queued by sendMessage, is
	 * handled; its Bundle carries the text under msgContent.
	 */
	public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg){
            switch (msg.what) {
            case 10010:
            	String whatsup = ((Bundle)msg.obj).getString("msgContent");
            	SdcNearbyMsgView.this.sendMessage(whatsup);
            	break;
            }
            // Also removes any still-queued message with the same code and the same object,
            // compared by identity.
            removeMessages(msg.what, msg.obj);
        }
    };
	private ProgressDialog progressDialog;

	/**
	 * On confirm, the reset request is sent with the user's email and this device's id. Any
	 * spinner already showing is replaced by a new non-cancelable one, which the response and
	 * error listeners dismiss.
	 */
	private void showResetPasswordDialog() {
		AlertDialog.Builder builder = SdcUtils.createDialogBuilder(this);
		builder.setMessage("\n" + getResources().getString(R.string.confirmResetPwdTxt, userEmail) + "\n");
		builder.setPositiveButton(R.string.okTxt, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int which) {
				dialog.dismiss();
				
				Agent.getInstance().getApiClient().resetPassword(userEmail, SdcUtils.getDeviceId2(SdcNearbyMsgView.this),
					createResetPasswordResponseListener(), createResetErrorListener());
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				progressDialog = new ProgressDialog(SdcNearbyMsgView.this);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setCancelable(false);
				progressDialog.setMessage(getResources().getString(R.string.resetPasswd));
				progressDialog.show();
			}
		});
		
		builder.setNegativeButton(R.string.cancelTxt, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	/**
	 * Acts on the row chosen in onItemClick, read through selectedPosition. The bounds check skips
	 * the action if the list has shrunk since the menu opened, for example after onNewIntent
	 * cleared it.
	 */
	private class MenuClickListener implements PopupMenu.OnMenuItemClickListener {
		@Override
		@SuppressLint("NewApi")
		public boolean onMenuItemClick(MenuItem item) {
			if (selectedPosition < messages.size()) {
				switch (item.getItemId()) {
				case R.id.popupLinkMessage:
					// The record's getAvatarUrl value is what gets opened as a link; an empty
					// value does nothing, and a failure to start an activity is ignored.
					if (!TextUtils.isEmpty(messages.get(selectedPosition).getAvatarUrl())) {
						try {
							Intent viewIntent = new Intent("android.intent.action.VIEW", 
								Uri.parse(messages.get(selectedPosition).getAvatarUrl()));
							startActivity(viewIntent);
						} catch (Exception e) {
						}
					}
					break;
					
				case R.id.popupCopyMessage:
					// Uses the content clipboard from Honeycomb on and the older text clipboard
					// below it; either way the message text is copied and a toast confirms it.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
						final android.content.ClipboardManager clipboard =
							(android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
						ClipData clip = ClipData.newPlainText("SDC", messages.get(selectedPosition).getWhatsup());
						clipboard.setPrimaryClip(clip);
					} else {
						final android.text.ClipboardManager clipboard =
							(android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
						clipboard.setText(messages.get(selectedPosition).getWhatsup());
					}
					Toast.makeText(SdcNearbyMsgView.this, R.string.messageCopied, Toast.LENGTH_SHORT).show();
					break;
					
				case R.id.popupDeleteMessage:
					// The stored row is deleted by the message's timestamp before the in-memory
					// row is removed by position.
					messageStore.deleteMessagesAt(messages.get(selectedPosition).getTimestamp());
					messages.remove(selectedPosition);
					adapter.notifyDataSetChanged();
					break;
					
				}
			}
			return false;
		}
	}

	/**
	 * IncomingHandler handles all the messages sent back by a service.
	 */
	private class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Receives the service's replies through replyMessenger. Code 100 marks the service
			// ready, and code 120 carries a message bundle that goes to handleIncomingMessage, the
			// same path broadcast messages take.
			switch (msg.what) {
			case 100:
				serviceReady = true;
				break;

			case 120:
				Bundle data = (Bundle) msg.obj;
				handleIncomingMessage(data);
				break;

			}
			
			removeMessages(msg.what, msg.obj);
		}
	}

	/**
	 * Handles the reset reply. Only a status of exactly Ok with a passwd field gives a result. The
	 * formatted text is shown as a message from the open peer under the localized desktop name,
	 * because the bundle's id equals peerImei, which handleIncomingMessage accepts.
	 */
	public Response.Listener<JSONObject> createResetPasswordResponseListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				
				// A reply with no status, or any status other than Ok, only closes the spinner.
				String status = response.optString("status", null);
				if (status != null && status.equals("Ok")) {
					try {
						String password = response.getString("passwd");
						String content = String.format(
							getResources().getString(R.string.resetPasswdContent), userEmail, password);
						Bundle data = new Bundle();
						data.putString("nearbymsg_imei", peerImei);
						data.putString("nearbymsg_username",
							getResources().getString(R.string.desktopTxt));
						data.putString("nearbymsg_avatar", "");
						data.putString("nearbymsg_content", content);
						handleIncomingMessage(data);
					} catch (JSONException ex) {
						ex.printStackTrace();
					}
				}
			}
		};
	}

	/**
	 * On a network or server error, closes the spinner and shows the failure toast.
	 */
	private Response.ErrorListener createResetErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				Toast.makeText(SdcNearbyMsgView.this, R.string.resetPasswdFailure,
					Toast.LENGTH_SHORT).show();
			}
		};
	}

	private MessageAdapter adapter;
	/**
	 * Position of the row whose popup menu is open, set in onItemClick and read by
	 * MenuClickListener.
	 */
	private int selectedPosition;
	private ListView messageList;
	private SyncDatabase messageStore;
	EmojiEditText inputText;
	h emojiPopup;
	/**
	 * This device's own contact row, or the placeholder built in loadPeerData; used for the sender
	 * name and avatar on outgoing messages.
	 */
	private SyncRecord myProfile;
	private DisplayImageOptions imageOptions;

	/**
	 * Buttons are matched by comparing the clicked view with findViewById results; the input field
	 * case also shows the keyboard after adjusting the popup.
	 */
	@Override
	public void onClick(View view) {
		if (view == findViewById(R.id.nearby_msg_emoji)) {
			if (!emojiPopup.e()) {
				if (emojiPopup.f()) {
					emojiPopup.g();
				}
				emojiPopup.c();
			}
		} else if (view == findViewById(R.id.nearby_msg_more)) {
			if (!emojiPopup.f()) {
				if (emojiPopup.e()) {
					emojiPopup.g();
				}
				emojiPopup.d();
			}
		} else if (view == inputText) {
			if (emojiPopup.e() || emojiPopup.f()) {
				emojiPopup.g();
			}
			showKeyboard();
		} else if (view == findViewById(R.id.nearby_msg_record)) {
			// The record button only shows a toast.
			Toast.makeText(this, R.string.featureLater, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The order matters: the store is opened and the adapter and list are set up before
	 * loadPeerData, which reads the store, fills the adapter and scrolls. isDesktop is read after
	 * it, because loadPeerData is what sets peerImei.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sdc_nearby_msgview);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(getResources().getColor(R.color.appPrimaryColorDark));
		}
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.sdc_nearby_msgview_toolbar);
		setSupportActionBar(toolbar);
		
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		
		imageOptions = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.conn_user_avatar_1).showImageOnFail(R.drawable.conn_user_avatar_1)
			.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();  
		SdcUtils.initImageLoader(this);

		messageStore = new SyncDatabase(this);
		messageStore.open();
		
		final RippleView recordButton = (RippleView)findViewById(R.id.nearby_msg_record);
		final RippleView sendButton = (RippleView)findViewById(R.id.nearby_msg_send);
		// Empty input is ignored; after a send, the field is cleared, which also switches the
		// buttons back through the text watcher.
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String content = inputText.getText().toString();
				if (!TextUtils.isEmpty(content)) {
					sendMessage(content);
					inputText.setText("");
				}
			}
		});
		recordButton.setOnClickListener(this);
		inputText = (EmojiEditText) findViewById(R.id.nearby_msg_content);
		inputText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
			}

			@Override
			public void beforeTextChanged(CharSequence charSequence, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int arg1,
					int arg2, int arg3) {
				// A non-empty field shows the send button in place of the record button, and an
				// empty one reverses it; the visibility checks avoid redundant updates on each
				// keystroke.
				if (!TextUtils.isEmpty(charSequence)) {
					if (sendButton.getVisibility() != View.VISIBLE) {
						recordButton.setVisibility(View.GONE);
						sendButton.setVisibility(View.VISIBLE);
					}
				} else {
					if (sendButton.getVisibility() != View.GONE) {
						recordButton.setVisibility(View.VISIBLE);
						sendButton.setVisibility(View.GONE);
					}
				}
			}
		});
		inputText.setOnClickListener(this);
		
		adapter = new MessageAdapter(this, R.layout.sdc_nearby_msg, messages);
		messageList = (ListView) findViewById(R.id.nearby_msgs_list);
		messageList.setAdapter(adapter);
		messageList.setOnItemClickListener(this);
		
		loadPeerData();

		findViewById(R.id.nearby_msg_emoji).setOnClickListener(this);
		findViewById(R.id.nearby_msg_more).setOnClickListener(this);
		
		final boolean isDesktop = peerImei.endsWith("_desktop");
		emojiPopup = h.a.a(findViewById(android.R.id.content).getRootView())
			.a(new com.vanniktech.emoji.listeners.OnSoftKeyboardCloseListener() {
				@Override
				public void onKeyboardClose() {
					emojiPopup.g();
				}
			})
			
			.a(new com.vanniktech.emoji.listeners.OnEmojiPopupShownListener() {
				@Override
				public void onEmojiPopupShown() {
				}
			})
			
			.a(new com.vanniktech.emoji.listeners.OnSoftKeyboardOpenListener() {
				@Override
				public void onKeyboardOpen(int arg0) {
				}
			})
			
			.a(new com.vanniktech.emoji.b.a() {
				// The command callback forwards the code to sendCommand, and the string callback
				// shows the text as a long toast.
				@Override
				public void a(int command) {
					sendCommand(command);
				}

				@Override
				public void a(String message) {
					Toast.makeText(SdcNearbyMsgView.this,
						message, Toast.LENGTH_LONG).show();
				}
			})
			
			.a(inputText, isDesktop);
		emojiPopup.a();
		
		menuClickListener = new MenuClickListener();
	}
	
	/**
	 * Before unbinding, message 13 is sent with replyMessenger attached; a RemoteException is
	 * ignored so unbinding still happens. serviceBound is cleared so a second call does nothing.
	 */
	private void unbindMessageService() {
		if (serviceBound) {
			if (serviceMessenger != null) {
				try {
					Message disconnsrv = Message.obtain(null, 13);
					disconnsrv.replyTo = replyMessenger;
					serviceMessenger.send(disconnsrv);
				} catch (RemoteException ex) {
				}
			}
			unbindService(serviceConnection);
			serviceBound = false;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		emojiPopup.b();
		if (serviceBound) {
			unbindMessageService();
		}
		// The database opened in onCreate is closed here, after the service has been unbound.
		if (messageStore != null) {
			messageStore.close();
		}
	}
	
	/**
	 * Offers to open the message link, or to copy or delete the message.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (position < messages.size()) {
			selectedPosition = position;
			PopupMenu menu = new PopupMenu(this, view.findViewById(R.id.nearbymsg_fromTimeTxt));
			getMenuInflater().inflate(R.menu.popupmenu_message, menu.getMenu());
			// Link and copy are mutually exclusive: a record with a non-empty getAvatarUrl offers
			// opening it, and any other record offers copying its text. Delete is left as
			// inflated.
			if (!TextUtils.isEmpty(messages.get(position).getAvatarUrl())) {
				menu.getMenu().findItem(R.id.popupLinkMessage).setVisible(true);
				menu.getMenu().findItem(R.id.popupCopyMessage).setVisible(false);
			} else {
				menu.getMenu().findItem(R.id.popupLinkMessage).setVisible(false);
				menu.getMenu().findItem(R.id.popupCopyMessage).setVisible(true);
			}
			menu.setOnMenuItemClickListener(menuClickListener);
			menu.show();
		}
	}

	/**
	 * When the popup is showing, Back closes it and the keyboard and returns false. Otherwise it
	 * navigates up the same way as the toolbar back button before passing the key on to the
	 * superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (emojiPopup != null && (emojiPopup.e() || emojiPopup.f())) {
				emojiPopup.g();
				hideKeyboard();
				
				return false;
			} else {
				Intent upIntent = NavUtils.getParentActivityIntent(this);
				if (NavUtils.shouldUpRecreateTask(this, upIntent)
					|| "com.valsadex.softdatacable.nearby.message".equals(getIntent().getAction())) {
					TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
					finish();
				} else {
					NavUtils.navigateUpTo(this, upIntent);
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * setIntent must come before loadPeerData, because it reads getIntent. Clearing the list first
	 * keeps the previous peer's messages from mixing with the new peer's.
	 */
	@Override
    protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);

		messages.clear();
		adapter.notifyDataSetChanged();
		loadPeerData();
    }

	/**
	 * The receiver is registered only between onResume and onPause, so broadcast messages reach
	 * this screen only while it is in front.
	 */
	@Override
	public void onPause() {
		super.onPause();
		isResumed = false;
		unregisterReceiver(messageReceiver);
	}
	
	/**
	 * Only senders holding A2AnearbyService.BROADCAST_PERMISSION can deliver the new-message
	 * action to messageReceiver.
	 */
	@Override
	public void onResume() {
		super.onResume();
		isResumed = true;
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.valsadex.softdatacable.newgcmmsg");
		registerReceiver(messageReceiver, filter, A2AnearbyService.BROADCAST_PERMISSION, null);
	}
	
	/**
	 * Draws each UserRecord as a bubble aligned right for this device's messages and left for the
	 * peer's, with a date header on the first message of each day.
	 */
	private class MessageAdapter extends ArrayAdapter<UserRecord> {
		private List<UserRecord> items;
		/**
		 * Date header text per position; it is rewritten on every getView call, so stale entries
		 * are replaced when rows are drawn again.
		 */
		private HashMap<Integer, String> dateLabels = new HashMap<Integer, String>();  
		private int smallPadding;
		private int largePadding;
		
		public MessageAdapter(Context context, int textViewResourceId,
				List<UserRecord> objects) {
			super(context, textViewResourceId, objects);
			this.items = objects;
			smallPadding = getResources().getDimensionPixelOffset(R.dimen.padding8);
			largePadding = getResources().getDimensionPixelOffset(R.dimen.padding18);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Recycled rows are reused, so each branch below sets both layouts' visibility, the
			// background, the padding and the alignment again.
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) SdcNearbyMsgView.this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				view = inflater.inflate(R.layout.sdc_nearby_msg, null);
			}

			UserRecord user = items.get(position);
			if (user != null) {
				LinearLayout toLayout = (LinearLayout) view.findViewById(R.id.nearbymsg_avatar_toLayout);
				LinearLayout fromMeLayout = (LinearLayout) view.findViewById(R.id.nearbymsg_avatar_fromLayout);
				LinearLayout contentLayout = (LinearLayout) view.findViewById(R.id.nearbymsg_contentLayout);
				if (user.getAccountId().equals(myImei)) {
					toLayout.setVisibility(View.GONE);
					fromMeLayout.setVisibility(View.VISIBLE);
					contentLayout.setBackgroundResource(R.drawable.nearbymsg_out_bg);
					// Outgoing bubbles get the larger padding on the right and incoming ones on
					// the left, mirroring the in and out backgrounds.
					contentLayout.setPadding(smallPadding, smallPadding, largePadding, smallPadding);
					RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					contentParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					contentLayout.setLayoutParams(contentParams);
					
					((TextView) view.findViewById(R.id.nearbymsg_fromavatar_noavatar_txt)).setText("" + 
						Character.toUpperCase(myProfile.getName().charAt(0)));
					final CircularImageView avatarView = (CircularImageView) view.findViewById(R.id.nearbymsg_fromavatarView);
					final RelativeLayout noAvatarLayout = (RelativeLayout) view.findViewById(R.id.nearbymsg_fromavatar_noPicLayout);
					
					if (!TextUtils.isEmpty(myProfile.getUuid())) {
						String avatarUrl = ServerUrls.buildAvatarUrl(myProfile.getUuid(), userEmail);
						ImageLoader.getInstance().displayImage(avatarUrl, avatarView, imageOptions, new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view) {
							}
							
							@Override
							public void onLoadingFailed(String imageUri, View view,
									com.nostra13.universalimageloader.core.assist.FailReason failReason) {
							}
							
							@Override
							public void onLoadingComplete(String imageUri, View view,
									Bitmap loadedImage) {
								avatarView.setVisibility(View.VISIBLE);
								noAvatarLayout.setVisibility(View.GONE);
							}
						});
					} else {
						noAvatarLayout.setVisibility(View.VISIBLE);
						avatarView.setVisibility(View.GONE);
					}
				} else {
					toLayout.setVisibility(View.VISIBLE);
					fromMeLayout.setVisibility(View.GONE);
					contentLayout.setBackgroundResource(R.drawable.nearbymsg_in_bg);
					contentLayout.setPadding(largePadding, smallPadding, smallPadding, smallPadding);
					RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					contentParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					contentLayout.setLayoutParams(contentParams);
					
					((TextView) view.findViewById(R.id.nearbymsg_avatar_noavatar_txt)).setText("" + 
						Character.toUpperCase(user.getTag().charAt(0)));
					final CircularImageView avatarView = (CircularImageView) view.findViewById(R.id.nearbymsg_avatarView);
					final RelativeLayout noAvatarLayout = (RelativeLayout) view.findViewById(R.id.nearbymsg_avatar_noPicLayout);
					
					// Incoming rows use the same desktop-icon rule as the header. Otherwise the
					// record's getDevice value is the avatar id, and an empty one shows the letter
					// placeholder.
					if (user.getAccountId().endsWith("_desktop")) {
						avatarView.setImageResource(R.drawable.ic_my_desktop);
						avatarView.setVisibility(View.VISIBLE);
						noAvatarLayout.setVisibility(View.GONE);
					} else if (!TextUtils.isEmpty(user.getDevice())) {
						String avatarUrl = ServerUrls.buildAvatarUrl(user.getDevice(), userEmail);
						ImageLoader.getInstance().displayImage(avatarUrl, avatarView, imageOptions, new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view) {
							}
							
							@Override
							public void onLoadingFailed(String imageUri, View view,
									com.nostra13.universalimageloader.core.assist.FailReason failReason) {
							}
							
							@Override
							public void onLoadingComplete(String imageUri, View view,
									Bitmap loadedImage) {
								avatarView.setVisibility(View.VISIBLE);
								noAvatarLayout.setVisibility(View.GONE);
							}
						});
					} else {
						noAvatarLayout.setVisibility(View.VISIBLE);
						avatarView.setVisibility(View.GONE);
					}
				}
				
				TextView whatsup = (TextView) view.findViewById(R.id.nearbymsg_contentTxt);
				TextView fromTime = (TextView) view.findViewById(R.id.nearbymsg_fromTimeTxt);
				TextView lastDate = (TextView) view.findViewById(R.id.nearbymsg_lastDateTxt);

				whatsup.setText(user.getWhatsup());
				String datestamp = DateFormat.getDateInstance(DateFormat.MEDIUM,
					Locale.getDefault()).format(new Date(user.getTimestamp()));
				
				// Show the date label only on the first message of each day.
				if (position != 0) {
					String previousDatestamp = DateFormat.getDateInstance(DateFormat.MEDIUM,
						Locale.getDefault()).format(new Date(items.get(position - 1).getTimestamp()));
					
					// Example: messages on days A, A and B get headers A, empty and B, because
					// each date is compared with the previous row's formatted date, and an empty
					// entry hides the header.
					if (!datestamp.equals(previousDatestamp)) {
						dateLabels.put(position, datestamp);
					} else {
						dateLabels.put(position, "");
					}
				} else {
					dateLabels.put(position, datestamp);
				}
				
				if (TextUtils.isEmpty(dateLabels.get(position))) {
					lastDate.setVisibility(View.GONE);
				} else {
					lastDate.setVisibility(View.VISIBLE);
					lastDate.setText(dateLabels.get(position));
				}
				
				// Each row always shows its own time of day, independent of the date header.
				fromTime.setText(DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.getDefault())
					.format(new Date(user.getTimestamp())));
			}

			return view;
		}
	}

	/**
	 * Message 90 carries the remote IP and this device's id. It is sent only from
	 * onServiceConnected, after serviceMessenger has been set.
	 */
	private void sendConnectRequest() {
		Message message = Message.obtain();
		message.what = 90;
		Bundle bundle = new Bundle();
		bundle.putString("nearbymsg_remoteIp", remoteIp);
		bundle.putString("nearbymsg_fromimei", SdcUtils.getDeviceId2(this));
		message.obj = bundle;
		try {
			serviceMessenger.send(message);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Passed as replyTo in the 12 and 13 messages so the service can answer through
	 * IncomingHandler.
	 */
	private Messenger replyMessenger = new Messenger(new IncomingHandler());
	
	  private Messenger serviceMessenger = null;
	private List<UserRecord> messages = new ArrayList<UserRecord>();
	  /**
	   * On connect, wraps the binder in a Messenger, sends code 12 with replyMessenger and then
	   * the connect request. A disconnect clears serviceMessenger, which makes sendMessage rebind
	   * and retry.
	   */
	  private ServiceConnection serviceConnection = new ServiceConnection() {
	      @Override
	      public void onServiceConnected(ComponentName name, IBinder service) {
	          serviceMessenger = new Messenger(service);
	          try {
	              Message message = Message.obtain(null, 12);
	              message.replyTo = replyMessenger;
	              serviceMessenger.send(message);
	              if (serviceBound) {
		              sendConnectRequest();
	              }
	          } catch (RemoteException e) {
	              e.printStackTrace();
	          }
	      }

	      @Override
	      public void onServiceDisconnected(ComponentName name) {
	          serviceMessenger = null;
	      }
	  };
	  
	  /**
	   * Forces the soft keyboard for the focused view, switches the window to resize mode and
	   * scrolls to the newest message.
	   */
	  private void showKeyboard() {
		InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		View focusedView = this.getCurrentFocus();
		if (focusedView != null) {
			inputManager.showSoftInputFromInputMethod(focusedView.getWindowToken(), InputMethodManager.SHOW_FORCED);
		}
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		scrollToBottom();
	}
	
	/**
	 * Hides the keyboard for the focused view and sets the window so the keyboard stays hidden.
	 */
	private void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager)getSystemService(
			Context.INPUT_METHOD_SERVICE);
		View focusedView = this.getCurrentFocus();
		if (focusedView != null) {
			inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
		}
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	/**
	 * Passes the extras of each new-message broadcast to handleIncomingMessage, which also decides
	 * whether the message belongs to this chat.
	 */
	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!TextUtils.isEmpty(action) && "com.valsadex.softdatacable.newgcmmsg".equals(action)) {
				Bundle data = intent.getExtras();
				handleIncomingMessage(data);
			}
		}
	};
}
