/* Stand-in for the Microsoft Live SDK's LiveAuthClient. Sign-in is a plain stand-in (no account service here):
 * initialize and login both answer CONNECTED with a session, on the main thread (see LiveConnectClient.deliver). */
package com.microsoft.live;

import android.app.Activity;
import android.content.Context;

public class LiveAuthClient {
	private final Context context;

	public LiveAuthClient(Context context, String clientId) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public void initialize(Iterable<String> scopes, LiveAuthListener listener) {
		answerConnected(listener);
	}

	public void login(Activity activity, Iterable<String> scopes, LiveAuthListener listener) {
		answerConnected(listener);
	}

	private void answerConnected(final LiveAuthListener listener) {
		final LiveConnectSession session = new LiveConnectSession(context);
		LiveConnectClient.deliverAsync(new Runnable() {
			@Override
			public void run() {
				listener.onAuthComplete(LiveStatus.CONNECTED, session, null);
			}
		});
	}
}
