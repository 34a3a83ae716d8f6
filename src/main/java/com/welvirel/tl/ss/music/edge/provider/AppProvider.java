/*
 * Exposes one SQLite table of KEY, VALUE and MODULE text rows to other components through a
 * content URI. onCreate opens the database and stores it in the static database field that the
 * other methods use, so nothing works before it runs. The cte path and any cte/ child both match
 * code 1 and are treated the same, with the caller's selection choosing the rows. Inserts are
 * upserts keyed on MODULE and KEY. Each insert that succeeds, and each update or delete, notifies
 * observers of the passed URI, which query registers its cursors for.
 */
package com.welvirel.tl.ss.music.edge.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import java.util.HashMap;

public class AppProvider extends ContentProvider {
    public static final Uri contentUri = Uri.parse(
            "content://com.welvirel.tl.sspro.music.AppProvider/cte");
    /**
     * Opened in onCreate and shared by all provider calls.
     */
    public static SQLiteDatabase database;
    static final UriMatcher uriMatcher;

    static {
        // Both patterns map to code 1, so the segment after cte/ does not narrow any query, update
        // or delete.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(
                "com.welvirel.tl.sspro.music.AppProvider",
                "cte",
                1);
        uriMatcher.addURI(
                "com.welvirel.tl.sspro.music.AppProvider",
                "cte/*",
                1);
    }

    private static HashMap<String, String> projectionMap;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            // Database version 1; raising it runs onUpgrade.
            super(context, "ssmspro", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(" CREATE TABLE ssmsprotb (ID INTEGER PRIMARY KEY AUTOINCREMENT, KEY TEXT NOT NULL, VALUE TEXT,MODULE TEXT);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade drops the table and recreates it empty, so the stored rows are lost.
            db.execSQL("DROP TABLE IF EXISTS ssmsprotb");
            onCreate(db);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        int count = 0;

        switch (uriMatcher.match(uri)) {
            case 1:
                // A null selection deletes every row in the table.
                count = database.delete("ssmsprotb", selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Observers are notified even when no row was removed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {

        switch (uriMatcher.match(uri)) {
            case 1:
                // The same directory type is returned for both patterns.
                return "vnd.android.cursor.dir/cte";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        // uriMatcher is not consulted here; the row is matched on its MODULE and KEY values,
        // passed as bound arguments.
        int result = RowUpserter.upsert(database,
                "ssmsprotb",
                "MODULE = ? AND KEY = ?",
                new String[]{
                values.getAsString("MODULE"),
                values.getAsString("KEY")},
                values,
                null);

        // Non-negative results count as success; negative ones make insert return null, with -1
        // and -2 logged differently.
        if (result >= 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        } else {
            if (result == -1) {
                Log.d("Uri insert ", "Couldn't update or insert data. Uri: " + uri);
            } else {
                if (result == -2) {
                    Log.d("Uri insert ", "Data is already inserted, no need to insert here");
                } else {
                    Log.d("Uri insert ", "unknown SQLite error");
                }
            }
            uri = null;
        }
        return uri;
    }

    @Override
    public boolean onCreate() {
        DatabaseHelper dbHelper = new DatabaseHelper(getContext());
        database = dbHelper.getWritableDatabase();
        // Returning false reports that the provider failed to load.
        return database != null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables("ssmsprotb");

        switch (uriMatcher.match(uri)) {
            case 1:
                sqLiteQueryBuilder.setProjectionMap(projectionMap);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Results default to ascending KEY order.
        if (sortOrder == null || sortOrder.isEmpty()){
            sortOrder = "KEY";
        }

        Cursor cursor = sqLiteQueryBuilder.query(database,
                projection, selection, selectionArgs, null, null, sortOrder);

        // Ties the cursor to the request URI, so a notifyChange on that URI, as insert, update and
        // delete send, tells its observers to reload.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {

        int count = 0;

        switch (uriMatcher.match(uri)) {
            case 1:
                // Changes only the rows the caller's selection matches; a null selection updates
                // every row.
                count = database.update(
                        "ssmsprotb", values, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
