/*
 * Holds an album's id, name, artist and art string; search results show and open albums by these.
 */
package com.welvirel.tl.ss.music.models;

public class Album {

    public long id;
    public String name;
    public String artist;
    public String albumArt;

    public Album(long id, String name, String artist, String albumArt) {
        this.id = id;
        this.name = name;
        this.artist = artist;
        this.albumArt = albumArt;
    }
}
