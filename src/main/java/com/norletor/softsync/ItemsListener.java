/*
 * Converts each entry of a Live listing's "data" array into a RemoteItem and appends it to a list
 * supplied at construction. Whoever holds that list sees the items once the owner's busy flag is
 * cleared. A failure, whether an error object or an exception, sets errorCode 2005 and a message,
 * then logs it.
 */
package com.norletor.softsync;

import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;
import com.microsoft.live.LiveOperationListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class ItemsListener implements LiveOperationListener {
			final SyncWorker owner;
			private final ArrayList items;

			ItemsListener(SyncWorker parent, ArrayList items) {
				owner = parent;
				this.items = items;
			}

			@Override
			public void onComplete(LiveOperation operation) {
				JSONObject result = operation.getResult();
				if (result.has("error")) {
					JSONObject error = result.optJSONObject("error");
					String message = error.optString("message");
					String code = error.optString("code");
					owner.errorCode = 2005;
					
					owner.errorMessage = (code + ": " + message);
					owner.setBusy(false);
					owner.logMessage(owner.errorMessage, owner.errorCode);
				} else {
					JSONArray jsonItems = result.optJSONArray("data");

					// Convert the array of JSONObject to an array of RemoteItem
					for (int i = 0; i < jsonItems.length(); i++) {
						JSONObject jsonItem = jsonItems.optJSONObject(i);
						RemoteItem item = RemoteItem.fromJson(jsonItem);
						// Items are appended without clearing the list first, so a reused list
						// keeps its earlier entries. The raw ArrayList type means element types
						// are not checked.
						items.add(item);
					}
				}

				owner.setBusy(false);
			}

			@Override
			public void onError(LiveOperationException exception,
					LiveOperation operation) {
				owner.errorCode = 2005;
				owner.errorMessage = exception.getMessage();

				owner.setBusy(false);
				owner.logMessage(owner.errorMessage, owner.errorCode);
			}
		}
