/*
 * Wraps one SQLite file whose nine tables are created in onCreate. Every read and write goes
 * through getDatabase, which returns the writable connection. Songs go in through songValues and
 * come out through readSongs, so the queue, favourites and play-history tables share one column
 * list and one row mapping. The queue is rewritten inside a transaction. Favourites are checked
 * before insert, and play history is updated first and inserted only when no row exists.
 * LoadSongsTask is an inner class, so it reads through the helper instance that created it.
 */
package com.welvirel.tl.ss.music.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import com.welvirel.tl.ss.main.favorite.FavoriteItem;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.models.ArtistModel;
import com.welvirel.tl.ss.music.models.Genre;
import com.welvirel.tl.ss.music.utils.Preferences;

import java.util.ArrayList;

/**
 * The music library database: the songs, artists and genres read from the MediaStore, the saved
 * play queue, the favourite songs and pages, and the hidden albums and artists.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "ss_music_library.db";
    /**
     * SQLiteOpenHelper calls onUpgrade only when this number rises above the version stored in the
     * file.
     */
    private static final int DATABASE_VERSION = 1;

    public static final String SONG_TABLE = "SongTable";
    public static final String ARTIST_TABLE = "ArtistTable";
    public static final String GENRE_TABLE = "GenreTable";
    public static final String GENRE_SONGS_TABLE = "GenreSongsTable";
    public static final String QUEUE_TABLE = "QueueTable";
    public static final String FAVORITES_TABLE = "FavoritesTable";
    public static final String FAVORITE_ITEMS_TABLE = "FavoriteItemsTable";
    public static final String HIDDEN_TABLE = "HiddenTable";
    public static final String PLAYED_TABLE = "PlayedTable";

    /**
     * This column list is shared by SongTable, QueueTable, FavoritesTable and PlayedTable, so
     * songValues and readSongs work on any of them. Both use these exact names, tackNo included,
     * so renaming a column here means changing both methods.
     */
    private static final String SONG_COLUMNS = "songId INTEGER, songTitle TEXT, songAlbum TEXT, albumId INTEGER, "
            + "songArtist TEXT, artistId INTEGER, songPath TEXT, tackNo INTEGER, songDuration INTEGER";

    /**
     * Cached by getInstance and guarded by that method's class lock.
     */
    private static DatabaseHelper instance;

    private final Context appContext;

    public DatabaseHelper(Context context) {
        // Taking the application context keeps the helper from holding a short-lived Activity or
        // Service context.
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
        appContext = context.getApplicationContext();
    }

    /**
     * One helper per running application.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        // A new helper is built on first use, or when the caller's application context differs
        // from the one the cached helper was built with. Otherwise the same instance is returned.
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new DatabaseHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + SONG_TABLE + " (" + SONG_COLUMNS + ")");
        db.execSQL("CREATE TABLE " + ARTIST_TABLE + " (artistId INTEGER, artistName TEXT, artistAlbumArt TEXT, "
                + "noOfTracksByArtist INTEGER, noOfAlbumsByArtist INTEGER)");
        db.execSQL("CREATE TABLE " + GENRE_TABLE + " (genreId INTEGER, genreName TEXT, genreAlbumArt TEXT, "
                + "noOfTracksInGenre INTEGER, noOfAlbumsInGenre INTEGER)");
        db.execSQL("CREATE TABLE " + GENRE_SONGS_TABLE + " (genreId INTEGER, songId INTEGER)");
        // queuePosition is assigned on insert, so the insertion order in saveQueue becomes the
        // order getQueue sorts by. After saveQueue deletes the rows, AUTOINCREMENT keeps counting
        // upward, so the order stays correct.
        db.execSQL("CREATE TABLE " + QUEUE_TABLE + " (queuePosition INTEGER PRIMARY KEY AUTOINCREMENT, " + SONG_COLUMNS + ")");
        db.execSQL("CREATE TABLE " + FAVORITES_TABLE + " (" + SONG_COLUMNS + ")");
        db.execSQL("CREATE TABLE " + FAVORITE_ITEMS_TABLE + " (title TEXT, callFromClass TEXT, adapterValue TEXT, "
                + "imageUri TEXT, numTracks TEXT, artist TEXT, filter TEXT)");
        db.execSQL("CREATE TABLE " + HIDDEN_TABLE + " (category TEXT, itemId TEXT)");
        // Adds playCount and lastPlayed (epoch milliseconds) to the song columns; addToPlayed
        // maintains both.
        db.execSQL("CREATE TABLE " + PLAYED_TABLE + " (" + SONG_COLUMNS + ", playCount INTEGER, lastPlayed INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public SQLiteDatabase getDatabase() {
        // The connection is opened, running onCreate if the file is new, on the first call; later
        // calls reuse it.
        return getWritableDatabase();
    }

    /**
     * Fills only the shared song columns. SQLite assigns queuePosition, and addToPlayed adds
     * playCount and lastPlayed itself.
     */
    public static ContentValues songValues(Song song) {
        ContentValues values = new ContentValues();
        values.put("songId", song.id);
        values.put("songTitle", song.title);
        values.put("songAlbum", song.albumName);
        values.put("albumId", song.albumId);
        values.put("songArtist", song.artist);
        values.put("artistId", song.artistId);
        values.put("songPath", song.filePath);
        values.put("tackNo", song.track);
        values.put("songDuration", song.duration);
        return values;
    }

    /**
     * Reads the songs of a cursor over a table with the song columns; the cursor is closed.
     */
    public static ArrayList<Song> readSongs(Cursor cursor) {
        ArrayList<Song> songs = new ArrayList<>();
        // A null cursor gives an empty list rather than an error.
        if (cursor == null) {
            return songs;
        }
        while (cursor.moveToNext()) {
            Song song = new Song(
                    cursor.getLong(cursor.getColumnIndexOrThrow("songId")),
                    cursor.getString(cursor.getColumnIndexOrThrow("songTitle")),
                    cursor.getString(cursor.getColumnIndexOrThrow("songAlbum")),
                    cursor.getLong(cursor.getColumnIndexOrThrow("albumId")),
                    cursor.getString(cursor.getColumnIndexOrThrow("songArtist")),
                    cursor.getLong(cursor.getColumnIndexOrThrow("artistId")),
                    cursor.getString(cursor.getColumnIndexOrThrow("songPath")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("tackNo")),
                    cursor.getLong(cursor.getColumnIndexOrThrow("songDuration")));
            // position is the index in the returned list, not the table's queuePosition. For
            // example, the third row read gets 2.
            song.position = songs.size();
            songs.add(song);
        }
        cursor.close();
        return songs;
    }

    // The saved play queue, in play order.

    public ArrayList<Song> getQueue() {
        // Sorted ascending by queuePosition, which is the order saveQueue inserted the songs.
        return readSongs(getDatabase().query(QUEUE_TABLE, null, null, null, null, null, "queuePosition"));
    }

    /**
     * Adds the songs to the favourites.
     */
    public void addToFavorites(ArrayList<Song> songs) {
        // Each song goes through the single-song add, so songs already in favourites are skipped.
        // This costs one count query per song and runs without a transaction.
        for (Song song : songs) {
            addToFavorites(song);
        }
    }

    /**
     * Replaces the saved play queue.
     */
    public void saveQueue(ArrayList<Song> songs) {
        SQLiteDatabase db = getDatabase();
        // The delete and all inserts run in one transaction. If anything throws, endTransaction
        // runs without setTransactionSuccessful and rolls back, so the old queue stays intact.
        db.beginTransaction();
        try {
            db.delete(QUEUE_TABLE, null, null);
            for (Song song : songs) {
                // Inserting in list order gives increasing queuePosition values.
                db.insert(QUEUE_TABLE, null, songValues(song));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // Favourite songs.

    public boolean isFavorite(long songId) {
        return DatabaseUtils.queryNumEntries(getDatabase(), FAVORITES_TABLE, "songId = ?", new String[]{String.valueOf(songId)}) > 0;
    }

    public void addToFavorites(Song song) {
        // This check is what keeps a songId from appearing twice, because the table declares no
        // unique key.
        if (!isFavorite(song.id)) {
            getDatabase().insert(FAVORITES_TABLE, null, songValues(song));
        }
    }

    public void removeFromFavorites(long songId) {
        getDatabase().delete(FAVORITES_TABLE, "songId = ?", new String[]{String.valueOf(songId)});
    }

    public void toggleFavorite(Song song) {
        if (isFavorite(song.id)) {
            removeFromFavorites(song.id);
        } else {
            addToFavorites(song);
        }
    }

    // Play history: each started song, its play count and when it last started.

    public void addToPlayed(Song song) {
        // Runs the update first. For a song already in the history it raises playCount and stamps
        // lastPlayed; for a new song it changes no rows.
        getDatabase().execSQL("UPDATE " + PLAYED_TABLE + " SET playCount = playCount + 1, lastPlayed = ? WHERE songId = ?",
                new Object[]{System.currentTimeMillis(), song.id});
        // A row is inserted only if none exists after the update. So the first play of a song
        // stores playCount 1, and the next play raises it to 2 through the update.
        if (DatabaseUtils.queryNumEntries(getDatabase(), PLAYED_TABLE, "songId = ?", new String[]{String.valueOf(song.id)}) == 0) {
            ContentValues values = songValues(song);
            values.put("playCount", 1);
            values.put("lastPlayed", System.currentTimeMillis());
            getDatabase().insert(PLAYED_TABLE, null, values);
        }
    }

    public ArrayList<Song> getRecentlyPlayed() {
        // Returns the newest 50 rows by lastPlayed; the limit is passed as a string.
        return readSongs(getDatabase().query(PLAYED_TABLE, null, null, null, null, null, "lastPlayed DESC", "50"));
    }

    public ArrayList<Song> getMostPlayed() {
        // Returns the top 50 rows by playCount; rows with equal counts come back in no set order.
        return readSongs(getDatabase().query(PLAYED_TABLE, null, null, null, null, null, "playCount DESC", "50"));
    }

    /**
     * A list that takes the songs LoadSongsTask reads.
     */
    public interface SongsTarget {
        void updateSongs(ArrayList<Song> songs);
    }

    /**
     * Reads the saved play queue off the main thread and hands it to the list; the type is not read.
     */
    public class LoadSongsTask extends AsyncTask<Void, Void, ArrayList<Song>> {
        private final SongsTarget target;

        public LoadSongsTask(SongsTarget target, String type) {
            this.target = target;
        }

        @Override
        protected ArrayList<Song> doInBackground(Void... voids) {
            // Runs on the background thread and reads through the enclosing helper.
            return getQueue();
        }

        @Override
        protected void onPostExecute(ArrayList<Song> songs) {
            // Runs on the main thread, so the target can update its views here.
            target.updateSongs(songs);
        }
    }

    public ArrayList<Song> getFavorites() {
        // Favourite songs come back sorted by title.
        return readSongs(getDatabase().query(FAVORITES_TABLE, null, null, null, null, null, "songTitle"));
    }

    // Favourite pages (albums, artists, genres, playlists, folders), found by their title.

    public boolean isFavorite(String title) {
        // Page favourites are matched by title alone, so two pages with the same title share one
        // entry.
        return DatabaseUtils.queryNumEntries(getDatabase(), FAVORITE_ITEMS_TABLE, "title = ?", new String[]{title}) > 0;
    }

    /**
     * Removes the page from the favourites if it is there, otherwise adds it.
     */
    public void toggleFavorite(FavoriteItem item) {
        if (isFavorite(item.title)) {
            getDatabase().delete(FAVORITE_ITEMS_TABLE, "title = ?", new String[]{item.title});
        } else {
            ContentValues values = new ContentValues();
            values.put("title", item.title);
            values.put("callFromClass", item.callFromClass);
            values.put("adapterValue", item.adapterValue);
            values.put("imageUri", item.imageUri);
            values.put("numTracks", item.numTracks);
            values.put("artist", item.artist);
            values.put("filter", item.filter);
            getDatabase().insert(FAVORITE_ITEMS_TABLE, null, values);
        }
    }

    public ArrayList<FavoriteItem> getFavoriteItems() {
        ArrayList<FavoriteItem> items = new ArrayList<>();
        // The column order here fixes indexes 0 to 6 below, which are passed to FavoriteItem in
        // that order.
        Cursor cursor = getDatabase().query(FAVORITE_ITEMS_TABLE, new String[]{"title", "callFromClass", "adapterValue",
                "imageUri", "numTracks", "artist", "filter"}, null, null, null, null, "title");
        while (cursor.moveToNext()) {
            items.add(new FavoriteItem(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                    cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6)));
        }
        cursor.close();
        return items;
    }

    // Hidden albums and artists, by category ("ALBUMS", "ARTIST", ...) and id.

    public boolean isHidden(String category, String itemId) {
        // Both the category and the id must match.
        return DatabaseUtils.queryNumEntries(getDatabase(), HIDDEN_TABLE, "category = ? AND itemId = ?", new String[]{category, itemId}) > 0;
    }

    // The library read from the MediaStore.

    /**
     * Takes a deleted song out of the library; its artist's counts follow, and an artist left
     * without songs goes.
     */
    public void removeSong(Song song) {
        SQLiteDatabase db = getDatabase();
        String[] songId = {String.valueOf(song.id)};
        // The song leaves the library table and all of its genre links. Queue, favourite and
        // history rows are not touched here.
        db.delete(SONG_TABLE, "songId = ?", songId);
        db.delete(GENRE_SONGS_TABLE, "songId = ?", songId);
        // Recounts the artist's tracks and distinct albums from the songs that remain. For
        // example, an artist with 3 songs on 2 albums who loses the only song of one album drops
        // to 2 tracks on 1 album.
        db.execSQL("UPDATE " + ARTIST_TABLE + " SET noOfTracksByArtist = (SELECT COUNT(*) FROM " + SONG_TABLE
                + " s WHERE s.artistId = ?), noOfAlbumsByArtist = (SELECT COUNT(DISTINCT albumId) FROM " + SONG_TABLE
                + " s WHERE s.artistId = ?) WHERE artistId = ?", new Object[]{song.artistId, song.artistId, song.artistId});
        // Deletes every artist whose track count is now 0, not only this song's artist.
        db.delete(ARTIST_TABLE, "noOfTracksByArtist = 0", null);
    }

    public ArrayList<ArtistModel> searchArtists(String query) {
        ArrayList<ArtistModel> artists = new ArrayList<>();
        // The % on both sides matches the query anywhere in the name. SQLite's LIKE ignores ASCII
        // case, and any % or _ inside the query also act as wildcards.
        Cursor cursor = getDatabase().query(ARTIST_TABLE, new String[]{"artistId", "artistName", "artistAlbumArt",
                        "noOfTracksByArtist", "noOfAlbumsByArtist"}, "artistName LIKE ?", new String[]{"%" + query + "%"},
                null, null, "artistName");
        while (cursor.moveToNext()) {
            artists.add(new ArtistModel(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                    cursor.getInt(3), cursor.getInt(4)));
        }
        cursor.close();
        return artists;
    }

    public ArrayList<Genre> searchGenres(String query) {
        ArrayList<Genre> genres = new ArrayList<>();
        // The ORDER BY clause joins two preferences: the column, defaulting to genreName, and the
        // direction, defaulting to " ASC" with its leading space. A stored direction needs that
        // leading space too.
        Cursor cursor = getDatabase().query(GENRE_TABLE, new String[]{"genreId", "genreName", "genreAlbumArt",
                        "noOfTracksInGenre", "noOfAlbumsInGenre"}, "genreName LIKE ?", new String[]{"%" + query + "%"},
                null, null, Preferences.getInstance().getString(Preferences.PrefKey.GENRE_SORT_ORDER, "genreName")
                        + Preferences.getInstance().getString(Preferences.PrefKey.GENRE_SORT_TYPE, " ASC"));
        while (cursor.moveToNext()) {
            genres.add(new Genre(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                    cursor.getInt(3), cursor.getInt(4)));
        }
        cursor.close();
        return genres;
    }
}
