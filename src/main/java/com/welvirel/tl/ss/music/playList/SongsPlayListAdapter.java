/*
 * Binds songs into check-box rows and keeps the selection separate from the shown list. Selection
 * is matched by song id, not by object, so a list reloaded with new Song objects keeps its checks.
 * setSongs swaps the list, and each row's tap toggles its song in selectedSongs.
 */
package com.welvirel.tl.ss.music.playList;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.sspro.music.R;

import java.util.ArrayList;

/**
 * The song picker of AddSongToPlayList: each row has a check box, and the checked songs gather in
 * selectedSongs, which the screen adds to playlist playlistId when confirmed.
 */
public class SongsPlayListAdapter extends RecyclerView.Adapter<SongsPlayListAdapter.SongHolder> {

    /**
     * The order follows the taps. An id appears at most once, because tapping a selected song
     * removes it instead of adding it again.
     */
    public final ArrayList<Song> selectedSongs = new ArrayList<>();
    private ArrayList<Song> songs = new ArrayList<>();

    public SongsPlayListAdapter(long playlistId, Context context) {
    }

    public void setSongs(ArrayList<Song> songs) {
        // Null becomes an empty list, so binding and getItemCount always have a list to read.
        this.songs = songs == null ? new ArrayList<>() : songs;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public SongHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_add_song, parent, false);
        return new SongHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SongHolder holder, int position) {
        Song song = songs.get(position);
        holder.titleText.setText(song.title);
        holder.artistText.setText(song.artist);
        // Recycled rows are reset from the selection, so a check never carries over to the row's
        // new song.
        holder.checkBox.setChecked(isSelected(song));
        holder.itemView.setOnClickListener(v -> {
            // The position is read at tap time, because the one bound here may have shifted since.
            Song clicked = songs.get(holder.getAdapterPosition());
            if (isSelected(clicked)) {
                removeSelected(clicked);
            } else {
                selectedSongs.add(clicked);
            }
            holder.checkBox.setChecked(isSelected(clicked));
        });
    }

    private boolean isSelected(Song song) {
        for (Song selected : selectedSongs) {
            // Compared by id, so two Song objects for the same track count as one.
            if (selected.id == song.id) {
                return true;
            }
        }
        return false;
    }

    private void removeSelected(Song song) {
        for (int i = 0; i < selectedSongs.size(); i++) {
            if (selectedSongs.get(i).id == song.id) {
                // Removes the first match and stops; additions keep ids unique, so no second match
                // exists.
                selectedSongs.remove(i);
                return;
            }
        }
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    static class SongHolder extends RecyclerView.ViewHolder {
        final TextView titleText;
        final TextView artistText;
        final CheckBox checkBox;

        SongHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.add_song_title);
            artistText = itemView.findViewById(R.id.add_song_artist);
            checkBox = itemView.findViewById(R.id.add_song_check);
        }
    }
}
