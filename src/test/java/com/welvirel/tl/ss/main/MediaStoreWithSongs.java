package com.welvirel.tl.ss.main;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

/**
 * The device's MediaStore for tests: the audio files given to install, and nothing else. Columns
 * it does not know read as null.
 */
public class MediaStoreWithSongs extends ContentProvider {
    private static String[] titles = {};

    public static void install(String... songTitles) {
        titles = songTitles;
        Robolectric.buildContentProvider(MediaStoreWithSongs.class).create(MediaStore.AUTHORITY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection
                : new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE};
        MatrixCursor cursor = new MatrixCursor(columns);
        if (!uri.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString())) {
            return cursor;
        }
        for (int i = 0; i < titles.length; i++) {
            Object[] row = new Object[columns.length];
            for (int c = 0; c < columns.length; c++) {
                row[c] = value(columns[c], i + 1, titles[i]);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    private static Object value(String column, long id, String title) {
        switch (column) {
            case MediaStore.Audio.Media._ID: return id;
            case MediaStore.Audio.Media.TITLE: return title;
            case MediaStore.Audio.Media.ALBUM: return "Album " + id;
            case MediaStore.Audio.Media.ALBUM_ID: return id;
            case MediaStore.Audio.Media.ARTIST: return "Artist " + id;
            case MediaStore.Audio.Media.ARTIST_ID: return id;
            case MediaStore.Audio.Media.DATA: return "/music/" + title + ".mp3";
            case MediaStore.Audio.Media.TRACK: return (int) id;
            case MediaStore.Audio.Media.DURATION: return 180000L;
            case MediaStore.Audio.Media.IS_MUSIC: return 1;
            default: return null;
        }
    }

    @Override
    public boolean onCreate() {
        return true;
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
