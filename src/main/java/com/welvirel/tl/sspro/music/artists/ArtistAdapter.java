package com.welvirel.tl.sspro.music.artists;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.main.ActivityCommon;
import com.welvirel.tl.ss.main.bottom.AddOptionActivity;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.constants.ListConstants;
import com.welvirel.tl.ss.music.model.BottomAddData;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.models.ArtistModel;
import com.welvirel.tl.ss.music.util.MediaUtils;
import com.welvirel.tl.sspro.music.R;
import com.welvirel.tl.sspro.music.utils.HiddenItems;

import java.util.ArrayList;

/**
 * The artist list of ArtistFragment: a header (count, sort) and one row per artist. A tap opens
 * the artist's songs in ActivityCommon, a long press starts the selection mode.
 */
public class ArtistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final String TAG = ListConstants.ARTIST;
    public static final String CALLER_TAG = TAG;

    private final ArtistFragment fragment;
    private ArrayList<ArtistModel> artists = new ArrayList<>();
    private final ArrayList<ArtistModel> selected = new ArrayList<>();
    private boolean editMode;

    public ArtistAdapter(ArtistFragment fragment) {
        this.fragment = fragment;
    }

    public void updateData(ArrayList<ArtistModel> artists) {
        this.artists = artists;
        notifyDataSetChanged();
    }

    public void reloadData() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        return artists.size() + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == 0) {
            return new HeaderHolder(inflater.inflate(R.layout.list_sort_header, parent, false));
        }
        return new ArtistHolder(inflater.inflate(R.layout.artist_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderHolder) {
            ((HeaderHolder) holder).count.setText(fragment.getResources().getQuantityString(R.plurals.artist_count, artists.size(), artists.size()));
            return;
        }
        ArtistHolder artistHolder = (ArtistHolder) holder;
        ArtistModel artist = artists.get(position - 1);
        artistHolder.name.setText(artist.name);
        artistHolder.detail.setText(fragment.getResources().getQuantityString(R.plurals.song_count, artist.noOfTracks, artist.noOfTracks));
        artistHolder.check.setVisibility(editMode ? View.VISIBLE : View.GONE);
        artistHolder.check.setChecked(selected.contains(artist));
    }

    public void startEditMode() {
        editMode = true;
        selected.clear();
        notifyDataSetChanged();
        sendEditModeUpdate(true);
    }

    public void exitEditMode() {
        editMode = false;
        selected.clear();
        notifyDataSetChanged();
    }

    public void setAllChecked(boolean checked) {
        if (!editMode) return;
        selected.clear();
        if (checked) {
            selected.addAll(artists);
        }
        notifyDataSetChanged();
        sendEditModeUpdate(false);
    }

    public ArrayList<Song> getSelectedSongs() {
        ArrayList<Song> songs = new ArrayList<>();
        for (ArtistModel artist : selected) {
            songs.addAll(HiddenItems.getSongs("ARTIST", "" + artist.id));
        }
        return songs;
    }

    public void playSelected() {
        ArrayList<Song> songs = getSelectedSongs();
        if (songs.isEmpty()) return;
        ((Common) fragment.getContext().getApplicationContext()).getPlayer().play(songs, 0);
    }

    public void shareSelected() {
        ArrayList<Song> songs = getSelectedSongs();
        if (songs.isEmpty()) return;
        MediaUtils.processSongs(fragment.getActivity(), songs, this::exitEditMode);
    }

    public void addSelectedToPlaylist() {
        ArrayList<Song> songs = getSelectedSongs();
        if (songs.isEmpty()) return;
        Intent intent = new Intent(fragment.getContext(), AddOptionActivity.class);
        intent.putExtra("BOTTOM_ADD_DATA", new BottomAddData(songs));
        fragment.startActivity(intent);
    }

    private void sendEditModeUpdate(boolean entering) {
        Intent intent = new Intent("ACTION_CLICK_ON_EDIT_MODE");
        if (entering) {
            intent.putExtra("NEED_UPDATE_TITLE", true);
        }
        intent.putExtra("SUM_ITEM", artists.size());
        intent.putExtra("UPDATE_COUNT_ITEM_ON_TITLE", selected.size());
        fragment.getContext().sendBroadcast(intent);
    }

    class HeaderHolder extends RecyclerView.ViewHolder {
        private final TextView count;

        HeaderHolder(View itemView) {
            super(itemView);
            count = itemView.findViewById(R.id.list_count);
            itemView.findViewById(R.id.list_sort).setOnClickListener(fragment::showSortMenu);
        }
    }

    class ArtistHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private final TextView name;
        private final TextView detail;
        private final CheckBox check;

        ArtistHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.artist_name);
            detail = itemView.findViewById(R.id.artist_detail);
            check = itemView.findViewById(R.id.artist_check);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            check.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int index = getAdapterPosition() - 1;
            if (index < 0) return;
            ArtistModel artist = artists.get(index);
            if (editMode) {
                if (!selected.remove(artist)) selected.add(artist);
                check.setChecked(selected.contains(artist));
                sendEditModeUpdate(false);
                return;
            }
            Intent intent = new Intent(fragment.getContext(), ActivityCommon.class);
            intent.putExtra("TITLE_FRAGMENT", artist.name);
            intent.putExtra("CALL_FROM_CLASS", TAG);
            intent.putExtra("ADAPTER_VALUE", String.valueOf(artist.id));
            intent.putExtra("FAV_IMG_URI", artist.albumArt);
            intent.putExtra("FAV_NUM_TRACK", String.valueOf(artist.noOfTracks));
            fragment.startActivity(intent);
        }

        @Override
        public boolean onLongClick(View v) {
            if (editMode || getAdapterPosition() < 1) return false;
            startEditMode();
            onClick(v);
            return true;
        }
    }
}
