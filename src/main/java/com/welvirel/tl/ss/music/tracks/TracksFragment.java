package com.welvirel.tl.ss.music.tracks;

import com.welvirel.tl.sspro.music.songs.SongFragment;

/**
 * The tracks tab of the main screen: every song of the library (SongFragment in all-songs mode).
 */
public class TracksFragment extends SongFragment {
}
