/*
 * Handles incoming cloud messages off the main thread. For a regular message with a sender, it
 * parses the JSON payload and looks up the sender in SyncDatabase. It then either broadcasts the
 * message to a resumed chat screen or posts a notification. Messages whose sender resolves to a
 * contact are stored, and the content is checked for a vibrate command. Any exception is printed
 * and the message is dropped.
 */
package com.norletor.anyness;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.valsadex.util.SdcUtils;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.norletor.softsync.SyncDatabase;

import org.json.JSONObject;

public class A2AgcmIntentService extends IntentService {
	public A2AgcmIntentService() {
		super("A2AgcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		// Send-error and deleted message types fall through with no action; only regular messages
		// with extras are processed.
		if (!extras.isEmpty()) {
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				try {
					String fromUser = extras.getString("fromuser");
					if (!TextUtils.isEmpty(fromUser)) {

						boolean isFromDesktop = false;
						// A sender ending in _desktop is replaced by this device's id plus that
						// suffix before the contact lookup.
						if (fromUser.endsWith("_desktop")) {
							isFromDesktop = true;
							fromUser = SdcUtils.getDeviceId2(A2AgcmIntentService.this) + "_desktop";
						}
						String msg = extras.getString("content");
						// The content extra must be JSON holding fn, fa, fm and content; a missing
						// key throws and skips the rest, while fl is optional.
						JSONObject json = new JSONObject(msg);
						String username = json.getString("fn");
						String avatar = json.getString("fa");
						String fm = json.getString("fm");
						String content = json.getString("content");
						String furl = json.optString("fl");

						SyncDatabase db = new SyncDatabase(A2AgcmIntentService.this);
						db.open();
						SyncRecord record = db.getContact(fromUser);
						String body = SdcUtils.resolveCommandText(A2AgcmIntentService.this, content);
						// The live broadcast is used only while the chat view is resumed and the
						// sender is a known contact; for desktop senders the display fields come
						// from the stored record.
						if (SdcNearbyMsgView.isChatResumed() && record != null) {
							if (isFromDesktop) {
								username = record.getName();
								avatar = record.getUuid();
								fm = record.getTitle();
							}
							Bundle bundle = new Bundle();
							bundle.putString("nearbymsg_content", body);
							bundle.putString("nearbymsg_username", username);
							bundle.putString("nearbymsg_imei", fromUser);
							bundle.putString("nearbymsg_avatar", avatar);
							Intent result_intent = new Intent();
							result_intent.setAction("com.valsadex.softdatacable.newgcmmsg");
							result_intent.putExtras(bundle);
							A2AgcmIntentService.this.sendBroadcast(result_intent);
						} else {
							// The notification tag stays empty unless a contact record supplies
							// one.
							String ntag = "";
							if (record != null) {
								ntag = record.getTag();
							} else {
								if (isFromDesktop) {
									fromUser = SdcUtils.getDeviceId2(A2AgcmIntentService.this) + "_desktop";
									record = db.getContact(fromUser);
								}
							}
							SdcUtils.showNearbyMessageNotification(A2AgcmIntentService.this, 
														username, fromUser, avatar, fm, 
														body, record, "", ntag);
						}
						// Only messages whose sender resolved to a record are saved, stamped with
						// the current time and carrying the fl URL when present.
						if (record != null) {
							UserRecord umsg = new UserRecord(fromUser, SdcUtils.getDeviceId2(A2AgcmIntentService.this), username,
									avatar, body, System.currentTimeMillis());
							if (!TextUtils.isEmpty(furl)) {
								umsg.setAvatarUrl(furl);
							}
							db.insertNearbyMessage(umsg);
						}
						db.close();
						SdcUtils.handleVibrateCommand(A2AgcmIntentService.this, content);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
