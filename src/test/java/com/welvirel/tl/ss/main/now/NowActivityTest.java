/*
 * Exercises NowActivity with the shared PlaybackFixture: transport buttons against a playing
 * MusicService, the repeat mode cycle, the screen's state when no service is playing, the progress
 * handler's cleanup, the sleep timer and the background art. Modes are read back from Preferences
 * and service commands from the recorded started services. Private fields such as handler and
 * albumArt are read or set through ReflectionHelpers. Tests that involve AsyncTask run it either
 * inline or on a one-thread worker, then idle the main looper before checking views.
 */
package com.welvirel.tl.ss.main.now;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welvirel.tl.ss.music.edge.service.MainService;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.services.MusicService;
import com.welvirel.tl.ss.music.services.PlaybackFixture;
import com.welvirel.tl.ss.music.utils.MediaStoreTestProvider;
import com.welvirel.tl.ss.music.utils.Preferences;
import com.welvirel.tl.sspro.music.R;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class NowActivityTest {

    @Test
    public void nextShuffleAndRepeatButtonsChangeWhatTheServicePlays() {
        // An empty test provider is installed under the media store authority before the screen is
        // built.
        MediaStoreTestProvider.installEmpty(MediaStore.AUTHORITY);
        PlaybackFixture fixture = new PlaybackFixture();
        MusicService service = fixture.playTwoSongs();
        NowActivity activity = Robolectric.buildActivity(NowActivity.class, new Intent()).setup().get();

        // Next moves from index 0 to 1; the looper is idled before the song name is read.
        activity.findViewById(R.id.nextButton).performClick();
        PlaybackFixture.idle();
        assertEquals("second", service.getCurrentSong().title);
        assertEquals(1, service.getCurrentSongIndex());
        // the two songs are of one album
        assertEquals("second", ((TextView) activity.findViewById(R.id.song_name)).getText().toString());

        // With shuffle on, the current song stays second but moves to index 0; turning shuffle off
        // puts it back at index 1.
        activity.findViewById(R.id.shuffleButton).performClick();
        assertEquals(1, Preferences.getInstance().getInt(Preferences.PrefKey.SHUFFLE_MODE, 0));
        assertEquals(0, service.getCurrentSongIndex());
        assertEquals("second", service.getCurrentSong().title);
        activity.findViewById(R.id.shuffleButton).performClick();
        assertEquals(1, service.getCurrentSongIndex());

        // Repeat all: the end of the last song goes back to the first.
        activity.findViewById(R.id.repeatButton).performClick();
        assertEquals(1, Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE, 0));
        // Fires the MediaPlayer's completion listener as if the last song had ended; with repeat
        // all, the service goes back to first.
        shadowOf(service.getMediaPlayer()).invokeCompletionListener();
        PlaybackFixture.idle();
        assertEquals("first", service.getCurrentSong().title);
    }

    @Test
    public void leavingRepeatOneTellsTheServiceToStopLooping() {
        PlaybackFixture fixture = new PlaybackFixture();
        fixture.playTwoSongs();
        // Mode 2 is stored before the screen is built; one click is expected to bring it to 0.
        Preferences.getInstance().putInt(Preferences.PrefKey.REPEAT_MODE, 2);
        NowActivity activity = Robolectric.buildActivity(NowActivity.class, new Intent()).setup().get();
        // Drops the start intents recorded during setup, so the next started service is the one
        // sent by the click.
        shadowOf(fixture.app).clearStartedServices();

        activity.findViewById(R.id.repeatButton).performClick();

        assertEquals(0, Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE, -1));
        Intent loopOff = shadowOf(fixture.app).getNextStartedService();
        assertEquals(MusicService.class.getName(), loopOff.getComponent().getClassName());
        assertEquals("TURNOFF_LOOP", loopOff.getAction());
    }

    @Test
    public void withoutTheServiceTheScreenShowsTheStoredSongKeepsADragAndLeavesAbRepeat() throws Exception {
        ArrayList<Song> queue = new ArrayList<>();
        queue.add(PlaybackFixture.song(1, "first"));
        queue.add(PlaybackFixture.song(2, "second"));
        // Only the saved queue and the stored position exist here, with no playing service, so the
        // screen must fill itself from storage.
        new PlaybackFixture().app.getMusicLibrary().saveQueue(queue);
        ExecutorService worker = Executors.newSingleThreadExecutor();
        // AsyncTask bodies run on this single worker, off the main thread.
        ShadowPausedAsyncTask.overrideExecutor(worker);
        // Position 1 in the two-song queue points at second.
        Preferences.getInstance().putInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 1);
        Preferences.getInstance().putInt(Preferences.PrefKey.SONG_TOTAL_SEEK_DURATION, 200000);
        Preferences.getInstance().putInt(Preferences.PrefKey.REPEAT_MODE, 3);
        ActivityController<NowActivity> screen = Robolectric.buildActivity(NowActivity.class, new Intent()).setup();
        NowActivity activity = screen.get();
        // An empty task on the same one-thread worker finishes only after the tasks queued before
        // it, so waiting on it means the screen's loading is done; the idle then runs what those
        // tasks posted.
        worker.submit(() -> { }).get();
        PlaybackFixture.idle();
        assertEquals("second", ((TextView) activity.findViewById(R.id.song_name)).getText().toString());

        SeekBar bar = activity.findViewById(R.id.nowPlayingSeekBar);
        bar.setProgress(90);
        // Calls the listener directly, since setProgress does not invoke onStopTrackingTouch;
        // after pause and resume the bar must still read 90.
        activity.seekBarListener.onStopTrackingTouch(bar);
        screen.pause().resume();
        assertEquals(90, bar.getProgress());

        // The stored mode 3 goes to 0 on one click.
        activity.findViewById(R.id.repeatButton).performClick();
        assertEquals(0, Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE, -1));
    }

    @Test
    public void aClosedScreenStopsItsProgressUpdates() {
        new PlaybackFixture().playTwoSongs();
        ActivityController<NowActivity> screen = Robolectric.buildActivity(NowActivity.class, new Intent()).setup();
        // The handler is private, so it is read by reflection to check what it still has queued.
        Handler handler = ReflectionHelpers.getField(screen.get(), "handler");
        assertTrue(handler.hasCallbacks(screen.get().progressUpdater));

        // A full teardown is expected to remove the pending progressUpdater.
        screen.pause().stop().destroy();
        assertFalse(handler.hasCallbacks(screen.get().progressUpdater));
    }

    @Test
    public void aSleepTimerLeftAtZeroMinutesEndsAtOnce() {
        // The static field is set to 0 before the screen is built.
        MainService.timerRemaining = 0;
        NowActivity activity = Robolectric.buildActivity(NowActivity.class, new Intent()).setup().get();
        activity.showSleepTimerDialog();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Moves the looper clock ahead 3 seconds so that timed work due in that span runs before
        // the toast is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(activity.getString(R.string.paused_by_timer), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSongWithoutArtAfterOneWithArtShowsNoOldArt() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        NowActivity activity = Robolectric.buildActivity(NowActivity.class, new Intent()).setup().get();
        PlaybackFixture.idle();
        // A 4 by 4 bitmap is swapped in first, then null, each passed to swapBackground twice
        // before idling; after the null pass both background views must hold no drawable.
        for (Bitmap art : new Bitmap[]{Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), null}) {
            ReflectionHelpers.setField(activity, "albumArt", art);
            activity.swapBackground();
            activity.swapBackground();
            PlaybackFixture.idle();
        }
        assertNull(((ImageView) activity.findViewById(R.id.bg_main)).getDrawable());
        assertNull(((ImageView) activity.findViewById(R.id.bg_sub)).getDrawable());
    }

    @Test
    public void resumedWithoutTheServiceOnTheSameAlbumTheArtStays() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ArrayList<Song> queue = new ArrayList<>();
        queue.add(PlaybackFixture.song(1, "first"));
        new PlaybackFixture().app.getMusicLibrary().saveQueue(queue);
        ActivityController<NowActivity> screen = Robolectric.buildActivity(NowActivity.class, new Intent()).setup();
        Bitmap art = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // The art is planted after setup; with a one-song queue and no service, pausing and
        // resuming must keep the same instance.
        ReflectionHelpers.setField(screen.get(), "albumArt", art);

        screen.pause().resume();
        PlaybackFixture.idle();
        assertSame(art, ReflectionHelpers.getField(screen.get(), "albumArt"));
    }
}
