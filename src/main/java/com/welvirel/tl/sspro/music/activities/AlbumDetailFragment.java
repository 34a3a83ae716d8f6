package com.welvirel.tl.sspro.music.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.welvirel.tl.ss.music.activities.SongListFragment;
import com.welvirel.tl.ss.music.model.Song;

import java.util.ArrayList;

/**
 * The songs of one album (argument SELECTION_VALUE, the album id), opened over the player from a
 * page's "go to album" entry.
 */
public class AlbumDetailFragment extends SongListFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        long albumId = getArguments() != null ? getArguments().getLong("SELECTION_VALUE") : 0;
        setSongs(loadAlbumSongs(albumId));
        return rootView;
    }

    private ArrayList<Song> loadAlbumSongs(long albumId) {
        ArrayList<Song> albumSongs = new ArrayList<>();
        String[] projection = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ARTIST_ID,
                MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TRACK, MediaStore.Audio.Media.DURATION};
        try (Cursor cursor = requireContext().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Audio.Media.ALBUM_ID + "=?",
                new String[]{String.valueOf(albumId)}, MediaStore.Audio.Media.TRACK)) {
            while (cursor != null && cursor.moveToNext()) {
                albumSongs.add(new Song(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                        cursor.getLong(3), cursor.getString(4), cursor.getLong(5), cursor.getString(6),
                        cursor.getInt(7), cursor.getLong(8)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return albumSongs;
    }
}
