/*
 * Loads the playlists in the background through AsyncFetchPlaylist and, once back on the main
 * thread, hands the list to the edge panel's playlist tab through its static update method.
 */
package com.welvirel.tl.sspro.music.playList;

import android.content.Context;

import com.welvirel.tl.ss.music.model.Playlist;
import com.welvirel.tl.ss.music.playList.AsyncFetchPlaylist;
import com.welvirel.tl.sspro.music.edge.service.tabs.PlayListTab;

import java.util.ArrayList;

/**
 * Loads the MediaStore playlists for the edge panel's playlist tab.
 */
public class PlayListLoadTask extends AsyncFetchPlaylist {
    /**
     * The context is passed on as given to AsyncFetchPlaylist, which does the loading.
     */
    public PlayListLoadTask(Context context) {
        super(context);
    }

    /**
     * Runs on the main thread after the background load, so the tab's views can be changed
     * directly here.
     */
    @Override
    protected void onPostExecute(ArrayList<Playlist> playlists) {
        PlayListTab.updatePlayLists(playlists);
    }
}
