package com.welvirel.tl.sspro.music.launcherActivity;

import android.app.Activity;

import androidx.fragment.app.FragmentManager;

/** The sspro name of the main screen's pager adapter. */
public class MainPagerAdapter extends com.welvirel.tl.ss.music.launcherActivity.MainPagerAdapter {
    public MainPagerAdapter(FragmentManager fragmentManager, String[] titles, Activity activity) {
        super(fragmentManager, titles, activity);
    }
}
