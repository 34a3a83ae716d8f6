/*
 * Artist list adapter on SelectionAdapter with category ARTIST. Each row shows the artist name and
 * a pluralised song count. A tap opens ActivityCommon with the artist's name, id, art and track
 * count, and CALL_FROM_CLASS set to TAG. The header's sort button calls the fragment's
 * showSortMenu.
 */
package com.welvirel.tl.sspro.music.artists;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvirel.tl.ss.main.ActivityCommon;
import com.welvirel.tl.ss.music.constants.ListConstants;
import com.welvirel.tl.ss.music.models.ArtistModel;
import com.welvirel.tl.sspro.music.R;
import com.welvirel.tl.sspro.music.SelectionAdapter;

import java.util.ArrayList;

/**
 * The artist list of ArtistFragment: a header (count, sort) and one row per artist. A tap opens
 * the artist's songs in ActivityCommon, a long press starts the selection mode.
 */
public class ArtistAdapter extends SelectionAdapter<ArtistModel> {
    /**
     * Sent as CALL_FROM_CLASS when an artist is opened.
     */
    public static final String TAG = ListConstants.ARTIST;

    public ArtistAdapter(ArtistFragment fragment) {
        super(fragment, "ARTIST", R.plurals.artist_count, fragment::showSortMenu);
    }

    public void updateData(ArrayList<ArtistModel> artists) {
        // Keeps the caller's list itself; the selection is not cleared here.
        this.items = artists;
        notifyDataSetChanged();
    }

    @Override
    protected long idOf(ArtistModel artist) {
        return artist.id;
    }

    @Override
    protected ItemHolder createItemHolder(LayoutInflater inflater, ViewGroup parent) {
        return new ArtistHolder(inflater.inflate(R.layout.artist_list_item, parent, false));
    }

    @Override
    protected void bind(ItemHolder holder, ArtistModel artist) {
        ArtistHolder artistHolder = (ArtistHolder) holder;
        artistHolder.name.setText(artist.name);
        // noOfTracks is both the plural selector and the number shown, so 1 and 7 can pick
        // different forms of song_count.
        artistHolder.detail.setText(fragment.getResources().getQuantityString(R.plurals.song_count, artist.noOfTracks, artist.noOfTracks));
    }

    @Override
    protected void open(ArtistModel artist) {
        Intent intent = new Intent(fragment.getContext(), ActivityCommon.class);
        intent.putExtra("TITLE_FRAGMENT", artist.name);
        intent.putExtra("CALL_FROM_CLASS", TAG);
        // The id and the track count are sent as strings, not as numbers.
        intent.putExtra("ADAPTER_VALUE", String.valueOf(artist.id));
        intent.putExtra("FAV_IMG_URI", artist.albumArt);
        intent.putExtra("FAV_NUM_TRACK", String.valueOf(artist.noOfTracks));
        fragment.startActivity(intent);
    }

    class ArtistHolder extends ItemHolder {
        private final TextView name;
        private final TextView detail;

        ArtistHolder(View itemView) {
            super(itemView, R.id.artist_check);
            name = itemView.findViewById(R.id.artist_name);
            detail = itemView.findViewById(R.id.artist_detail);
        }
    }
}
