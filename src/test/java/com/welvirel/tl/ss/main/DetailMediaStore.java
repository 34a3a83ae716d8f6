package com.welvirel.tl.ss.main;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.welvirel.tl.ss.music.listener.ProgressListener;
import com.welvirel.tl.ss.music.utils.LibraryQuery;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Stands for the system's media provider in the detail-screen tests, on an in-memory database:
 * three songs on two albums, playlist 5 ("Road") holding the first one. Queries honour their
 * selection, so searches and playlist members answer as on a device.
 */
public class DetailMediaStore extends ContentProvider {

    private SQLiteDatabase db;

    /**
     * Registers the provider for the media authority and builds the app's library from it.
     */
    public static DetailMediaStore install() {
        DetailMediaStore store = Robolectric.setupContentProvider(DetailMediaStore.class, "media");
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

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, album TEXT, album_id INTEGER, artist TEXT,"
                + " artist_id INTEGER, _data TEXT, track INTEGER, duration INTEGER, is_music INTEGER)");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT, _data TEXT)");
        db.execSQL("CREATE TABLE members (playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
        db.execSQL("INSERT INTO audio VALUES (11, 'Alpha', 'First Album', 101, 'Ann', 1001, '/music/alpha.mp3', 1, 180000, 1),"
                + " (12, 'Beta', 'First Album', 101, 'Ann', 1001, '/music/beta.mp3', 2, 200000, 1),"
                + " (13, 'Gamma', 'Second Album', 102, 'Bob', 1002, '/music/gamma.mp3', 1, 220000, 1)");
        db.execSQL("INSERT INTO playlists VALUES (5, 'Road', '/music/road.m3u')");
        db.execSQL("INSERT INTO members VALUES (5, 11, 1)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String path = uri.getPath();
        if (path.equals("/external/audio/media")) {
            return db.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
        }
        if (path.equals("/external/audio/playlists")) {
            return db.query("playlists", projection, selection, selectionArgs, null, null, sortOrder);
        }
        if (path.matches("/external/audio/playlists/\\d+/members")) {
            String where = "playlist_id = " + Long.parseLong(uri.getPathSegments().get(3))
                    + (selection == null ? "" : " AND (" + selection + ")");
            return db.query("members JOIN audio ON audio._id = members.audio_id", projection, where, selectionArgs,
                    null, null, sortOrder);
        }
        return db.rawQuery("SELECT 1 WHERE 0", null);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        values.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
        db.insert("members", null, values);
        return uri;
    }

    public int memberCount(long playlistId) {
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM members WHERE playlist_id = ?", new String[]{String.valueOf(playlistId)});
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    @Override
    public String getType(Uri uri) {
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
