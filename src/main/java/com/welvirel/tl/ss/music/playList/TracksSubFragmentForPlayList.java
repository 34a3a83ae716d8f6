package com.welvirel.tl.ss.music.playList;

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
 * The tracks of one playlist (argument PLAYLIST_ID), laid over the host screen.
 */
public class TracksSubFragmentForPlayList extends SongListFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        long playlistId = getArguments() != null ? getArguments().getLong("PLAYLIST_ID") : 0;
        setSongs(loadPlaylistSongs(playlistId));
        return rootView;
    }

    private ArrayList<Song> loadPlaylistSongs(long playlistId) {
        ArrayList<Song> playlistSongs = new ArrayList<>();
        String[] projection = {MediaStore.Audio.Playlists.Members.AUDIO_ID, MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TRACK,
                MediaStore.Audio.Media.DURATION};
        try (Cursor cursor = requireContext().getContentResolver().query(
                MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId), projection, null, null,
                MediaStore.Audio.Playlists.Members.PLAY_ORDER)) {
            while (cursor != null && cursor.moveToNext()) {
                playlistSongs.add(new Song(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                        cursor.getLong(3), cursor.getString(4), cursor.getLong(5), cursor.getString(6),
                        cursor.getInt(7), cursor.getLong(8)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return playlistSongs;
    }
}
