/*
 * Feeds ItemListFragment a list built in load: a fixed favourite-songs entry first, then the
 * favourites stored in DatabaseHelper. The list is rebuilt on every resume and after a removal. An
 * item's callFromClass decides both which songs songsOf returns and which screen open starts.
 * Album favourites go to AlbumActivity and every other kind goes to ActivityCommon with the stored
 * extras.
 */
package com.welvirel.tl.ss.main.favorite;

import android.content.Intent;

import com.welvirel.tl.ss.main.ActivityCommon;
import com.welvirel.tl.ss.music.album.AlbumActivity;
import com.welvirel.tl.ss.music.database.DatabaseHelper;
import com.welvirel.tl.ss.music.genre.GenreListFragment;
import com.welvirel.tl.ss.music.list.ItemListFragment;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.utils.LibraryQuery;
import com.welvirel.tl.sspro.music.R;

import java.util.ArrayList;

/**
 * The favourites tab of the main screen: the favourite songs (TAG, playlist id -2) above the
 * favourite albums, artists and genres; a tap opens the page the favourite was saved from. In edit
 * mode the selected favourite pages can be removed; the favourite songs row is not.
 */
public class FavoriteListFragment extends ItemListFragment<FavoriteItem> {
    /**
     * TAG also marks the built-in favourite-songs entry, and songsOf and onEditAction tell that
     * entry apart by it.
     */
    public static final String TAG = "FavoriteListFragment";

    @Override
    protected String callFromClass() {
        return TAG;
    }

    @Override
    protected long idOf(FavoriteItem item) {
        // adapterValue must be decimal text; the songs entry's "-2" gives -2.
        return Long.parseLong(item.adapterValue);
    }

    @Override
    protected String nameOf(FavoriteItem item) {
        return item.title;
    }

    @Override
    protected String detailOf(FavoriteItem item) {
        // For example, filter "Album" and numTracks "12" give "Album - 12". With no count the
        // filter is returned alone, which is null for the songs entry.
        return item.numTracks == null ? item.filter : item.filter + " - " + item.numTracks;
    }

    @Override
    protected ArrayList<Song> songsOf(FavoriteItem item) {
        // The checks run in this order: the songs entry, genre, album. Any other kind is queried
        // as an artist id.
        if (item.callFromClass.equals(TAG)) return DatabaseHelper.getInstance(getContext()).getFavorites();
        if (item.callFromClass.equals(GenreListFragment.TAG)) return LibraryQuery.query("GENRES", item.adapterValue);
        if (item.callFromClass.equals(AlbumActivity.class.getSimpleName())) return LibraryQuery.query("ALBUMS", item.adapterValue);
        return LibraryQuery.query("ARTIST", item.adapterValue);
    }

    @Override
    protected void load() {
        ArrayList<FavoriteItem> all = new ArrayList<>();
        // This entry is built here and is not stored in the database, which keeps it first and
        // outside the stored favourites.
        all.add(new FavoriteItem(getString(R.string.favorite_songs), TAG, "-2", null, null, null, null));
        all.addAll(DatabaseHelper.getInstance(getContext()).getFavoriteItems());
        setItems(all);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A page un-hearted on its own screen leaves the list when the tab is shown again.
        load();
    }

    @Override
    protected void open(FavoriteItem item) {
        Intent intent;
        if (item.callFromClass.equals(AlbumActivity.class.getSimpleName())) {
            intent = new Intent(getContext(), AlbumActivity.class);
            intent.putExtra("EXTRA_ALBUM_ID", idOf(item));
            intent.putExtra("EXTRA_ALBUM_NAME", item.title);
            intent.putExtra("EXTRA_ALBUM_ARTIST", item.artist);
            intent.putExtra("EXTRA_IMAGE_URI", item.imageUri);
        } else {
            intent = new Intent(getContext(), ActivityCommon.class);
            intent.putExtra("TITLE_FRAGMENT", item.title);
            intent.putExtra("CALL_FROM_CLASS", item.callFromClass);
            intent.putExtra("ADAPTER_VALUE", item.adapterValue);
            intent.putExtra("FAV_IMG_URI", item.imageUri);
            intent.putExtra("FAV_NUM_TRACK", item.numTracks);
        }
        startActivity(intent);
    }

    @Override
    protected void onEditAction(String action) {
        // Any other edit action is ignored.
        if (!action.equals("EDIT_MODE_REMOVE")) return;
        for (FavoriteItem item : selected) {
            // The songs entry is skipped because it has no stored record. Toggling each other
            // selected favourite turns it off before the list is rebuilt.
            if (!item.callFromClass.equals(TAG)) DatabaseHelper.getInstance(getContext()).toggleFavorite(item);
        }
        load();
        // The broadcast is sent after the reload, so edit mode ends on the updated list.
        getContext().sendBroadcast(new Intent("ACTION_STOP_EDITMODE"));
    }
}
