package com.welvirel.tl.ss.music.utils;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.squareup.picasso.PicassoProvider;
import com.welvirel.tl.ss.music.listener.ProgressListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stands for the system's media provider (and the contacts provider) in tests, on an in-memory
 * database: audio files, playlists, genres, their members and contacts, with albums and artists as
 * views over the audio files. Queries honour their selection and sort order; inserted rows are also
 * kept in {@link #rows}, the last update in {@link #updatedUri} and {@link #updatedValues}.
 */
public class MediaStoreTestProvider extends ContentProvider {
    public final ArrayList<ContentValues> rows = new ArrayList<>();
    public Uri updatedUri;
    public ContentValues updatedValues;
    private SQLiteDatabase db;

    /**
     * Registers an empty store for authority. Also starts the manifest's Picasso provider, which
     * the system creates at launch and Robolectric does not; the album pages' Picasso.get() needs it.
     * The file provider keeps the folders of the first test that shared a file in a static map, while
     * each test has folders of its own; the map is emptied.
     */
    public static MediaStoreTestProvider installEmpty(String authority) {
        Robolectric.setupContentProvider(PicassoProvider.class, "com.welvirel.tl.sspro.music.com.squareup.picasso");
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return Robolectric.setupContentProvider(MediaStoreTestProvider.class, authority);
    }

    /**
     * Three music files on two albums of two artists; playlist 5 ("Road") holds the first, genre 7
     * ("Rock") the two songs of the first artist.
     */
    public static MediaStoreTestProvider installLibrary() {
        return installEmpty(MediaStore.AUTHORITY).sql(
                "INSERT INTO audio (_id, title, album, album_id, artist, artist_id, _data, track, duration) VALUES"
                        + " (11, 'Alpha', 'First Album', 101, 'Ann', 1001, '/music/alpha.mp3', 1, 180000),"
                        + " (12, 'Beta', 'First Album', 101, 'Ann', 1001, '/music/beta.mp3', 2, 200000),"
                        + " (13, 'Gamma', 'Second Album', 102, 'Bob', 1002, '/music/gamma.mp3', 1, 220000)",
                "INSERT INTO playlists VALUES (5, 'Road', '/music/road.m3u')",
                "INSERT INTO genres VALUES (7, 'Rock')",
                "INSERT INTO members VALUES (5, NULL, 11, 1), (NULL, 7, 11, NULL), (NULL, 7, 12, NULL)");
    }

    /** The library of {@link #installLibrary()}, with the app's library built from it. */
    public static MediaStoreTestProvider installBuiltLibrary() {
        MediaStoreTestProvider store = installLibrary();
        LibraryQuery.buildLibrary(RuntimeEnvironment.getApplication(), new ProgressListener() {
            @Override
            public void updateProgress(int progress) {
            }

            @Override
            public void setMaxProgress(int max) {
            }
        });
        return store;
    }

    /** Three music files in /music, stored neither in title, artist nor date order. */
    public static MediaStoreTestProvider installUnsorted() {
        return installEmpty(MediaStore.AUTHORITY).sql("INSERT INTO audio (_id, title, title_key, _display_name, artist,"
                + " artist_id, album, album_id, _data, track, duration, date_added) VALUES"
                + " (1, 'Beta', 'beta', 'beta.mp3', 'Carl', 21, 'B', 31, '/music/beta.mp3', 1, 180000, 2),"
                + " (2, 'Alpha', 'alpha', 'alpha.mp3', 'Zed', 22, 'A', 32, '/music/alpha.mp3', 1, 180000, 3),"
                + " (3, 'Gamma', 'gamma', 'gamma.mp3', 'Ann', 23, 'G', 33, '/music/gamma.mp3', 1, 180000, 1)");
    }

    /** One music file for each title, song n (from 1) on album n of artist n. */
    public static MediaStoreTestProvider install(String... titles) {
        MediaStoreTestProvider store = installEmpty(MediaStore.AUTHORITY);
        for (int n = 1; n <= titles.length; n++) {
            store.db.execSQL("INSERT INTO audio (_id, title, album, album_id, artist, artist_id, _data, track, duration)"
                    + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, 180000)", new Object[]{n, titles[n - 1], "Album " + n, n,
                    "Artist " + n, n, "/music/" + titles[n - 1] + ".mp3", n});
        }
        return store;
    }

    public MediaStoreTestProvider sql(String... statements) {
        for (String statement : statements) {
            db.execSQL(statement);
        }
        return this;
    }

    public int memberCount(long playlistId) {
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM members WHERE playlist_id = ?", new String[]{String.valueOf(playlistId)});
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        sql("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, title_key TEXT, _display_name TEXT, album TEXT,"
                        + " album_id INTEGER, artist TEXT, artist_id INTEGER, _data TEXT, track INTEGER, duration INTEGER,"
                        + " is_music INTEGER DEFAULT 1, date_added INTEGER, _size INTEGER, mime_type TEXT, is_alarm INTEGER,"
                        + " is_notification INTEGER, is_ringtone INTEGER)",
                "CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT, _data TEXT)",
                "CREATE TABLE genres (_id INTEGER PRIMARY KEY, name TEXT)",
                "CREATE TABLE members (playlist_id INTEGER, genre_id INTEGER, audio_id INTEGER, play_order INTEGER)",
                "CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, custom_ringtone TEXT)",
                "CREATE VIEW albums AS SELECT album_id AS _id, album, LOWER(album) AS album_key, artist, artist_id,"
                        + " NULL AS album_art, COUNT(*) AS numsongs, MIN(date_added) AS minyear, MAX(date_added) AS maxyear"
                        + " FROM audio WHERE is_music != 0 GROUP BY album_id",
                "CREATE VIEW artists AS SELECT artist_id AS _id, artist, LOWER(artist) AS artist_key,"
                        + " COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks"
                        + " FROM audio WHERE is_music != 0 GROUP BY artist_id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        if (path.contains("members")) {
            String where = (path.contains("genres") ? "genre_id = " : "playlist_id = ") + Long.parseLong(path.get(3))
                    + (selection == null ? "" : " AND (" + selection + ")");
            return db.query("members JOIN audio ON audio._id = members.audio_id", projection, where, selectionArgs,
                    null, null, sortOrder);
        }
        String table = table(path);
        if (table == null) {
            return db.rawQuery("SELECT 1 WHERE 0", null);
        }
        return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    private static String table(List<String> path) {
        for (String table : new String[]{"playlists", "genres", "contacts", "albums", "artists"}) {
            if (path.contains(table)) {
                return table;
            }
        }
        return path.contains("media") ? "audio" : null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        rows.add(new ContentValues(values));
        List<String> path = uri.getPathSegments();
        if (path.contains("members")) {
            values.put("playlist_id", Long.parseLong(path.get(3)));
            db.insert("members", null, values);
            return uri;
        }
        return ContentUris.withAppendedId(uri, db.insert(table(path), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        updatedUri = uri;
        updatedValues = values;
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
