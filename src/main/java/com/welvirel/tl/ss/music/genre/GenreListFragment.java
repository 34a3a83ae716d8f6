package com.welvirel.tl.ss.music.genre;

/**
 * The genre pages' tag: the CALL_FROM_CLASS value of a genre's song list.
 */
public class GenreListFragment {
    public static final String TAG = "GenreListFragment";
}
