package com.welvirel.tl.ss.music.songs;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.util.SectionTitleProvider;
import com.welvirel.tl.sspro.music.R;

import java.util.ArrayList;

/**
 * Song rows of the edge panel's song tab. Tapping a row plays the listed songs from that row;
 * inside the overlay service (fromService) the panel is told to refresh as well.
 */
public class SongAdapter extends RecyclerView.Adapter<SongAdapter.ItemHolder> implements SectionTitleProvider {
    private final Context context;
    private final boolean fromService;
    private ArrayList<Song> songs = new ArrayList<>();

    public SongAdapter(Context context, boolean fromService) {
        this.context = context;
        this.fromService = fromService;
    }

    public void setSongs(ArrayList<Song> songs) {
        this.songs = songs;
        notifyDataSetChanged();
    }

    @Override
    public String getSectionTitle(int position) {
        String title = songs.get(position).title;
        return title == null || title.isEmpty() ? "-" : String.valueOf(title.charAt(0));
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_layout_sv, parent, false));
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        holder.titleView.setText(songs.get(position).title);
        holder.subTitleView.setText(songs.get(position).artist);
    }

    class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView titleView;
        private final TextView subTitleView;

        ItemHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.gridViewTitleText);
            subTitleView = itemView.findViewById(R.id.listViewSubText);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            ((Common) context.getApplicationContext()).getAppCache().playSongs(songs, position);
            if (fromService) {
                Intent intent = new Intent("com.welvirel.tl.audioplayer.edgemusic.action.UPDATE_NOW_PLAYING_UI");
                intent.putExtra("CHANGE_LIST_SONG", true);
                context.sendBroadcast(intent);
            }
        }
    }
}
