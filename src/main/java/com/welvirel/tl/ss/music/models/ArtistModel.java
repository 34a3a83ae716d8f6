/*
 * Holds an artist's id, name, art string, and track and album counts; search results show the name
 * and open the artist by id.
 */
package com.welvirel.tl.ss.music.models;

public class ArtistModel {

    public long id;
    public String name;
    public String albumArt;
    public int noOfTracks;
    public int noOfAlbums;

    public ArtistModel(long artistId, String artistName, String artistAlbumArt, int noOfTracks, int noOfAlbums) {
        this.id = artistId;
        this.name = artistName;
        this.albumArt = artistAlbumArt;
        this.noOfTracks = noOfTracks;
        this.noOfAlbums = noOfAlbums;
    }
}
