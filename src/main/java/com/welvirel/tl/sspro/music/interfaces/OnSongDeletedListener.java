package com.welvirel.tl.sspro.music.interfaces;

/**
 * Told when songs a list page asked to delete are gone, so the page can reload.
 */
public interface OnSongDeletedListener {
    void onSongDeleted();
}
