/*
 * Position 0 is a header that counts the chosen songs, and position n > 0 shows playlists[n - 1].
 * Playlists arrive through setPlaylists, which replaces the list and redraws. Picking a playlist
 * row writes the songs through MediaUtils.addToPlaylist, shows a toast naming the playlist, and
 * then finishes the activity.
 */
package com.welvirel.tl.ss.main.bottom;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.music.model.Playlist;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.util.MediaUtils;
import com.welvirel.tl.sspro.music.R;

import java.util.ArrayList;

/**
 * First row: how many songs are selected. Then one row per device playlist; picking one adds the
 * selection to it and closes the screen.
 */
public class AddItemAdapter extends RecyclerView.Adapter<AddItemAdapter.ItemHolder> {

    /**
     * Only position 0 gets TYPE_SELECTION; every other position is a playlist row.
     */
    private static final int TYPE_SELECTION = 0;
    private static final int TYPE_PLAYLIST = 1;

    private final Activity activity;
    private final ArrayList<Song> items;
    /**
     * The list starts empty, so the header alone shows until setPlaylists is called.
     */
    private ArrayList<Playlist> playlists = new ArrayList<>();

    public AddItemAdapter(Activity activity, ArrayList<Song> items) {
        this.activity = activity;
        // A null selection counts as 0 songs in the header, and adding it adds nothing.
        this.items = items == null ? new ArrayList<>() : items;
    }

    public void setPlaylists(ArrayList<Playlist> playlists) {
        this.playlists = playlists;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_SELECTION : TYPE_PLAYLIST;
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Both view types share one layout; the type only decides how the row is bound.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_add_option, parent, false);
        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
        if (getItemViewType(position) == TYPE_SELECTION) {
            // The plural form is chosen by the count and the count is also formatted into it, so 1
            // and 3 can give different wordings.
            holder.nameText.setText(activity.getResources().getQuantityString(R.plurals.selected_songs, items.size(), items.size()));
            // The header takes no tap, and clearing the listener makes sure no playlist action is
            // left on it.
            holder.itemView.setOnClickListener(null);
            return;
        }
        // The offset skips the header: position 1 shows playlists.get(0).
        Playlist playlist = playlists.get(position - 1);
        holder.nameText.setText(playlist.name);
        holder.itemView.setOnClickListener(v -> {
            // The application context is used for the write, because the activity is finished
            // right after it.
            MediaUtils.addToPlaylist(activity.getApplicationContext(), playlist.id, items);
            Toast.makeText(activity, activity.getString(R.string.added_to_playlist, playlist.name), Toast.LENGTH_SHORT).show();
            activity.finish();
        });
    }

    @Override
    public int getItemCount() {
        // The extra row is the header, so an empty playlist list still gives a count of 1.
        return playlists.size() + 1;
    }

    static class ItemHolder extends RecyclerView.ViewHolder {
        final TextView nameText;

        ItemHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.add_option_name);
        }
    }
}
