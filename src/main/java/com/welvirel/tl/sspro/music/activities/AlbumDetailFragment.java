/*
 * Fills the inherited song list with one album's songs, reading the album id from the
 * SELECTION_VALUE argument. The songs are queried from MediaStore by ALBUM_ID and ordered by
 * TRACK. The query runs synchronously in onCreateView, after the base view has been created.
 */
package com.welvirel.tl.sspro.music.activities;

import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.welvirel.tl.ss.music.activities.SongListFragment;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.utils.LibraryQuery;

import java.util.ArrayList;

/**
 * The songs of one album (argument SELECTION_VALUE, the album id), opened over the player from a
 * page's "go to album" entry.
 */
public class AlbumDetailFragment extends SongListFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // With no arguments, the query is run for album id 0.
        long albumId = getArguments() != null ? getArguments().getLong("SELECTION_VALUE") : 0;
        setSongs(loadAlbumSongs(albumId));
        return rootView;
    }

    private ArrayList<Song> loadAlbumSongs(long albumId) {
        try {
            return LibraryQuery.readSongs(requireContext().getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, LibraryQuery.SONG_PROJECTION, MediaStore.Audio.Media.ALBUM_ID + "=?",
                    new String[]{String.valueOf(albumId)}, MediaStore.Audio.Media.TRACK));
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }
}
