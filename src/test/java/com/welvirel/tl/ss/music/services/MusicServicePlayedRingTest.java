package com.welvirel.tl.ss.music.services;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MusicServicePlayedRingTest {

    @Test
    public void startedSongsFillRecentlyAndMostPlayed() {
        PlaybackFixture fixture = new PlaybackFixture();
        fixture.playTwoSongs();
        fixture.app.getAppCache().playNext();
        PlaybackFixture.idle();
        fixture.app.getAppCache().playPrevious();
        PlaybackFixture.idle();

        assertEquals(2, fixture.app.getMusicLibrary().getRecentlyPlayed().size());
        assertEquals("first", fixture.app.getMusicLibrary().getMostPlayed().get(0).title);
    }
}
