package com.welvirel.tl.ss.music.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.util.MediaUtils;

import java.io.InputStream;
import java.io.Serializable;

/**
 * One audio track as read from the MediaStore or from the library tables. position is the
 * song's place in the list it was loaded into.
 */
public class Song implements Serializable {

    public long id;
    public String title;
    public String albumName;
    public long albumId;
    public String artist;
    public long artistId;
    public String filePath;
    public int track;
    public long duration;
    public int position;

    public Song(long id, String title, String album, long albumId, String artist, long artistId,
                String path, int track, long duration) {
        this.id = id;
        this.title = title;
        this.albumName = album;
        this.albumId = albumId;
        this.artist = artist;
        this.artistId = artistId;
        this.filePath = path;
        this.track = track;
        this.duration = duration;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    /**
     * The album's art from the MediaStore, or null when the album has none.
     */
    public Bitmap getAlbumArt() {
        try (InputStream in = Common.getAppContext().getContentResolver().openInputStream(MediaUtils.getAlbumArtUri(albumId))) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }
}
