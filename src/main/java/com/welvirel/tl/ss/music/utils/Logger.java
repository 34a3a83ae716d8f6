/*
 * Writes debug-level messages to Logcat under the fixed tag SSMusic.
 */
package com.welvirel.tl.ss.music.utils;

import android.util.Log;

public class Logger {

    private static final String TAG = "SSMusic";

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
