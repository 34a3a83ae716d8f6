package com.welvirel.tl.ss.music.nowPlaying;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.sspro.music.nowPlaying.NowPlayingFragment;

/**
 * Pages of the player screen, one per queued song; each page shows the song at its POSITION.
 */
public class PlaylistPagerAdapter extends FragmentStatePagerAdapter {
    private final NowPlayingActivity activity;
    private final Common application;

    public PlaylistPagerAdapter(NowPlayingActivity activity, FragmentManager fm) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.activity = activity;
        application = (Common) activity.getApplicationContext();
    }

    @Override
    public int getCount() {
        // The page count follows the live queue while the service runs, else the activity's
        // restored songs. A NullPointerException from either source gives zero pages.
        try {
            if (application.isRunning()) {
                return application.getMusicService().getSongList().size();
            } else {
                return activity.queueSongs.size();
            }
        } catch (NullPointerException e) {
            return 0;
        }
    }

    @Override
    public Fragment getItem(int position) {
        Fragment page = new NowPlayingFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("POSITION", position);
        page.setArguments(bundle);
        return page;
    }
}
