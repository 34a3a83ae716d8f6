package com.welvirel.tl.ss.music.cutter.model;

/**
 * A sound file offered to the ringtone cutter. id is the MediaStore id as text and volume tells
 * the internal from the external storage volume.
 */
public class SongItem {

    public String id;
    public String title;
    public String artist;
    public String path;
    public String volume;

    public SongItem(String id, String title, String artist, String path, String volume) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.path = path;
        this.volume = volume;
    }
}
