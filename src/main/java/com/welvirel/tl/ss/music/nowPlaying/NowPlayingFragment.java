/*
 * Shows the play queue in the shared song list and decides which queue a tap acts on. While the
 * music service runs, the list and taps both use the service's live queue. Otherwise the list
 * comes from the library's saved queue, and taps go to the base list's handling.
 */
package com.welvirel.tl.ss.music.nowPlaying;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.activities.SongListFragment;

/**
 * The queue that is playing now, laid over the host screen; tapping a song jumps to it.
 */
public class NowPlayingFragment extends SongListFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        refreshNowPlaying();
        return rootView;
    }

    /**
     * The list is filled once in onCreateView; call this again to show a queue that has changed
     * since.
     */
    public void refreshNowPlaying() {
        Common common = (Common) requireContext().getApplicationContext();
        if (common.isRunning()) {
            setSongs(common.getMusicService().getQueue());
        } else {
            setSongs(common.getMusicLibrary().getQueue());
        }
    }

    @Override
    protected void onSongClicked(int position) {
        Common common = (Common) requireContext().getApplicationContext();
        if (common.isRunning()) {
            // The position indexes the service's queue, which is the queue this list showed when
            // the service was running.
            common.getMusicService().playSongAt(position);
        } else {
            super.onSongClicked(position);
        }
    }
}
