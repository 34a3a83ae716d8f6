/*
 * Shows an album's or artist's songs as numbered rows and colours the title of the song the music
 * service is playing. A tapped row hands the whole list to the app cache to be played. updateSongs
 * replaces the list and redraws every row. The playing check runs only at bind time, so the mark
 * moves only when the rows are bound again.
 */
package com.welvirel.tl.ss.main.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.sspro.music.R;

import java.util.ArrayList;

/**
 * The song list of one album (also of one artist): track, title and duration, the playing song
 * marked. A tap plays the list from that song.
 */
public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.SongHolder> {

    private final Context context;
    /**
     * This cast needs the application object to be Common; the music service and the app cache are
     * both reached through it.
     */
    private final Common app;
    /**
     * This list is never null, because updateSongs swaps a null argument for an empty list.
     */
    private ArrayList<Song> songs = new ArrayList<>();

    public AlbumAdapter(Context context) {
        this.context = context;
        this.app = (Common) context.getApplicationContext();
    }

    public void updateSongs(ArrayList<Song> songs) {
        // The adapter keeps the caller's list itself, so later edits to that list appear only
        // after another notify call.
        this.songs = songs == null ? new ArrayList<>() : songs;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public SongHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_album_song, parent, false);
        return new SongHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SongHolder holder, int position) {
        Song song = songs.get(position);
        // The number comes from the list position, not from song metadata, so row 0 shows "1"
        // whatever the song's own track number is.
        holder.trackText.setText(String.valueOf(position + 1));
        holder.titleText.setText(song.title);
        holder.durationText.setText(Common.formatDuration((int) song.duration));
        // isRunning is checked first, so the service is only queried when it runs. The match is by
        // song id, so a song from this list that is playing is marked in whatever list it sits.
        boolean playing = app.isRunning() && app.getMusicService().getCurrentSong() != null
                && app.getMusicService().getCurrentSong().id == song.id;
        // Both colours are set on every bind because a recycled holder keeps the colour of the
        // song it showed before.
        holder.titleText.setTextColor(ContextCompat.getColor(context, playing ? R.color.song_playing_text : R.color.song_text));
        // The position is read at tap time, and the full list goes along, so playback can continue
        // past the tapped song.
        holder.itemView.setOnClickListener(v -> app.getAppCache().playSongs(songs, holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    static class SongHolder extends RecyclerView.ViewHolder {
        final TextView trackText;
        final TextView titleText;
        final TextView durationText;

        SongHolder(View itemView) {
            super(itemView);
            trackText = itemView.findViewById(R.id.album_song_track);
            titleText = itemView.findViewById(R.id.album_song_title);
            durationText = itemView.findViewById(R.id.album_song_duration);
        }
    }
}
