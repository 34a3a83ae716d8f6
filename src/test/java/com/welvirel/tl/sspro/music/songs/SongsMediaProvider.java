package com.welvirel.tl.sspro.music.songs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stands for the system's media provider: three music files in an in-memory table, queried with
 * the caller's selection and sort order.
 */
public class SongsMediaProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER, title TEXT, title_key TEXT, _display_name TEXT, artist TEXT, "
                + "artist_id INTEGER, album TEXT, album_id INTEGER, _data TEXT, track INTEGER, duration INTEGER, "
                + "is_music INTEGER, date_added INTEGER)");
        db.execSQL("INSERT INTO audio VALUES (1, 'Beta', 'beta', 'beta.mp3', 'Carl', 21, 'B', 31, '/music/beta.mp3', 1, 180000, 1, 2)");
        db.execSQL("INSERT INTO audio VALUES (2, 'Alpha', 'alpha', 'alpha.mp3', 'Zed', 22, 'A', 32, '/music/alpha.mp3', 1, 180000, 1, 3)");
        db.execSQL("INSERT INTO audio VALUES (3, 'Gamma', 'gamma', 'gamma.mp3', 'Ann', 23, 'G', 33, '/music/gamma.mp3', 1, 180000, 1, 1)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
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
