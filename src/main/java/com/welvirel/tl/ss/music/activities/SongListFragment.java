/*
 * Keeps a song list and an inner adapter that reads that list directly, so setSongs swaps the list
 * and redraws the rows. A tap goes to onSongClicked, which subclasses may override. By default it
 * passes the whole list and the tapped position to the app cache's playSongs. closeFragment
 * removes the fragment from the manager that holds it.
 */
package com.welvirel.tl.ss.music.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.sspro.music.R;

import java.util.ArrayList;

/**
 * A song list laid over the host screen; tapping a song plays the list from there. The host
 * closes it on back through closeFragment().
 */
public class SongListFragment extends Fragment {

    /**
     * The field is protected so subclasses can read the list, and setSongs keeps it non-null.
     */
    protected ArrayList<Song> songs = new ArrayList<>();
    /**
     * The adapter is created with the fragment, not with its view, so setSongs may be called
     * before onCreateView.
     */
    private final SongRowAdapter adapter = new SongRowAdapter();

    public void setSongs(ArrayList<Song> songs) {
        // The caller's list is kept as it is, so edits made to it later show only after another
        // notify call.
        this.songs = songs != null ? songs : new ArrayList<>();
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_song_list, container, false);
        RecyclerView recyclerView = rootView.findViewById(R.id.song_list_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        return rootView;
    }

    protected void onSongClicked(int position) {
        ((Common) requireContext().getApplicationContext()).getAppCache().playSongs(songs, position);
    }

    public void closeFragment() {
        // getParentFragmentManager throws if the fragment is not added, so an extra or late call
        // does nothing.
        if (isAdded()) {
            // commitAllowingStateLoss lets the removal run even after the host has saved its
            // state, for example on a late back press; the removal may then be lost when the state
            // is restored.
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    /**
     * This is an inner, non-static class, so it reads the fragment's current songs field and calls
     * its onSongClicked, including an override.
     */
    private class SongRowAdapter extends RecyclerView.Adapter<SongRowAdapter.SongRow> {

        @NonNull
        @Override
        public SongRow onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new SongRow(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song_row, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull SongRow holder, int position) {
            Song song = songs.get(position);
            holder.title.setText(song.title);
            holder.artist.setText(song.artist);
            // The position is read at tap time, so recycled rows report the song they show now.
            holder.itemView.setOnClickListener(v -> onSongClicked(holder.getAdapterPosition()));
        }

        @Override
        public int getItemCount() {
            return songs.size();
        }

        class SongRow extends RecyclerView.ViewHolder {
            final TextView title;
            final TextView artist;

            SongRow(View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.song_row_title);
                artist = itemView.findViewById(R.id.song_row_artist);
            }
        }
    }
}
