package com.welvirel.tl.sspro.music.playList;

import android.content.Context;

import com.welvirel.tl.ss.music.playList.PlaylistAdapterSv;

/**
 * The playlist list of the edge panel's playlist tab.
 */
public class PlayListAdapter extends PlaylistAdapterSv {
    public PlayListAdapter(Context context) {
        super(context);
    }
}
