package com.welvirel.tl.ss.music.playList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.music.model.Playlist;
import com.welvirel.tl.ss.music.services.MusicService;
import com.welvirel.tl.ss.music.services.PlaybackFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterSvEdgeTest {

    /** The device's playlist members, as MediaStore serves them. */
    public static class PlaylistMembers extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{21L, "road one", "Album", 1L, "Artist", 1L, "/music/road one.mp3", 1, 180000L});
            cursor.addRow(new Object[]{22L, "road two", "Album", 1L, "Artist", 1L, "/music/road two.mp3", 2, 180000L});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void tappingAPlaylistReplacesTheQueue() {
        PlaybackFixture playback = new PlaybackFixture();
        MusicService music = playback.playTwoSongs();
        Robolectric.setupContentProvider(PlaylistMembers.class, "media");
        PlaylistAdapterSv adapter = new PlaylistAdapterSv(playback.app);
        ArrayList<Playlist> playlists = new ArrayList<>();
        playlists.add(new Playlist(5, "Road"));
        adapter.setPlaylists(playlists);
        RecyclerView list = new RecyclerView(playback.app);
        list.setLayoutManager(new LinearLayoutManager(playback.app));
        list.setAdapter(adapter);
        list.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 500, 1000);

        list.getChildAt(0).performClick();
        PlaybackFixture.idle();

        assertEquals(21, music.getSongList().get(0).id);
        assertEquals(2, music.getSongList().size());
        assertTrue(playback.lastUpdate().getBooleanExtra("CHANGE_LIST_SONG", false));
    }
}
