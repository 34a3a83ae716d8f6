/*
 * Supplies ItemListFragment with playlists. load starts AsyncFetchPlaylist with this fragment, and
 * setPlaylists takes a fetched list and puts the three built-in entries ahead of it. A playlist's
 * songs are queried from the library by its id. Renames and removals write straight to the
 * MediaStore playlists table, reload the list and broadcast ACTION_STOP_EDITMODE.
 */
package com.welvirel.tl.ss.music.playList;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.welvirel.tl.ss.music.list.ItemListFragment;
import com.welvirel.tl.ss.music.model.Playlist;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.utils.LibraryQuery;
import com.welvirel.tl.sspro.music.R;

import java.util.ArrayList;

/**
 * The playlists tab of the main screen: the built-in lists (recently added -1, recently played -3,
 * most played -4) above the MediaStore playlists. In edit mode a playlist can be renamed or
 * removed; the built-in lists are neither.
 */
@SuppressWarnings("deprecation")
public class PlaylistFragment extends ItemListFragment<Playlist> {

    @Override
    protected String callFromClass() {
        return PlaylistFragment.class.getSimpleName();
    }

    @Override
    protected long idOf(Playlist playlist) {
        return playlist.id;
    }

    @Override
    protected String nameOf(Playlist playlist) {
        return playlist.name;
    }

    @Override
    protected ArrayList<Song> songsOf(Playlist playlist) {
        // Built-in lists have negative ids and no MediaStore row, so they yield an empty list here
        // instead of a query.
        if (playlist.id < 0) return new ArrayList<>();
        return LibraryQuery.query("PLAYLISTS", String.valueOf(playlist.id));
    }

    @Override
    protected void load() {
        // A rename or removal calls this again so the list shows the change.
        new AsyncFetchPlaylist(this).execute();
    }

    public void setPlaylists(ArrayList<Playlist> playlists) {
        // Example: two fetched playlists give five rows, with ids -1, -3 and -4 first, then the
        // two in fetched order.
        ArrayList<Playlist> all = new ArrayList<>();
        all.add(new Playlist(-1, getString(R.string.recently_added)));
        all.add(new Playlist(-3, getString(R.string.recently_played)));
        all.add(new Playlist(-4, getString(R.string.most_played)));
        all.addAll(playlists);
        setItems(all);
    }

    @Override
    protected void onEditAction(String action) {
        // Rename needs exactly one selected playlist with a non-negative id. Any other rename
        // request falls through to the final return, so edit mode stays on.
        if (action.equals("EDIT_MODE_RENAME") && selected.size() == 1 && selected.get(0).id >= 0) {
            Playlist playlist = selected.get(0);
            EditText name = new EditText(getContext());
            name.setText(playlist.name);
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.rename_playlist)
                    .setView(name)
                    .setPositiveButton(R.string.ok, (dialog, which) -> {
                        // The name is written as typed, then the list reloads to show it.
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Audio.Playlists.NAME, name.getText().toString());
                        getContext().getContentResolver().update(ContentUris.withAppendedId(
                                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlist.id), values, null, null);
                        load();
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else if (action.equals("EDIT_MODE_REMOVE")) {
            for (Playlist playlist : selected) {
                // Built-in entries in the selection are skipped, so only MediaStore playlists are
                // deleted, one row each, and the list reloads once after all of them.
                if (playlist.id >= 0) {
                    getContext().getContentResolver().delete(ContentUris.withAppendedId(
                            MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlist.id), null, null);
                }
            }
            load();
        } else {
            return;
        }
        // Reached after a removal, or right after the rename dialog is shown rather than when it
        // is confirmed.
        getContext().sendBroadcast(new Intent("ACTION_STOP_EDITMODE"));
    }
}
