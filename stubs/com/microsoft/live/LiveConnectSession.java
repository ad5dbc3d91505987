/* Stand-in for the Microsoft Live SDK's LiveConnectSession: the signed-in session the stand-in sign-in hands out.
 * It carries the app context, which locates the local folder that plays the drive (see LiveConnectClient). */
package com.microsoft.live;

import android.content.Context;

public class LiveConnectSession {
	final Context context;

	LiveConnectSession(Context context) {
		this.context = context;
	}
}
