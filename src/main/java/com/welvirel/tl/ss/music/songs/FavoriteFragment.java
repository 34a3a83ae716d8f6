package com.welvirel.tl.ss.music.songs;

import android.annotation.SuppressLint;

import com.welvirel.tl.ss.main.favorite.FavoriteListFragment;
import com.welvirel.tl.sspro.music.songs.SongFragment;

/**
 * A song list filtered by the page that opened it: callFromClass is the caller's tag (favourites,
 * genre or playlist) and adapterValue the id of the genre or playlist.
 */
@SuppressLint("ValidFragment")
public class FavoriteFragment extends SongFragment {
    /**
     * The favourite songs (playlist id -2).
     */
    public FavoriteFragment() {
        this(FavoriteListFragment.TAG, "-2");
    }

    public FavoriteFragment(String callFromClass, String adapterValue) {
        super(callFromClass, adapterValue);
    }
}
