/*
 * Hosts ImagePagerFragment full-screen under an overlaid action bar and passes the launching
 * intent's extras to it as arguments, such as the image list and start position. When a fragment
 * with the same tag already exists, for instance after recreation, it is reused rather than built
 * anew.
 */
package com.norletor.anyness;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.Window;

import com.valsadex.softdatacable.R;

public class A2AimageActivity extends ActionBarActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		getSupportActionBar().setBackgroundDrawable(
				new ColorDrawable(getResources().getColor(R.color.appPrimaryColor)));
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		String fragClzName = ImagePagerFragment.class.getSimpleName();
		Fragment f = getSupportFragmentManager().findFragmentByTag(fragClzName);
		if (f == null) {
			f = new ImagePagerFragment();
			f.setArguments(getIntent().getExtras());
		}
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, f, fragClzName).commit();
	}

	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return true;
	}
}
