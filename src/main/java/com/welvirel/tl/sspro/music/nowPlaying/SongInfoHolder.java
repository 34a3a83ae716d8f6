package com.welvirel.tl.sspro.music.nowPlaying;

import android.content.Context;
import android.graphics.Bitmap;

import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.util.MediaUtils;

import java.util.ArrayList;

/**
 * The values one player page shows for the song at its position: ids, texts, file path and the
 * album cover.
 */
public class SongInfoHolder {
    private Song song;
    private Bitmap coverBitmap;

    public void load(Context context, ArrayList<Song> songs, int position) {
        song = songs.get(position);
    }

    public long getId() {
        return song.id;
    }

    public String getTitle() {
        return song.title;
    }

    public String getArtist() {
        return song.artist;
    }

    public String getAlbum() {
        return song.albumName;
    }

    public String getPath() {
        return song.filePath;
    }

    public String getCoverUri() {
        return MediaUtils.getAlbumArtUri(song.albumId).toString();
    }

    public void setCoverBitmap(Bitmap coverBitmap) {
        this.coverBitmap = coverBitmap;
    }
}
