package com.valsadex.sdc.ui;

import android.content.Intent;

/**
 * Calls the tab fragments make into the main screen that hosts them.
 */
public interface MainUiCallbacks {
	void switchPage(int index);

	void sendToNearby(String tag, int what, boolean isOnline);

	void showGuide(int height);

	void openNearbyConnection(Intent intent);

	boolean hasGuide();

	void hideGuide();
}
