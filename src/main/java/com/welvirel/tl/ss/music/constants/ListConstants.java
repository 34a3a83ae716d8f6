package com.welvirel.tl.ss.music.constants;

/**
 * CALL_FROM_CLASS values that open a detail list in ActivityCommon. They equal the TAGs of the
 * list pages (the simple class names), so ActivityCommon picks the same list either way.
 */
public final class ListConstants {

    public static final String ARTIST = "ArtistListFragment";

    private ListConstants() {
    }
}
