/*
 * Stores key/value settings as rows behind AppProvider's content URI, with each row tagged by the
 * MODULE value. All typed accessors go through getString and putString: ints are stored as decimal
 * text and bytes as Base64 text.
 */
package com.welvirel.tl.ss.music.edge.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Base64;

/**
 * The edge settings, one row per key in AppProvider's table. A key never written reads as ""
 * (String), -1993 (int) or null (image bytes).
 */
public class SettingsStore {

    public static final String MODULE = "SETTINGS";
    /**
     * getInt also returns this when the stored text is not a number. A stored "-1993" reads the
     * same as a missing key.
     */
    public static final int NOT_SET = -1993;

    public static String getString(Context context, String key) {
        // The module and key are bound as selection arguments, and only the first matching row is
        // read.
        Cursor cursor = context.getContentResolver().query(AppProvider.contentUri, new String[]{"VALUE"},
                "MODULE = ? AND KEY = ?", new String[]{MODULE, key}, null);
        String value = "";
        if (cursor != null) {
            // A row whose VALUE is null also reads as "".
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                value = cursor.getString(0);
            }
            // The cursor is closed whether or not a row matched.
            cursor.close();
        }
        return value;
    }

    public static void putString(Context context, String key, String value) {
        ContentValues values = new ContentValues();
        values.put("MODULE", MODULE);
        values.put("KEY", key);
        values.put("VALUE", value);
        // Every write goes through the provider's insert, never update.
        context.getContentResolver().insert(AppProvider.contentUri, values);
    }

    public static int getInt(Context context, String key) {
        try {
            // A missing key gives "", which throws NumberFormatException and so returns NOT_SET.
            return Integer.parseInt(getString(context, key));
        } catch (NumberFormatException e) {
            return NOT_SET;
        }
    }

    public static void putInt(Context context, String key, int value) {
        putString(context, key, String.valueOf(value));
    }

    public static String getValue(Context context, String key) {
        return getString(context, key);
    }

    public static void setValue(Context context, String key, String value) {
        putString(context, key, value);
    }

    /**
     * Image bytes are stored as Base64 text.
     */
    public static byte[] getBytes(Context context, String key) {
        String value = getString(context, key);
        // An empty value returns null without decoding.
        return value.isEmpty() ? null : Base64.decode(value, Base64.DEFAULT);
    }

}
