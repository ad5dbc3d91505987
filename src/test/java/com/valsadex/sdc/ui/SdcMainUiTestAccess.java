package com.valsadex.sdc.ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.norletor.anyness.ProfileFragment;
import com.valsadex.softdatacable.R;

/** For tests of other packages: what the main screen starts. */
public final class SdcMainUiTestAccess {
	private SdcMainUiTestAccess() {
	}

	/** Starts the app, taps the avatar row on the Profile tab, and returns the picker intent it starts for result. */
	public static Intent avatarPickIntent() {
		SdcMainUi ui = SdcMainUiTest.launch().get();
		ui.findViewById(R.id.id_indicator_four).performClick();
		((ProfileFragment) ui.fragments.get(3)).getView().findViewById(R.id.profile_avatar).performClick();
		return shadowOf(ui).getNextStartedActivityForResult().intent;
	}
}
