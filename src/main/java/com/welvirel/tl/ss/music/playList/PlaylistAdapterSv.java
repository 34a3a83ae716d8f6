/*
 * Lists playlist names and, on tap, replaces the playback queue with that playlist's songs.
 * setPlaylists swaps in a new list and redraws. getSectionTitle supplies the first letter of each
 * name as its section title. A click queries the playlist's songs, sets them as the queue starting
 * at index 0, and broadcasts a now-playing UI update flagged CHANGE_LIST_SONG.
 */
package com.welvirel.tl.ss.music.playList;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.model.Playlist;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.services.MusicService;
import com.welvirel.tl.ss.music.utils.FontLoader;
import com.welvirel.tl.ss.music.utils.LibraryQuery;
import com.welvirel.tl.ss.music.util.SectionTitleProvider;
import com.welvirel.tl.sspro.music.R;

import java.util.ArrayList;

public class PlaylistAdapterSv extends RecyclerView.Adapter<PlaylistAdapterSv.ItemHolder>
        implements SectionTitleProvider {
    private ArrayList<Playlist> playlists;
    Context context;

    public PlaylistAdapterSv(Context context){
        this.context = context;
    }

    /**
     * The list is kept by reference; null is allowed and shows no rows.
     */
    public void setPlaylists(ArrayList<Playlist> playlists){
        this.playlists = playlists;
        notifyDataSetChanged();
    }

    @Override
    public String getSectionTitle(int position) {
        // For example, "Rock" gives "R". An empty name makes charAt throw, which is caught, so the
        // title falls back to "-".
        try {
            if (playlists.size() > 0) {
                return String.valueOf(playlists.get(position).name.charAt(0));
            }else return "-";
        }catch (Exception e){
            e.printStackTrace();

            return "-";
        }

    }

    @Override
    public int getItemCount() {
        return playlists == null ? 0 : playlists.size();
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        holder.titleView.setText(playlists.get(position).name);

    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_layout_sv, parent, false);
        return new ItemHolder(view);
    }

    class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private TextView titleView;

        public ItemHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.gridViewTitleText);
            titleView.setTypeface(FontLoader.getTypeface(itemView.getContext().getApplicationContext(), "Futura-Book-Font"));
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            try {
                // If the row is no longer bound, getAdapterPosition returns -1 and get throws; the
                // catch turns the tap into a no-op.
                ArrayList<Song> playlistSongs = LibraryQuery.query("PLAYLISTS", String.valueOf(playlists.get(getAdapterPosition()).id));
                // An empty playlist leaves the queue and the player untouched.
                if (playlistSongs.size() > 0){
                    ((Common)context.getApplicationContext()).getAppCache().setQueue(playlistSongs, 0);
                    Intent intent = new Intent(MusicService.ACTION_UPDATE_NOW_PLAYING_UI);
                    intent.putExtra("CHANGE_LIST_SONG",true);
                    context.sendBroadcast(intent);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
