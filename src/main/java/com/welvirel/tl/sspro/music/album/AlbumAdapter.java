package com.welvirel.tl.sspro.music.album;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.welvirel.tl.ss.main.bottom.AddOptionActivity;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.album.AlbumActivity;
import com.welvirel.tl.ss.music.model.BottomAddData;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.models.Album;
import com.welvirel.tl.ss.music.util.MediaUtils;
import com.welvirel.tl.sspro.music.R;
import com.welvirel.tl.sspro.music.utils.HiddenItems;

import java.util.ArrayList;

/**
 * The album grid of AlbumFragment: a full-width header (count, sort) and one cell per album. A tap
 * opens the album, a long press starts the selection mode.
 */
public class AlbumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final AlbumFragment fragment;
    private ArrayList<Album> albums = new ArrayList<>();
    private final ArrayList<Album> selected = new ArrayList<>();
    private boolean editMode;

    public AlbumAdapter(AlbumFragment fragment) {
        this.fragment = fragment;
    }

    public void setAlbums(ArrayList<Album> albums) {
        this.albums = albums;
        notifyDataSetChanged();
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * 0 for the header row, 1 for an album cell.
     */
    public int getItemType(int position) {
        return position == 0 ? 0 : 1;
    }

    @Override
    public int getItemViewType(int position) {
        return getItemType(position);
    }

    @Override
    public int getItemCount() {
        return albums.size() + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == 0) {
            return new HeaderHolder(inflater.inflate(R.layout.list_sort_header, parent, false));
        }
        return new AlbumHolder(inflater.inflate(R.layout.album_grid_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderHolder) {
            ((HeaderHolder) holder).count.setText(fragment.getResources().getQuantityString(R.plurals.album_count, albums.size(), albums.size()));
            return;
        }
        AlbumHolder albumHolder = (AlbumHolder) holder;
        Album album = albums.get(position - 1);
        albumHolder.title.setText(album.name);
        albumHolder.artist.setText(album.artist);
        albumHolder.check.setVisibility(editMode ? View.VISIBLE : View.GONE);
        albumHolder.check.setChecked(selected.contains(album));
        Picasso.get().load(MediaUtils.getAlbumArtUri(album.id)).placeholder(R.drawable.def1).error(R.drawable.def1).into(albumHolder.art);
    }

    public void startEditMode() {
        editMode = true;
        selected.clear();
        notifyDataSetChanged();
        sendEditModeUpdate(true);
    }

    public void clearSelection() {
        editMode = false;
        selected.clear();
        notifyDataSetChanged();
    }

    public void selectAll(boolean check) {
        if (!editMode) return;
        selected.clear();
        if (check) {
            selected.addAll(albums);
        }
        notifyDataSetChanged();
        sendEditModeUpdate(false);
    }

    private ArrayList<Song> getSelectedSongs() {
        ArrayList<Song> songs = new ArrayList<>();
        for (Album album : selected) {
            songs.addAll(HiddenItems.getSongs("ALBUMS", "" + album.id));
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
        MediaUtils.processSongs(fragment.getActivity(), songs, this::clearSelection);
    }

    /**
     * The keys of the selected albums, comma-separated, as MediaUtils.request reads them.
     */
    public String getSelectedUris() {
        StringBuilder keys = new StringBuilder();
        for (Album album : selected) {
            if (keys.length() > 0) keys.append(',');
            keys.append(HiddenItems.createKey("ALBUMS", "" + album.id));
        }
        return keys.toString();
    }

    public void addSelectedToPlaylist() {
        ArrayList<Song> songs = getSelectedSongs();
        if (songs.isEmpty()) return;
        Intent intent = new Intent(fragment.getContext(), AddOptionActivity.class);
        intent.putExtra("BOTTOM_ADD_DATA", new BottomAddData(songs));
        fragment.startActivity(intent);
    }

    /**
     * Tells the main screen about the selection: entering the mode also sets its title and the
     * count that "select all" shows.
     */
    private void sendEditModeUpdate(boolean entering) {
        Intent intent = new Intent("ACTION_CLICK_ON_EDIT_MODE");
        if (entering) {
            intent.putExtra("NEED_UPDATE_TITLE", true);
        }
        intent.putExtra("SUM_ITEM", albums.size());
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

    class AlbumHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private final ImageView art;
        private final TextView title;
        private final TextView artist;
        private final CheckBox check;

        AlbumHolder(View itemView) {
            super(itemView);
            art = itemView.findViewById(R.id.album_art);
            title = itemView.findViewById(R.id.album_title);
            artist = itemView.findViewById(R.id.album_artist);
            check = itemView.findViewById(R.id.album_check);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            check.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int index = getAdapterPosition() - 1;
            if (index < 0) return;
            Album album = albums.get(index);
            if (editMode) {
                if (!selected.remove(album)) selected.add(album);
                check.setChecked(selected.contains(album));
                sendEditModeUpdate(false);
                return;
            }
            Intent intent = new Intent(fragment.getContext(), AlbumActivity.class);
            intent.putExtra("EXTRA_ALBUM_ID", album.id);
            intent.putExtra("EXTRA_ALBUM_NAME", album.name);
            intent.putExtra("EXTRA_ALBUM_ARTIST", album.artist);
            intent.putExtra("EXTRA_IMAGE_URI", MediaUtils.getAlbumArtUri(album.id).toString());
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
