/*
 * Holds a playlist's id and display name; negative ids are the built-in lists.
 */
package com.welvirel.tl.ss.music.model;

public class Playlist {

    public long id;
    public String name;

    public Playlist(long id, String name) {
        this.id = id;
        this.name = name;
    }
}
