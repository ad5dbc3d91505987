/*
 * Feeds the main screen's pager from the UI's fragments list, reading its size and entries
 * whenever the pager asks, so the list has to hold every page in order.
 */
package com.valsadex.sdc.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

class MainPagerAdapter extends FragmentPagerAdapter {
    final SdcMainUi ui;

    MainPagerAdapter(SdcMainUi context, FragmentManager fragmentManager) {
        super(fragmentManager);
        this.ui = context;
    }

    @Override
    public int getCount() {
        return this.ui.fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return this.ui.fragments.get(position);
    }
}
