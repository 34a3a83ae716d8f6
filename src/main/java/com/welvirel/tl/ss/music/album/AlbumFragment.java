package com.welvirel.tl.ss.music.album;

/**
 * The albums tab of the main screen.
 */
public class AlbumFragment extends com.welvirel.tl.sspro.music.album.AlbumFragment {
}
