/*
 * The library is rebuilt by buildLibrary whenever needsLibraryBuild says so. buildLibrary reads
 * the MediaStore music rows through readSongs into Song objects and writes them to the song table.
 * It then derives the artist and genre rows from those rows with SQL aggregates. query and
 * searchAlbums read the tables back, except for playlists, which are still read live from the
 * MediaStore with the same projection. The launch counters in Preferences decide when the next
 * rebuild happens, and buildLibrary resets them.
 */
package com.welvirel.tl.ss.music.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.MediaStore;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.database.DatabaseHelper;
import com.welvirel.tl.ss.music.listener.ProgressListener;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.models.Album;
import com.welvirel.tl.ss.music.util.MediaUtils;

import java.util.ArrayList;

/**
 * Builds the library tables of DatabaseHelper from the MediaStore and answers the song queries of
 * the screens from them. Categories are "SONGS", "ALBUMS", "ARTIST", "GENRES" and "PLAYLISTS";
 * the id is the album, artist, genre or playlist id as text.
 */
public class LibraryQuery {

    /**
     * Column order matters because readSongs reads by index: 0 is the id, 6 the file path and 8
     * the duration, so reordering this array shifts every field of Song.
     */
    public static final String[] SONG_PROJECTION = {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ARTIST_ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.TRACK,
            MediaStore.Audio.Media.DURATION};

    /**
     * Reads the songs of a MediaStore cursor made with SONG_PROJECTION; the cursor is closed.
     */
    public static ArrayList<Song> readSongs(Cursor cursor) {
        ArrayList<Song> songs = new ArrayList<>();
        // A failed MediaStore query gives a null cursor, and the result is then an empty list
        // rather than an exception.
        if (cursor == null) {
            return songs;
        }
        while (cursor.moveToNext()) {
            Song song = new Song(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getLong(3),
                    cursor.getString(4), cursor.getLong(5), cursor.getString(6), cursor.getInt(7), cursor.getLong(8));
            // position is the 0-based index in this list, so the third row read gets position 2.
            song.position = songs.size();
            songs.add(song);
        }
        // Because the cursor is closed here, callers must not use it after this call.
        cursor.close();
        return songs;
    }

    /**
     * True on the first launch, and then on the launch that the scan setting names, counted since the
     * last build (0 rebuilds on every launch).
     */
    public static boolean needsLibraryBuild() {
        Preferences preferences = Preferences.getInstance();
        // With the defaults (FIRST_LAUNCH never stored, scan setting 3), the first launch builds;
        // after that a LAUNCH_COUNT of 2 gives false and 3 gives true, since the test is >=.
        return preferences.getBoolean(Preferences.PrefKey.FIRST_LAUNCH, true)
                || preferences.getInt(Preferences.PrefKey.LAUNCH_COUNT, 0) >= preferences.getInt(Preferences.PrefKey.LAUNCH_SCAN_SET, 3);
    }

    /**
     * Replaces the library tables with the music files of the MediaStore, their artists and their
     * genres. The listener gets the number of songs first and then the songs stored so far.
     */
    @SuppressWarnings("deprecation")
    public static Boolean buildLibrary(Context context, ProgressListener listener) {
        // Only rows flagged as music are kept, sorted by title, so song positions follow title
        // order.
        ArrayList<Song> songs = readSongs(context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                SONG_PROJECTION, MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TITLE));
        // The maximum is set before any insert, so the progress values 1 to n map onto it.
        listener.setMaxProgress(songs.size());

        SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase();
        // All deletes and inserts run in one transaction. If anything throws, endTransaction rolls
        // back and the old tables stay, and the preference reset below is skipped because the
        // exception leaves the method.
        db.beginTransaction();
        try {
            db.delete(DatabaseHelper.SONG_TABLE, null, null);
            db.delete(DatabaseHelper.ARTIST_TABLE, null, null);
            db.delete(DatabaseHelper.GENRE_TABLE, null, null);
            db.delete(DatabaseHelper.GENRE_SONGS_TABLE, null, null);
            for (int i = 0; i < songs.size(); i++) {
                db.insert(DatabaseHelper.SONG_TABLE, null, DatabaseHelper.songValues(songs.get(i)));
                // Progress counts the songs inserted so far (i + 1), so the last call equals the
                // maximum set above.
                listener.updateProgress(i + 1);
            }
            // Artist rows come from the song table just filled. MIN(albumId) picks the artist's
            // art, COUNT(*) the tracks and COUNT(DISTINCT albumId) the albums, and SQLite takes
            // songArtist from one row of the group. For example, songs on albums 7, 7 and 12 give
            // 3 tracks, 2 albums and the art of album 7.
            Cursor artists = db.rawQuery("SELECT artistId, songArtist, MIN(albumId), COUNT(*), COUNT(DISTINCT albumId) FROM "
                    + DatabaseHelper.SONG_TABLE + " GROUP BY artistId", null);
            while (artists.moveToNext()) {
                ContentValues values = new ContentValues();
                values.put("artistId", artists.getLong(0));
                values.put("artistName", artists.getString(1));
                values.put("artistAlbumArt", MediaUtils.getAlbumArtUri(artists.getLong(2)).toString());
                values.put("noOfTracksByArtist", artists.getInt(3));
                values.put("noOfAlbumsByArtist", artists.getInt(4));
                db.insert(DatabaseHelper.ARTIST_TABLE, null, values);
            }
            artists.close();

            // A null genre cursor skips genres entirely, but the songs and artists are still
            // committed.
            Cursor genres = context.getContentResolver().query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME}, null, null, null);
            if (genres != null) {
                while (genres.moveToNext()) {
                    long genreId = genres.getLong(0);
                    Cursor members = context.getContentResolver().query(
                            MediaStore.Audio.Genres.Members.getContentUri("external", genreId),
                            new String[]{MediaStore.Audio.Genres.Members.AUDIO_ID}, null, null, null);
                    if (members != null) {
                        while (members.moveToNext()) {
                            ContentValues member = new ContentValues();
                            member.put("genreId", genreId);
                            member.put("songId", members.getLong(0));
                            // Every member id is stored, even ids missing from the song table; the
                            // join below ignores those.
                            db.insert(DatabaseHelper.GENRE_SONGS_TABLE, null, member);
                        }
                        members.close();
                    }
                    // An aggregate without GROUP BY always yields exactly one row, so moveToFirst
                    // succeeds. The join counts only members that are library songs.
                    Cursor counts = db.rawQuery("SELECT COUNT(*), COUNT(DISTINCT s.albumId), MIN(s.albumId) FROM "
                            + DatabaseHelper.GENRE_SONGS_TABLE + " g JOIN " + DatabaseHelper.SONG_TABLE
                            + " s ON s.songId = g.songId WHERE g.genreId = ?", new String[]{String.valueOf(genreId)});
                    counts.moveToFirst();
                    // A genre with no library songs gets no genre row, although its member rows
                    // stay in GENRE_SONGS_TABLE.
                    if (counts.getInt(0) > 0) {
                        ContentValues values = new ContentValues();
                        values.put("genreId", genreId);
                        values.put("genreName", genres.getString(1));
                        values.put("genreAlbumArt", MediaUtils.getAlbumArtUri(counts.getLong(2)).toString());
                        values.put("noOfTracksInGenre", counts.getInt(0));
                        values.put("noOfAlbumsInGenre", counts.getInt(1));
                        db.insert(DatabaseHelper.GENRE_TABLE, null, values);
                    }
                    counts.close();
                }
                genres.close();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // The reset runs only after a build that returns normally: FIRST_LAUNCH false and the
        // counter back at 0 start the count toward the next rebuild.
        Preferences.getInstance().putBoolean(Preferences.PrefKey.FIRST_LAUNCH, false);
        Preferences.getInstance().putInt(Preferences.PrefKey.LAUNCH_COUNT, 0);
        return true;
    }

    /**
     * The songs of one category item, from the library tables (playlists from the MediaStore).
     */
    @SuppressWarnings("deprecation")
    public static ArrayList<Song> query(String category, String id) {
        // The application context is used, so callers need no Context of their own; categories are
        // compared ignoring case.
        Context context = Common.getAppContext();
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase();
        // Album songs are ordered by tackNo first, then by title.
        if (category.equalsIgnoreCase("ALBUMS")) {
            return DatabaseHelper.readSongs(db.query(DatabaseHelper.SONG_TABLE, null, "albumId = ?",
                    new String[]{id}, null, null, "tackNo, songTitle"));
        }
        if (category.equalsIgnoreCase("ARTIST")) {
            return DatabaseHelper.readSongs(db.query(DatabaseHelper.SONG_TABLE, null, "artistId = ?",
                    new String[]{id}, null, null, "songTitle"));
        }
        if (category.equalsIgnoreCase("GENRES")) {
            return DatabaseHelper.readSongs(db.rawQuery("SELECT s.* FROM " + DatabaseHelper.SONG_TABLE + " s JOIN "
                    + DatabaseHelper.GENRE_SONGS_TABLE + " g ON s.songId = g.songId WHERE g.genreId = ? ORDER BY s.songTitle",
                    new String[]{id}));
        }
        // The projection is cloned so the shared SONG_PROJECTION stays unchanged. Column 0 becomes
        // the audio id, so Song.id is the song's id and not the member row's. id must be numeric,
        // or Long.parseLong throws NumberFormatException.
        if (category.equalsIgnoreCase("PLAYLISTS")) {
            String[] projection = SONG_PROJECTION.clone();
            projection[0] = MediaStore.Audio.Playlists.Members.AUDIO_ID;
            return readSongs(context.getContentResolver().query(
                    MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(id)),
                    projection, null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER));
        }
        // Any other category, including SONGS, gives the whole library ordered by title.
        return DatabaseHelper.readSongs(db.query(DatabaseHelper.SONG_TABLE, null, null, null, null, null, "songTitle"));
    }

    /**
     * The albums of the library whose name contains the query.
     */
    public static ArrayList<Album> searchAlbums(Context context, String query) {
        ArrayList<Album> albums = new ArrayList<>();
        // GROUP BY albumId gives one row per album. Since the query is wrapped in %, any % or _ it
        // contains acts as a wildcard, and SQLite's LIKE ignores ASCII case.
        Cursor cursor = DatabaseHelper.getInstance(context).getDatabase().rawQuery("SELECT albumId, songAlbum, songArtist FROM "
                + DatabaseHelper.SONG_TABLE + " WHERE songAlbum LIKE ? GROUP BY albumId ORDER BY songAlbum",
                new String[]{"%" + query + "%"});
        while (cursor.moveToNext()) {
            albums.add(new Album(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                    MediaUtils.getAlbumArtUri(cursor.getLong(0)).toString()));
        }
        cursor.close();
        return albums;
    }

    /**
     * The main screens hand over their tab titles; nothing in the program reads them back.
     */
    public static void setTabTitles(String[] titles) {
    }

}
