/*
 * Binds the play queue list to the songs list it is given and highlights the row at the current
 * song index. That index comes from the running music service, or from the saved
 * CURRENT_SONG_POSITION preference when the service is not running. Row taps go through play,
 * which asks the service to play that index or starts the queue from it through the app cache,
 * then dismisses the dialog. Drag moves go through moveItem, which swaps two entries, saves the
 * queue and keeps the service's current index on the same song.
 */
package com.welvirel.tl.sspro.main.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.util.SectionTitleProvider;
import com.welvirel.tl.ss.music.utils.Preferences;
import com.welvirel.tl.sspro.music.R;
import com.welvirel.tl.sspro.music.utils.dragdrop.OnStartDragListener;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The rows of the play queue. A tap plays that song and closes the sheet; the handle drags a row
 * to another place in the queue, and the playing song keeps playing.
 */
public class QueueAdapter extends RecyclerView.Adapter<QueueAdapter.QueueItem> implements SectionTitleProvider {
    private final Dialog dialog;
    private final Activity activity;
    /**
     * The caller's list itself, not a copy: moveItem reorders this same list and saves it as the
     * queue.
     */
    private final ArrayList<Song> songs;
    private final OnStartDragListener dragListener;
    private final Common app;

    public QueueAdapter(Dialog dialog, Activity activity, ArrayList<Song> songs, OnStartDragListener dragListener) {
        this.dialog = dialog;
        this.activity = activity;
        this.songs = songs;
        this.dragListener = dragListener;
        app = (Common) activity.getApplicationContext();
    }

    /**
     * Falls back to the stored position, default 0, so the highlight still shows before the
     * service is running.
     */
    private int currentIndex() {
        return app.isRunning() ? app.getMusicService().getCurrentSongIndex()
                : Preferences.getInstance().getInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0);
    }

    @Override
    public QueueItem onCreateViewHolder(ViewGroup parent, int viewType) {
        return new QueueItem(LayoutInflater.from(activity).inflate(R.layout.item_queue_song, parent, false));
    }

    @Override
    public void onBindViewHolder(QueueItem holder, int position) {
        Song song = songs.get(position);
        holder.title.setText(song.title);
        holder.artist.setText(song.artist);
        holder.title.setTextColor(ContextCompat.getColor(activity,
                position == currentIndex() ? R.color.queue_current_text : R.color.queue_text));
    }

    @Override
    public int getItemCount() {
        // A null songs list gives an empty list here instead of failing.
        return songs == null ? 0 : songs.size();
    }

    @Override
    public String getSectionTitle(int position) {
        String title = songs.get(position).title;
        // The section title is the upper-cased first character; a null or empty title gives an
        // empty string.
        return title == null || title.isEmpty() ? "" : title.substring(0, 1).toUpperCase();
    }

    public void moveItem(int from, int to) {
        // A swap, not a remove-and-insert: moveItem(2, 5) exchanges those two songs and leaves
        // songs 3 and 4 where they were.
        Collections.swap(songs, from, to);
        app.getMusicLibrary().saveQueue(songs);
        // If the playing song was one of the two swapped, its index follows it; with current 4,
        // moveItem(4, 3) sets it to 3, so the same song keeps playing.
        if (app.isRunning()) {
            int current = app.getMusicService().getCurrentSongIndex();
            if (current == from) app.getMusicService().setCurrentSongIndex(to);
            else if (current == to) app.getMusicService().setCurrentSongIndex(from);
        }
        notifyItemMoved(from, to);
    }

    /**
     * Plays by position in the queue list; without the service, the app cache starts the whole
     * list from that position.
     */
    private void play(int position) {
        if (app.isRunning()) {
            app.getMusicService().playSongAt(position);
        } else {
            app.getAppCache().playSongs(songs, position);
        }
        dialog.dismiss();
    }

    public class QueueItem extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView artist;

        @SuppressLint("ClickableViewAccessibility")
        QueueItem(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.queue_title);
            artist = itemView.findViewById(R.id.queue_artist);
            ImageView handle = itemView.findViewById(R.id.queue_drag);
            // Only ACTION_DOWN starts the drag; returning false leaves the touch unconsumed.
            handle.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    dragListener.startDrag(this);
                }
                return false;
            });
            // The position is read at tap time, so a row that has been dragged plays its current
            // index.
            itemView.setOnClickListener(v -> play(getAdapterPosition()));
        }
    }
}
