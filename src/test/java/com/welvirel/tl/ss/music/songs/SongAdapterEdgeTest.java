/*
 * Checks that tapping a song in a SongAdapter built with true plays that list from the tapped
 * song. A service already playing first and second is set up. The row for song 8 is then tapped,
 * so the current song must come from the new list.
 */
package com.welvirel.tl.ss.music.songs;

import static org.junit.Assert.assertEquals;

import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.services.MusicService;
import com.welvirel.tl.ss.music.services.PlaybackFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SongAdapterEdgeTest {

    @Test
    public void tappingASongOfTheEdgeTabPlaysTheListFromThatSong() {
        PlaybackFixture playback = new PlaybackFixture();
        MusicService music = playback.playTwoSongs();
        ArrayList<Song> tabSongs = new ArrayList<>();
        tabSongs.add(PlaybackFixture.song(7, "seventh"));
        tabSongs.add(PlaybackFixture.song(8, "eighth"));
        SongAdapter adapter = new SongAdapter(playback.app, true);
        adapter.setSongs(tabSongs);
        // Row 1 is eighth, so playback must start there rather than at the top of the list.
        playback.row(adapter, 1).performClick();
        PlaybackFixture.idle();

        assertEquals(8, music.getCurrentSong().id);
    }
}
