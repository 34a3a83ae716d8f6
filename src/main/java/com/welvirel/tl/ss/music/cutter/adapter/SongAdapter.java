/*
 * Binds SongItem rows to RingdroidSelectActivity and sends row taps and overflow-menu choices back
 * to it. The adapter keeps no selection of its own: for a contact assignment it stores the row in
 * the activity's selectedPosition before asking for permissions, so the permission answer can find
 * the row later.
 */
package com.welvirel.tl.ss.music.cutter.adapter;

import android.Manifest;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.music.cutter.model.SongItem;
import com.welvirel.tl.ss.music.songCutter.activities.RingdroidSelectActivity;
import com.welvirel.tl.sspro.music.R;
import com.welvirel.tl.sspro.music.songCutter.Ringdroid.Permissions;

import java.util.ArrayList;

/**
 * The song cutter's list: a click opens the song in the editor; the row's menu also assigns it to
 * a contact (READ_CONTACTS, request code 47) or records a new sound (RECORD_AUDIO, Permissions.RECORD_REQUEST), both
 * answered in RingdroidSelectActivity.onRequestPermissionsResult.
 */
public class SongAdapter extends RecyclerView.Adapter<SongAdapter.SongHolder> {
    private final RingdroidSelectActivity activity;
    /**
     * Held by reference and swapped as a whole by updateItems. It must be non-null, because
     * getItemCount reads its size.
     */
    private ArrayList<SongItem> items;

    public SongAdapter(RingdroidSelectActivity activity, ArrayList<SongItem> items) {
        this.activity = activity;
        this.items = items;
    }

    public void updateItems(ArrayList<SongItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public SongHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new SongHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.media_select_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull SongHolder holder, int position) {
        SongItem item = items.get(position);
        holder.title.setText(item.title);
        holder.artist.setText(item.artist);
        // Both listeners read getAdapterPosition at click time rather than the bind-time position,
        // so a holder that has moved since binding reports its current row.
        holder.itemView.setOnClickListener(v -> activity.openEditor(holder.getAdapterPosition()));
        holder.overflow.setOnClickListener(v -> showOptions(v, holder.getAdapterPosition()));
    }

    /**
     * Builds a new popup on each tap. position is the row index captured when the overflow icon
     * was clicked.
     */
    private void showOptions(View anchor, int position) {
        PopupMenu popup = new PopupMenu(activity, anchor);
        popup.getMenuInflater().inflate(R.menu.cutter_song_options, popup.getMenu());
        popup.setOnMenuItemClickListener(menuItem -> {
            int id = menuItem.getItemId();
            if (id == R.id.action_edit) {
                activity.openEditor(position);
            } else if (id == R.id.action_choose_contact) {
                // Stored on the activity because the permission answer arrives later in a callback
                // that carries only the request code, not the row.
                activity.selectedPosition = position;
                // Read and write contact access are requested together under one code, so a single
                // answer covers both.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, 47);
            } else if (id == R.id.action_record) {
                // Recording is not tied to a row, so no position is stored for it.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, Permissions.RECORD_REQUEST);
            }
            // Returning true marks every menu click as handled, including ids that no branch
            // matches.
            return true;
        });
        popup.show();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class SongHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView artist;
        final ImageView overflow;

        /**
         * The three views are looked up once per inflated row and reused on every rebind.
         */
        SongHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            artist = view.findViewById(R.id.song_artist);
            overflow = view.findViewById(R.id.listViewOverflow);
        }
    }
}
