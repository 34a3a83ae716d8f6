package com.welvirel.tl.ss.music.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.models.ArtistModel;
import com.welvirel.tl.ss.music.util.SectionTitleProvider;
import com.welvirel.tl.ss.music.utils.LibraryQuery;
import com.welvirel.tl.sspro.music.R;

import java.util.ArrayList;

/**
 * Artist rows of the edge panel's artist tab. Tapping one replaces the play queue with the
 * artist's songs, as a playlist tap does.
 */
public class ArtistAdapter extends RecyclerView.Adapter<ArtistAdapter.ItemHolder> implements SectionTitleProvider {
    private final Context context;
    private ArrayList<ArtistModel> artists = new ArrayList<>();

    public ArtistAdapter(Context context) {
        this.context = context;
    }

    public void setArtists(ArrayList<ArtistModel> artists) {
        this.artists = artists;
        notifyDataSetChanged();
    }

    @Override
    public String getSectionTitle(int position) {
        String name = artists.get(position).name;
        return name == null || name.isEmpty() ? "-" : String.valueOf(name.charAt(0));
    }

    @Override
    public int getItemCount() {
        return artists.size();
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_layout_sv, parent, false));
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        ArtistModel artist = artists.get(position);
        holder.titleView.setText(artist.name);
        holder.subTitleView.setText(context.getResources().getQuantityString(R.plurals.edge_track_count, artist.noOfTracks, artist.noOfTracks));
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
            ArrayList<Song> songs = LibraryQuery.query("ARTIST", String.valueOf(artists.get(position).id));
            if (songs.size() > 0) {
                ((Common) context.getApplicationContext()).getAppCache().setQueue(songs, 0);
                Intent intent = new Intent("com.welvirel.tl.audioplayer.edgemusic.action.UPDATE_NOW_PLAYING_UI");
                intent.putExtra("CHANGE_LIST_SONG", true);
                context.sendBroadcast(intent);
            }
        }
    }
}
