package com.welvirel.tl.ss.music.nowPlaying;

import androidx.fragment.app.FragmentManager;

import com.welvirel.tl.sspro.music.nowPlaying.NowPlayingPagerAdapter;

/**
 * Pages of the player screen, one per queued song; each page shows the song at its POSITION.
 */
public class PlaylistPagerAdapter extends NowPlayingPagerAdapter {
    public PlaylistPagerAdapter(NowPlayingActivity activity, FragmentManager fm) {
        super(activity, fm);
    }
}
