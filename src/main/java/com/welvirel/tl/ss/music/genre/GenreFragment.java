package com.welvirel.tl.ss.music.genre;

import android.content.Intent;

import com.welvirel.tl.ss.music.database.DatabaseHelper;
import com.welvirel.tl.ss.music.list.ItemListFragment;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.models.Genre;
import com.welvirel.tl.ss.music.util.MediaUtils;
import com.welvirel.tl.ss.music.utils.LibraryQuery;

import java.util.ArrayList;

/**
 * The genres tab of the main screen: the library's genres in the stored genre sort order,
 * reloaded on resume; a tap lists a genre's songs.
 */
public class GenreFragment extends ItemListFragment<Genre> {

    @Override
    protected String callFromClass() {
        return GenreListFragment.TAG;
    }

    @Override
    protected long idOf(Genre genre) {
        return genre.id;
    }

    @Override
    protected String nameOf(Genre genre) {
        return genre.name;
    }

    @Override
    protected ArrayList<Song> songsOf(Genre genre) {
        return LibraryQuery.query("GENRES", String.valueOf(genre.id));
    }

    @Override
    public void onResume() {
        super.onResume();
        load();
    }

    @Override
    protected void load() {
        // An empty search matches every genre.
        setItems(DatabaseHelper.getInstance(getContext()).searchGenres(""));
    }

    @Override
    protected void onEditAction(String action) {
        if (action.equals("EDIT_MODE_DELETE")) {
            MediaUtils.deleteSongs(this, selectedSongs(), this::load);
            getContext().sendBroadcast(new Intent("ACTION_STOP_EDITMODE"));
        }
    }
}
