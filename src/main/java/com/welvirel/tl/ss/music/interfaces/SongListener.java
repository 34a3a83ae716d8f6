package com.welvirel.tl.ss.music.interfaces;

/**
 * Told when songs have been handed to the share chooser.
 */
public interface SongListener {
    void onSongsShared();
}
