/*
 * Supplies the now-playing pager with one page per queued song. The count comes from the service
 * queue while the service runs, and otherwise from the activity's queueSongs; a null anywhere in
 * that chain yields 0 pages. Each page is a new NowPlayingFragment told its index through a
 * POSITION argument.
 */
package com.welvirel.tl.sspro.music.nowPlaying;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.nowPlaying.NowPlayingActivity;

public class NowPlayingPagerAdapter extends FragmentPagerAdapter {
    /**
     * Holds whichever fragment getItem built most recently and is overwritten on every call.
     */
    Fragment lastCreatedPage;
    private NowPlayingActivity activity;
    private Common application;
    public NowPlayingPagerAdapter(NowPlayingActivity activity, FragmentManager fm) {
        super(fm);
        this.activity=activity;
        application = (Common)Common.getAppContext();
    }

    @Override
    public int getCount() {
        try {
            if(application.isRunning()){
                return application.getMusicService().getQueue().size();
            }else{
                return activity.queueSongs.size();
            }

        }catch (NullPointerException e){
            return 0;
        }
    }

    @Override
    public Fragment getItem(int position) {
        // Each call builds a new page that holds only its POSITION.
        lastCreatedPage=new NowPlayingFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("POSITION", position);
        lastCreatedPage.setArguments(bundle);
        return lastCreatedPage;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only delegates to FragmentPagerAdapter, which detaches the page's fragment rather than
        // removing it.
        super.destroyItem(container, position, object);
    }
}
