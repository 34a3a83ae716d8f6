/*
 * Checks that tapping a playlist row in PlaylistAdapterSv replaces the running service's queue
 * with that playlist's songs. A service already playing two songs is set up first. Then a media
 * store is installed that holds songs 21 and 22 as members of playlist 5, so the new queue can be
 * told from the old one by its ids and size.
 */
package com.welvirel.tl.ss.music.playList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.MediaStore;

import com.welvirel.tl.ss.music.model.Playlist;
import com.welvirel.tl.ss.music.services.MusicService;
import com.welvirel.tl.ss.music.services.PlaybackFixture;
import com.welvirel.tl.ss.music.utils.MediaStoreTestProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterSvEdgeTest {

    @Test
    public void tappingAPlaylistReplacesTheQueue() {
        PlaybackFixture playback = new PlaybackFixture();
        MusicService music = playback.playTwoSongs();
        // play_order 1 and 2 put song 21 before 22, which is the order the first assertion
        // expects.
        MediaStoreTestProvider.installEmpty(MediaStore.AUTHORITY).sql("INSERT INTO audio (_id, title, album, album_id, artist,"
                + " artist_id, _data, track, duration) VALUES (21, 'road one', 'Album', 1, 'Artist', 1, '/music/road one.mp3', 1, 180000),"
                + " (22, 'road two', 'Album', 1, 'Artist', 1, '/music/road two.mp3', 2, 180000)",
                "INSERT INTO members (playlist_id, audio_id, play_order) VALUES (5, 21, 1), (5, 22, 2)");
        PlaylistAdapterSv adapter = new PlaylistAdapterSv(playback.app);
        ArrayList<Playlist> playlists = new ArrayList<>();
        playlists.add(new Playlist(5, "Road"));
        adapter.setPlaylists(playlists);
        playback.row(adapter, 0).performClick();
        // Idling the main looper lets the work queued by the tap finish before the queue is read.
        PlaybackFixture.idle();

        assertEquals(21, music.getQueue().get(0).id);
        assertEquals(2, music.getQueue().size());
        // lastUpdate gives the newest now-playing broadcast, which must carry CHANGE_LIST_SONG set
        // to true.
        assertTrue(playback.lastUpdate().getBooleanExtra("CHANGE_LIST_SONG", false));
    }
}
