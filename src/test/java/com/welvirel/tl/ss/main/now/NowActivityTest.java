package com.welvirel.tl.ss.main.now;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.MediaStore;
import android.widget.TextView;

import com.welvirel.tl.ss.music.services.MusicService;
import com.welvirel.tl.ss.music.services.PlaybackFixture;
import com.welvirel.tl.ss.music.utils.MediaStoreTestProvider;
import com.welvirel.tl.ss.music.utils.Preferences;
import com.welvirel.tl.sspro.music.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NowActivityTest {

    @Test
    public void nextShuffleAndRepeatButtonsChangeWhatTheServicePlays() {
        MediaStoreTestProvider.installEmpty(MediaStore.AUTHORITY);
        PlaybackFixture fixture = new PlaybackFixture();
        MusicService service = fixture.playTwoSongs();
        NowActivity activity = Robolectric.buildActivity(NowActivity.class, new Intent()).setup().get();

        activity.findViewById(R.id.nextButton).performClick();
        PlaybackFixture.idle();
        assertEquals("second", service.getCurrentSong().title);
        assertEquals(1, service.getCurrentSongIndex());
        // the two songs are of one album
        assertEquals("second", ((TextView) activity.findViewById(R.id.song_name)).getText().toString());

        activity.findViewById(R.id.shuffleButton).performClick();
        assertEquals(1, Preferences.getInstance().getInt(Preferences.PrefKey.SHUFFLE_MODE, 0));
        assertEquals(0, service.getCurrentSongIndex());
        assertEquals("second", service.getCurrentSong().title);
        activity.findViewById(R.id.shuffleButton).performClick();
        assertEquals(1, service.getCurrentSongIndex());

        // Repeat all: the end of the last song goes back to the first.
        activity.findViewById(R.id.repeatButton).performClick();
        assertEquals(1, Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE, 0));
        shadowOf(service.getMediaPlayer()).invokeCompletionListener();
        PlaybackFixture.idle();
        assertEquals("first", service.getCurrentSong().title);
    }

    @Test
    public void leavingRepeatOneTellsTheServiceToStopLooping() {
        PlaybackFixture fixture = new PlaybackFixture();
        fixture.playTwoSongs();
        Preferences.getInstance().putInt(Preferences.PrefKey.REPEAT_MODE, 2);
        NowActivity activity = Robolectric.buildActivity(NowActivity.class, new Intent()).setup().get();
        shadowOf(fixture.app).clearStartedServices();

        activity.findViewById(R.id.repeatButton).performClick();

        assertEquals(0, Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE, -1));
        Intent loopOff = shadowOf(fixture.app).getNextStartedService();
        assertEquals(MusicService.class.getName(), loopOff.getComponent().getClassName());
        assertEquals("TURNOFF_LOOP", loopOff.getAction());
    }
}
