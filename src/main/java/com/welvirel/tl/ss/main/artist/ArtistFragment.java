package com.welvirel.tl.ss.main.artist;

/**
 * The artists tab of the main screen.
 */
public class ArtistFragment extends com.welvirel.tl.sspro.music.artists.ArtistFragment {
}
