package com.welvirel.tl.ss.music.songs;

import android.content.Context;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.adapters.EdgeRowAdapter;
import com.welvirel.tl.ss.music.model.Song;

import java.util.ArrayList;

/**
 * Song rows of the edge panel's song tab. Tapping a row plays the listed songs from that row;
 * inside the overlay service (fromService) the panel is told to refresh as well.
 */
public class SongAdapter extends EdgeRowAdapter<Song> {
    private final boolean fromService;

    public SongAdapter(Context context, boolean fromService) {
        super(context);
        this.fromService = fromService;
    }

    public void setSongs(ArrayList<Song> songs) {
        setItems(songs);
    }

    @Override
    protected String titleOf(Song song) {
        return song.title;
    }

    @Override
    protected String subtitleOf(Song song) {
        return song.artist;
    }

    @Override
    protected void onItemClick(int position) {
        ((Common) context.getApplicationContext()).getAppCache().playSongs(items, position);
        if (fromService) {
            sendListChanged();
        }
    }
}
