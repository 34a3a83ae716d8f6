package com.welvirel.tl.ss.music.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Stands for the system's media provider in tests: three music files on two albums of two
 * artists, one genre ("Rock") holding the two songs of the first artist.
 */
public class MediaStoreTestProvider extends ContentProvider {

    static final Object[][] SONGS = {
            // _id, title, album, album_id, artist, artist_id, _data, track, duration
            {11L, "Alpha", "First Album", 101L, "Ann", 1001L, "/music/alpha.mp3", 1, 180000L},
            {12L, "Beta", "First Album", 101L, "Ann", 1001L, "/music/beta.mp3", 2, 200000L},
            {13L, "Gamma", "Second Album", 102L, "Bob", 1002L, "/music/gamma.mp3", 1, 220000L}};

    private static final String[] SONG_COLUMNS = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TRACK,
            MediaStore.Audio.Media.DURATION};

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String path = uri.getPath();
        MatrixCursor cursor = new MatrixCursor(projection);
        if (path.equals("/external/audio/media")) {
            for (Object[] song : SONGS) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    row[i] = song[java.util.Arrays.asList(SONG_COLUMNS).indexOf(projection[i])];
                }
                cursor.addRow(row);
            }
        } else if (path.equals("/external/audio/genres")) {
            cursor.addRow(new Object[]{7L, "Rock"});
        } else if (path.equals("/external/audio/genres/7/members")) {
            cursor.addRow(new Object[]{11L});
            cursor.addRow(new Object[]{12L});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
