/*
 * Drives MusicService through PlaybackFixture, which resets the repeat, shuffle, count and fade
 * preferences, then queues the songs first and second and starts the service the way the app does.
 * The tests step playback through AppCache or fire the media player's completion listener, idling
 * the main looper after each step. They then check the current song, the playing state, stored
 * preferences, play history and the now-playing broadcasts.
 */
package com.welvirel.tl.ss.music.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.welvirel.tl.ss.music.utils.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

    @Test
    public void queueOfTwoSongsPlaysNextPreviousPauseAndResume() {
        PlaybackFixture fixture = new PlaybackFixture();
        MusicService service = fixture.playTwoSongs();
        assertTrue(fixture.app.isRunning());
        assertEquals("first", service.getCurrentSong().title);
        assertTrue(service.isPlaying());
        // The newest now-playing broadcast after the start carries JUST_UPDATE_UI.
        assertTrue(fixture.lastUpdate().hasExtra("JUST_UPDATE_UI"));

        fixture.app.getAppCache().playNext();
        PlaybackFixture.idle();
        assertEquals("second", service.getCurrentSong().title);
        // The queue position is saved in Preferences: 1 is the index of second.
        assertEquals(1, Preferences.getInstance().getInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0));

        fixture.app.getAppCache().playPrevious();
        PlaybackFixture.idle();
        assertEquals("first", service.getCurrentSong().title);
        // By now first has started twice and second once; both appear in recently played, and
        // first must head the most-played list.
        assertEquals(2, fixture.app.getMusicLibrary().getRecentlyPlayed().size());
        assertEquals("first", fixture.app.getMusicLibrary().getMostPlayed().get(0).title);

        fixture.app.getAppCache().pause();
        assertFalse(service.isPlaying());
        // Both pause and the later toggle send a now-playing broadcast carrying EXTRA_PLAY_PAUSE.
        assertTrue(fixture.lastUpdate().hasExtra(MusicService.EXTRA_PLAY_PAUSE));

        // togglePlayback from the paused state must resume playback.
        fixture.app.getAppCache().togglePlayback();
        assertTrue(service.isPlaying());
        assertTrue(fixture.lastUpdate().hasExtra(MusicService.EXTRA_PLAY_PAUSE));
    }

    @Test
    public void repeatOneStaysOnTheSongAtCompletion() {
        PlaybackFixture fixture = new PlaybackFixture();
        MusicService service = fixture.playTwoSongs();
        // REPEAT_MODE 2 is set after the fixture's constructor has put it at 0, so the reset does
        // not undo it.
        Preferences.getInstance().putInt(Preferences.PrefKey.REPEAT_MODE, 2);

        // Firing the completion listener acts as the end of the 180 second song, without waiting
        // for it.
        shadowOf(service.getMediaPlayer()).invokeCompletionListener();
        PlaybackFixture.idle();

        assertEquals("first", service.getCurrentSong().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void countedRepeatOneEndsWhenItsCountIsUsed() {
        PlaybackFixture fixture = new PlaybackFixture();
        MusicService service = fixture.playTwoSongs();
        Preferences.getInstance().putInt(Preferences.PrefKey.REPEAT_MODE, 2);
        Preferences.getInstance().putBoolean(Preferences.PrefKey.NEED_COUNT, true);
        // With NEED_COUNT on and REPEAT_COUNT 1, the first completion must replay first and the
        // second must move on to second.
        Preferences.getInstance().putInt(Preferences.PrefKey.REPEAT_COUNT, 1);

        shadowOf(service.getMediaPlayer()).invokeCompletionListener();
        PlaybackFixture.idle();
        assertEquals("first", service.getCurrentSong().title);

        shadowOf(service.getMediaPlayer()).invokeCompletionListener();
        PlaybackFixture.idle();
        assertEquals("second", service.getCurrentSong().title);
        // Using up the count puts REPEAT_MODE back to 0, the value the fixture starts from.
        assertEquals(0, Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE, -1));
    }

    @Test
    public void fadeEffectPausesOnlyAfterTheVolumeIsDown() {
        PlaybackFixture fixture = new PlaybackFixture();
        MusicService service = fixture.playTwoSongs();
        Preferences.getInstance().putBoolean(Preferences.PrefKey.FADE_VOLUME_EFFECT, true);

        fixture.app.getAppCache().pause();
        // With the fade effect on, pause returns while the player is still playing.
        assertTrue(service.isPlaying());
        // idleFor advances the main looper's clock by one second, so messages delayed by the fade
        // run; by then playback has stopped and the left volume is 0.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertFalse(service.isPlaying());
        assertEquals(0f, shadowOf(service.getMediaPlayer()).getLeftVolume(), 0.001f);
    }
}
