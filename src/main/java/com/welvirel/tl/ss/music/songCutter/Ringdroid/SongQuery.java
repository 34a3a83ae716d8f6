package com.welvirel.tl.ss.music.songCutter.Ringdroid;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.cutter.model.SongItem;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.utils.LibraryQuery;

import java.util.ArrayList;

/**
 * MediaStore look-ups of the song cutter and the playlist song picker, and the storage permission
 * they need (request code 45, answered in RingdroidSelectActivity.onRequestPermissionsResult).
 */
public class SongQuery {
    public static final int STORAGE_PERMISSION_REQUEST = 45;

    private static final String[] ITEM_COLUMNS = {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.DATA};

    /**
     * The audio files of the external volume, and of the internal one too when includeInternal is
     * set, whose title, artist or album contains filter (every file when filter is null or empty).
     */
    public static ArrayList<SongItem> querySongs(Context context, boolean includeInternal, String filter) {
        ArrayList<SongItem> items = new ArrayList<>();
        addItems(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, RingdroidConstants.EXTERNAL, filter, items);
        if (includeInternal) {
            addItems(context, MediaStore.Audio.Media.INTERNAL_CONTENT_URI, RingdroidConstants.INTERNAL, filter, items);
        }
        return items;
    }

    private static void addItems(Context context, Uri uri, String volume, String filter, ArrayList<SongItem> items) {
        Cursor cursor = query(context, uri, ITEM_COLUMNS, filter);
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            items.add(new SongItem(String.valueOf(cursor.getLong(0)), cursor.getString(1), cursor.getString(2),
                    cursor.getString(3), volume));
        }
        cursor.close();
    }

    private static Cursor query(Context context, Uri uri, String[] columns, String filter) {
        String selection = null;
        String[] args = null;
        if (filter != null && filter.length() > 0) {
            selection = MediaStore.Audio.Media.TITLE + " LIKE ? OR " + MediaStore.Audio.Media.ARTIST
                    + " LIKE ? OR " + MediaStore.Audio.Media.ALBUM + " LIKE ?";
            String like = "%" + filter + "%";
            args = new String[]{like, like, like};
        }
        try {
            return context.getContentResolver().query(uri, columns, selection, args,
                    MediaStore.Audio.Media.TITLE + " COLLATE NOCASE");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The library's songs whose title, artist or album contains query. */
    public static ArrayList<Song> search(String query) {
        return LibraryQuery.readSongs(query(Common.getAppContext(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                LibraryQuery.SONG_PROJECTION, query));
    }

    /**
     * Whether the storage can be read; when it can't and request is set, asks for it with request
     * code 45.
     */
    public static boolean checkStoragePermission(Activity activity, boolean request) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        if (request) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSION_REQUEST);
        }
        return false;
    }

}
