/*
 * A lazily created singleton that holds no state of its own. Each getter and setter opens the
 * SharedPreferences file FILE_NAME through Common's application context, so that context must
 * exist before the first call. Writes go through apply, which updates the in-memory values at once
 * and writes the file in the background, so a read right after a put already sees the new value.
 */
package com.welvirel.tl.ss.music.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.welvirel.tl.ss.music.Common;

/**
 * The app's key/value settings, kept in one SharedPreferences file. Keys are the String constants
 * of PrefKey and Key; several getter and setter names do the same job because the screens were
 * written against different versions of this class.
 */
public class Preferences {

    /**
     * Changing this name points every setting at a new, empty file.
     */
    public static final String FILE_NAME = "ss_music_preferences";

    private static Preferences instance;


    /**
     * What is stored is each constant's string value, not its name. Changing a value leaves the
     * setting saved under the old string unread.
     */
    public static final class PrefKey {
        public static final String ALBUM_SORT_ORDER = "ALBUM_SORT_ORDER";
        public static final String ALBUM_SORT_TYPE = "ALBUM_SORT_TYPE";
        public static final String ARTIST_SORT_ORDER = "ARTIST_SORT_ORDER";
        public static final String ARTIST_SORT_TYPE = "ARTIST_SORT_TYPE";
        public static final String GENRE_SORT_ORDER = "GENRE_SORT_ORDER";
        public static final String GENRE_SORT_TYPE = "GENRE_SORT_TYPE";
        public static final String SONG_SORT_ORDER = "SONG_SORT_ORDER";
        public static final String SONG_SORT_ORDER_FAV = "SONG_SORT_ORDER_FAV";
        public static final String SONG_SORT_ORDER_GENRE = "SONG_SORT_ORDER_GENRE";
        public static final String SONG_SORT_TYPE = "SONG_SORT_TYPE";
        public static final String BG_OPA = "BG_OPA";
        public static final String FLOAT_ALPHA = "FLOAT_ALPHA";
        public static final String CURRENT_SONG_POSITION = "CURRENT_SONG_POSITION";
        public static final String SONG_CURRENT_SEEK_DURATION = "SONG_CURRENT_SEEK_DURATION";
        public static final String SONG_TOTAL_SEEK_DURATION = "SONG_TOTAL_SEEK_DURATION";
        public static final String REPEAT_MODE = "REPEAT_MODE";
        public static final String REPEAT_COUNT = "REPEAT_COUNT";
        public static final String NEED_COUNT = "NEED_COUNT";
        public static final String SHUFFLE_MODE = "SHUFFLE_MODE";
        public static final String FADE_VOLUME_EFFECT = "FADE_VOLUME_EFFECT";
        public static final String SHOW_ON_LOCK = "SHOW_ON_LOCK";
        public static final String FIRST_LAUNCH = "FIRST_LAUNCH";
        public static final String FIRST_USER_GUIDE = "FIST_USER_GUIDE";
        public static final String LAST_PAGE_USED = "LAST_PAGE_USED";
        public static final String LAUNCH_COUNT = "LAUNCH_COUNT";
        public static final String LAUNCH_SCAN_SET = "LAUNCH_SCAN_SET";
        public static final String NUM_SONG_PATH = "NUM_SONG_PATH";
        public static final String PRO_VER = "PRO_VER";
        public static final String RECENTLY_ADDED_WEEKS = "RECENTLY_ADDED_WEEKS";
        public static final String RECENT_SEARCH = "RECENT_SEARCH";
        public static final String SORRY_USER = "SORRY_USER";
        public static final String EQUALIZER_ENABLED = "EQUALIZER_ENABLED";
        public static final String EQUALIZER_PRESET = "EQUALIZER_PRESET";
        public static final String EQUALIZER_BAND_LEVELS = "EQUALIZER_BAND_LEVELS";

        private PrefKey() {
        }
    }

    /**
     * The second key holder. PRO_VER is kept apart from PrefKey.PRO_VER because it is stored as a
     * String, not a boolean.
     */
    public static final class Key {
        public static final String PRO_VER = "PRO_VER_TEXT";

        private Key() {
        }
    }

    private Preferences() {
    }

    /**
     * The method is synchronized, so threads racing on the first call still share one instance;
     * since it holds nothing, every read goes to the same file anyway.
     */
    public static synchronized Preferences getInstance() {
        if (instance == null) {
            instance = new Preferences();
        }
        return instance;
    }

    /**
     * The file of the running application; Android keeps it loaded after the first call.
     */
    private SharedPreferences sharedPreferences() {
        return Common.getAppContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public Object get(String key) {
        // The result is null when the key was never written; otherwise it has the type of the
        // value last stored.
        return sharedPreferences().getAll().get(key);
    }

    public int getInt(String key, int defaultValue) {
        // As SharedPreferences does, this throws ClassCastException when the key holds a value of
        // another type.
        return sharedPreferences().getInt(key, defaultValue);
    }

    public int getInt(String key) {
        // A key that was never written reads as 0.
        return getInt(key, 0);
    }

    public void putInt(String key, int value) {
        // apply reports no failure: the value is visible to reads at once and reaches disk later.
        sharedPreferences().edit().putInt(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return sharedPreferences().getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        // Like putInt, this is asynchronous on disk but immediate for the next getBoolean.
        sharedPreferences().edit().putBoolean(key, value).apply();
    }

    public String getString(String key, String defaultValue) {
        return sharedPreferences().getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        sharedPreferences().edit().putString(key, value).apply();
    }

    /**
     * A String setting that reads as "" when it was never written.
     */
    public String getValue(String key) {
        return getString(key, "");
    }

}
