package com.welvirel.tl.ss.main.favorite;

/**
 * A favourite album, artist, genre, playlist or folder page. callFromClass names the page kind and
 * adapterValue the id that page is opened with; numTracks and filter are display texts.
 */
public class FavoriteItem {

    public String title;
    public String callFromClass;
    public String adapterValue;
    public String imageUri;
    public String numTracks;
    public String artist;
    public String filter;

    public FavoriteItem(String title, String callFromClass, String adapterValue, String imageUri,
                        String numTracks, String artist, String filter) {
        this.title = title;
        this.callFromClass = callFromClass;
        this.adapterValue = adapterValue;
        this.imageUri = imageUri;
        this.numTracks = numTracks;
        this.artist = artist;
        this.filter = filter;
    }
}
