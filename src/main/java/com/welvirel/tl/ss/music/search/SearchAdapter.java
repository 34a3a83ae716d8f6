/*
 * Turns a mixed list of header Strings, Songs, Albums, ArtistModels and Genres into rows, telling
 * them apart by runtime type. Any object that is not one of the four model types gets the header
 * layout, and only Strings get header text. Taps go through open: a song plays every song in the
 * results starting from it, while an album, artist or genre starts AlbumActivity or ActivityCommon
 * with extras naming it. A long press asks for confirmation, then sets the position on
 * SearchActivity and calls its shareSelection.
 */
package com.welvirel.tl.ss.music.search;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.main.ActivityCommon;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.album.AlbumActivity;
import com.welvirel.tl.ss.music.constants.ListConstants;
import com.welvirel.tl.ss.music.genre.GenreListFragment;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.models.Album;
import com.welvirel.tl.ss.music.models.ArtistModel;
import com.welvirel.tl.ss.music.models.Genre;
import com.welvirel.tl.ss.music.util.MediaUtils;
import com.welvirel.tl.sspro.music.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Search results: a header string before each kind, then its songs (whole rows), albums, artists
 * and genres (half rows). A tap plays the song or opens the album, artist or genre; a long press
 * offers to share the songs the item holds.
 */
public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.ResultHolder> {

    /**
     * These codes only tell onCreateViewHolder which layout to inflate; all non-header types share
     * item_search_result.
     */
    static final int TYPE_HEADER = 0;
    private static final int TYPE_ALBUM = 1;
    static final int TYPE_SONG = 2;
    private static final int TYPE_ARTIST = 3;
    private static final int TYPE_GENRE = 4;

    private final SearchActivity activity;
    /**
     * Headers and results sit in one raw list. setData keeps the caller's list as given and does
     * not notify the view, so new data shows only once the caller notifies the adapter.
     */
    private List data = new ArrayList<>();

    public SearchAdapter(SearchActivity activity) {
        this.activity = activity;
    }

    public void setData(List data) {
        this.data = data;
    }

    @Override
    public int getItemViewType(int position) {
        // Strings, and any other object not matched below, map to TYPE_HEADER.
        Object item = data.get(position);
        if (item instanceof Song) {
            return TYPE_SONG;
        } else if (item instanceof Album) {
            return TYPE_ALBUM;
        } else if (item instanceof ArtistModel) {
            return TYPE_ARTIST;
        } else if (item instanceof Genre) {
            return TYPE_GENRE;
        }
        return TYPE_HEADER;
    }

    @NonNull
    @Override
    public ResultHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_HEADER ? R.layout.item_search_header : R.layout.item_search_result;
        return new ResultHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ResultHolder holder, int position) {
        Object item = data.get(position);
        // Header rows return before any listener is attached, so tapping or long-pressing them
        // does nothing.
        if (item instanceof String) {
            holder.titleText.setText((String) item);
            return;
        }
        if (item instanceof Song) {
            holder.titleText.setText(((Song) item).title);
            holder.subtitleText.setText(((Song) item).artist);
        } else if (item instanceof Album) {
            holder.titleText.setText(((Album) item).name);
            holder.subtitleText.setText(((Album) item).artist);
        } else if (item instanceof ArtistModel) {
            holder.titleText.setText(((ArtistModel) item).name);
            // Artist and genre rows show a fixed label as their subtitle instead of a second name.
            holder.subtitleText.setText(R.string.artist);
        } else if (item instanceof Genre) {
            holder.titleText.setText(((Genre) item).name);
            holder.subtitleText.setText(R.string.genres);
        }
        // The listeners read the adapter position when fired, not the position bound here, so a
        // moved row still opens its own item.
        holder.itemView.setOnClickListener(v -> open(holder.getAdapterPosition()));
        holder.itemView.setOnLongClickListener(v -> {
            confirmShare(holder.getAdapterPosition());
            return true;
        });
    }

    private void open(int position) {
        Object item = data.get(position);
        Common app = (Common) activity.getApplicationContext();
        if (item instanceof Song) {
            // The queue is every Song in the results, in result order, with headers and other
            // kinds left out. For [header, songA, songB, header, album], tapping songB plays
            // [songA, songB] from index 1.
            ArrayList<Song> songs = new ArrayList<>();
            for (Object result : data) {
                if (result instanceof Song) {
                    songs.add((Song) result);
                }
            }
            app.getAppCache().playSongs(songs, songs.indexOf(item));
        } else if (item instanceof Album) {
            Album album = (Album) item;
            Intent intent = new Intent(activity, AlbumActivity.class);
            intent.putExtra(AlbumActivity.EXTRA_ALBUM_ID, album.id);
            intent.putExtra(AlbumActivity.EXTRA_ALBUM_NAME, album.name);
            intent.putExtra(AlbumActivity.EXTRA_ALBUM_ARTIST, album.artist);
            // The art URI is built from the album id; the album's albumArt string is not used
            // here.
            intent.putExtra(AlbumActivity.EXTRA_IMAGE_URI, MediaUtils.getAlbumArtUri(album.id).toString());
            activity.startActivity(intent);
        } else if (item instanceof ArtistModel) {
            ArtistModel artist = (ArtistModel) item;
            Intent intent = new Intent(activity, ActivityCommon.class);
            intent.putExtra("TITLE_FRAGMENT", artist.name);
            // Artists and genres both open ActivityCommon and differ only in CALL_FROM_CLASS, with
            // the id passed as a string in ADAPTER_VALUE.
            intent.putExtra("CALL_FROM_CLASS", ListConstants.ARTIST);
            intent.putExtra("ADAPTER_VALUE", String.valueOf(artist.id));
            activity.startActivity(intent);
        } else if (item instanceof Genre) {
            Genre genre = (Genre) item;
            Intent intent = new Intent(activity, ActivityCommon.class);
            intent.putExtra("TITLE_FRAGMENT", genre.name);
            intent.putExtra("CALL_FROM_CLASS", GenreListFragment.TAG);
            intent.putExtra("ADAPTER_VALUE", String.valueOf(genre.id));
            activity.startActivity(intent);
        }
    }

    private void confirmShare(int position) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.share_search_result)
                .setPositiveButton(R.string.ok, (dialogInterface, which) -> {
                    // selectedIndex must be set before shareSelection runs. The position was taken
                    // at the long press.
                    activity.selectedIndex = position;
                    activity.shareSelection();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    static class ResultHolder extends RecyclerView.ViewHolder {
        final TextView titleText;
        final TextView subtitleText;

        ResultHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.search_item_title);
            subtitleText = itemView.findViewById(R.id.search_item_subtitle);
        }
    }
}
