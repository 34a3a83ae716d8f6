/*
 * Holds a genre's id, name, art string, and track and album counts; search results show the name
 * and open the genre's list by id.
 */
package com.welvirel.tl.ss.music.models;

public class Genre {

    public long id;
    public String name;
    public String albumArt;
    public int noOfTracks;
    public int noOfAlbums;

    public Genre(long genreId, String genreName, String genreAlbumArt, int noOfTracks, int noOfAlbums) {
        this.id = genreId;
        this.name = genreName;
        this.albumArt = genreAlbumArt;
        this.noOfTracks = noOfTracks;
        this.noOfAlbums = noOfAlbums;
    }
}
