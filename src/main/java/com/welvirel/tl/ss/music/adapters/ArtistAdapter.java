/*
 * Gives EdgeRowAdapter the artist name as the title and a pluralised track count as the subtitle.
 * A tap queries that artist's songs and sets them as the queue from index 0, then broadcasts the
 * list change. An artist with no songs leaves the queue and the panel as they were.
 */
package com.welvirel.tl.ss.music.adapters;

import android.content.Context;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.models.ArtistModel;
import com.welvirel.tl.ss.music.utils.LibraryQuery;
import com.welvirel.tl.sspro.music.R;

import java.util.ArrayList;

/**
 * Artist rows of the edge panel's artist tab. Tapping one replaces the play queue with the
 * artist's songs, as a playlist tap does.
 */
public class ArtistAdapter extends EdgeRowAdapter<ArtistModel> {

    public ArtistAdapter(Context context) {
        super(context);
    }

    public void setArtists(ArrayList<ArtistModel> artists) {
        setItems(artists);
    }

    @Override
    protected String titleOf(ArtistModel artist) {
        return artist.name;
    }

    @Override
    protected String subtitleOf(ArtistModel artist) {
        // noOfTracks both picks the plural form and fills it in, so 1 and 12 can read differently.
        return context.getResources().getQuantityString(R.plurals.edge_track_count, artist.noOfTracks, artist.noOfTracks);
    }

    @Override
    protected void onItemClick(int position) {
        // The id is passed as decimal text, the same key form the artist songs page queries with.
        ArrayList<Song> songs = LibraryQuery.query("ARTIST", String.valueOf(items.get(position).id));
        if (songs.size() > 0) {
            ((Common) context.getApplicationContext()).getAppCache().setQueue(songs, 0);
            sendListChanged();
        }
    }
}
