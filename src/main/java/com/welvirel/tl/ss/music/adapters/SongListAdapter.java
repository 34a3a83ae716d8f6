/*
 * Feeds a RecyclerView with one card per song from a list that setSongs replaces as a whole. Each
 * bind copies the song's title and artist into the holder's two text views, which are looked up
 * once when a card is inflated.
 */
package com.welvirel.tl.ss.music.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.sspro.music.R;

import java.util.ArrayList;

/**
 * Cards of the now-playing carousel: one per queued song, showing its title and artist.
 */
public class SongListAdapter extends RecyclerView.Adapter<SongListAdapter.SongHolder> {

    private final Context context;
    /**
     * Starts as an empty list so that getItemCount returns 0 before the first setSongs call
     * instead of failing on null.
     */
    private ArrayList<Song> songs = new ArrayList<>();

    public SongListAdapter(Fragment fragment, Context context) {
        this.context = context;
    }

    public void setSongs(ArrayList<Song> songs) {
        // A null argument becomes an empty list, which keeps songs non-null for getItemCount and
        // onBindViewHolder. The passed list is kept by reference, not copied.
        this.songs = songs != null ? songs : new ArrayList<>();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public SongHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing false attaches to parent only for layout params, because RecyclerView adds the
        // view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_bottom_bar_song, parent, false);
        return new SongHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SongHolder holder, int position) {
        Song song = songs.get(position);
        holder.title.setText(song.title);
        holder.artist.setText(song.artist);
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    static class SongHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView artist;

        SongHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.bottom_bar_song_title);
            artist = itemView.findViewById(R.id.bottom_bar_song_artist);
        }
    }
}
