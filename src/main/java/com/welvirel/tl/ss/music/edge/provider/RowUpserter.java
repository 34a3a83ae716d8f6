package com.welvirel.tl.ss.music.edge.provider;

import android.content.ContentValues;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

/**
 * Updates the rows that match the where clause, or inserts the values when none match.
 */
public class RowUpserter {

    /**
     * Returns the number of updated rows, or the new row id after an insert (both 0 or more);
     * -1 when neither worked, -2 when the insert hit a constraint because the row already exists.
     */
    public static int upsert(SQLiteDatabase database, String table, String whereClause, String[] whereArgs,
                             ContentValues values, String nullColumnHack) {
        int updated = database.update(table, values, whereClause, whereArgs);
        if (updated > 0) {
            return updated;
        }
        try {
            long rowId = database.insertOrThrow(table, nullColumnHack, values);
            return rowId >= 0 ? (int) rowId : -1;
        } catch (SQLiteConstraintException e) {
            return -2;
        }
    }
}
