/*
 * Album grid adapter on SelectionAdapter with category ALBUMS. Each cell shows the name, the
 * artist and art loaded with Picasso from the album-art URI. A tap starts AlbumActivity with the
 * album's id, name, artist and art URI, and the header's sort button calls the fragment's
 * showSortMenu. getSelectedKeys turns the current selection into the comma-joined HiddenItems keys
 * that deleting reads.
 */
package com.welvirel.tl.sspro.music.album;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.welvirel.tl.ss.music.album.AlbumActivity;
import com.welvirel.tl.ss.music.models.Album;
import com.welvirel.tl.ss.music.util.MediaUtils;
import com.welvirel.tl.sspro.music.R;
import com.welvirel.tl.sspro.music.SelectionAdapter;
import com.welvirel.tl.sspro.music.utils.HiddenItems;

import java.util.ArrayList;

/**
 * The album grid of AlbumFragment: a full-width header (count, sort) and one cell per album. A tap
 * opens the album, a long press starts the selection mode.
 */
public class AlbumAdapter extends SelectionAdapter<Album> {

    public AlbumAdapter(AlbumFragment fragment) {
        super(fragment, "ALBUMS", R.plurals.album_count, fragment::showSortMenu);
    }

    public void setAlbums(ArrayList<Album> albums) {
        // Keeps the caller's list itself; the selection is not cleared here.
        this.items = albums;
        notifyDataSetChanged();
    }

    @Override
    protected long idOf(Album album) {
        return album.id;
    }

    @Override
    protected ItemHolder createItemHolder(LayoutInflater inflater, ViewGroup parent) {
        return new AlbumHolder(inflater.inflate(R.layout.album_grid_item, parent, false));
    }

    @Override
    protected void bind(ItemHolder holder, Album album) {
        AlbumHolder albumHolder = (AlbumHolder) holder;
        albumHolder.title.setText(album.name);
        albumHolder.artist.setText(album.artist);
        // def1 shows while the art loads and when it fails, so an album without art still gets an
        // image.
        Picasso.get().load(MediaUtils.getAlbumArtUri(album.id)).placeholder(R.drawable.def1).error(R.drawable.def1).into(albumHolder.art);
    }

    @Override
    protected void open(Album album) {
        Intent intent = new Intent(fragment.getContext(), AlbumActivity.class);
        intent.putExtra("EXTRA_ALBUM_ID", album.id);
        intent.putExtra("EXTRA_ALBUM_NAME", album.name);
        intent.putExtra("EXTRA_ALBUM_ARTIST", album.artist);
        // The same URI as the cell's art, passed as a string.
        intent.putExtra("EXTRA_IMAGE_URI", MediaUtils.getAlbumArtUri(album.id).toString());
        fragment.startActivity(intent);
    }

    /**
     * The keys of the selected albums, comma-separated, as MediaUtils.deleteItemSongs reads them.
     */
    public String getSelectedKeys() {
        StringBuilder keys = new StringBuilder();
        for (Album album : selected) {
            // A comma goes only between keys: three albums give key1,key2,key3, and an empty
            // selection gives an empty string.
            if (keys.length() > 0) keys.append(',');
            keys.append(HiddenItems.createKey("ALBUMS", "" + album.id));
        }
        return keys.toString();
    }

    class AlbumHolder extends ItemHolder {
        private final ImageView art;
        private final TextView title;
        private final TextView artist;

        AlbumHolder(View itemView) {
            // album_check is the id the base holder looks up for the selection box.
            super(itemView, R.id.album_check);
            art = itemView.findViewById(R.id.album_art);
            title = itemView.findViewById(R.id.album_title);
            artist = itemView.findViewById(R.id.album_artist);
        }
    }
}
