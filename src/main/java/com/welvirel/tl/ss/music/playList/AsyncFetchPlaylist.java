/*
 * Loads the device's MediaStore playlists, sorted by name, on a background thread and hands them
 * to the UI. doInBackground builds Playlist objects from the id and name columns. onPostExecute
 * passes the list to the owning PlaylistFragment when one was given, and to
 * PlayListTab.updatePlaylist in every case.
 */
package com.welvirel.tl.ss.music.playList;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.welvirel.tl.ss.music.edge.service.tabs.PlayListTab;
import com.welvirel.tl.ss.music.model.Playlist;

import java.util.ArrayList;

public class AsyncFetchPlaylist extends AsyncTask<Void, Void, ArrayList<Playlist> > {

    private Context context;
    private Cursor cursor;
    private ArrayList<Playlist> playlists;
    private PlaylistFragment fragment = null;

    public AsyncFetchPlaylist(Context context){
        this.context = context;
        playlists = new ArrayList<>();
    }

    /**
     * The context is taken from the fragment at construction; if it is null, the query throws, the
     * exception is caught, and an empty list is returned.
     */
    public AsyncFetchPlaylist(PlaylistFragment fragment){
        this.context = fragment.getContext();
        this.fragment = fragment;
        playlists = new ArrayList<>();

    }

    @Override
    protected ArrayList<Playlist> doInBackground(Void... voids) {
        try {
            String[] projection = {
                    MediaStore.Audio.Playlists._ID,
                    MediaStore.Audio.Playlists._ID,
                    MediaStore.Audio.Playlists.NAME,
                    MediaStore.Audio.Playlists.DATA
            };

            cursor = context.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,projection,null,null, MediaStore.Audio.Playlists.NAME);
            if((cursor != null) && cursor.moveToFirst()) {
                do {
                    // Column 1 is the second _ID entry of the projection, and column 2 is NAME.
                    playlists.add(new Playlist(cursor.getLong(1), cursor.getString(2)));
                } while (cursor.moveToNext());
            }
            if (cursor != null){
                cursor.close();
                cursor = null;
            }
        }catch (Exception e){
            // Any failure returns whatever rows were added before it, possibly none.
            e.printStackTrace();
        }
        return playlists;

    }

    @Override
    protected void onPostExecute(ArrayList<Playlist> playlists) {
        super.onPostExecute(playlists);
        if (fragment != null){
            fragment.setPlaylists(playlists);
        }
        PlayListTab.updatePlaylist(playlists);
    }
}
