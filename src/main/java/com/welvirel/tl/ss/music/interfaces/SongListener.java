package com.welvirel.tl.ss.music.interfaces;

/**
 * Told when an operation on songs (such as a delete) has changed what plays or what is listed.
 */
public interface SongListener {
    void onPlaybackChanged();
}
