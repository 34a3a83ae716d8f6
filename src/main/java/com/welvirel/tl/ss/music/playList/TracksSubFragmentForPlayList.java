/*
 * Reads PLAYLIST_ID from its arguments and loads that playlist's songs from the library once, when
 * the view is created.
 */
package com.welvirel.tl.ss.music.playList;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.welvirel.tl.ss.music.activities.SongListFragment;
import com.welvirel.tl.ss.music.utils.LibraryQuery;

/**
 * The tracks of one playlist (argument PLAYLIST_ID), laid over the host screen.
 */
public class TracksSubFragmentForPlayList extends SongListFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // With no arguments the id falls back to 0, which is queried like any other id.
        long playlistId = getArguments() != null ? getArguments().getLong("PLAYLIST_ID") : 0;
        setSongs(LibraryQuery.query("PLAYLISTS", String.valueOf(playlistId)));
        return rootView;
    }
}
