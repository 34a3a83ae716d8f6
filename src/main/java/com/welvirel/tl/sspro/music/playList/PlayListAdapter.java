package com.welvirel.tl.sspro.music.playList;

import android.content.Context;

import com.welvirel.tl.ss.music.model.Playlist;
import com.welvirel.tl.ss.music.playList.PlaylistAdapterSv;

import java.util.ArrayList;

/**
 * The playlist list of the edge panel's playlist tab.
 */
public class PlayListAdapter extends PlaylistAdapterSv {
    public PlayListAdapter(Context context) {
        super(context);
    }

    public void refresh() {
        notifyDataSetChanged();
    }
}
