package com.welvirel.tl.ss.music.artist;

/**
 * The artist pages' tag: the CALL_FROM_CLASS value of an artist's song list.
 */
public class ArtistListFragment {
    public static final String TAG = "ArtistListFragment";
}
