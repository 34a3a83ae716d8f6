/*
 * Tests the now-playing bottom bar fragment and its pro variant. With no music service, the
 * carousel is expected to list the queue saved in the database. That load runs through an
 * AsyncTask forced inline, and the looper is drained before the rows are counted. A shared
 * seek-bar helper plays two songs, attaches the given bar, pauses and then resumes the service,
 * and expects the bar to keep moving after the resume.
 */
package com.welvirel.tl.ss.music.nowPlaying;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.music.database.DatabaseHelper;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.services.MusicService;
import com.welvirel.tl.ss.music.services.PlaybackFixture;
import com.welvirel.tl.sspro.music.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class NowPlayingBottomBarOlderTest {

    @Test
    public void withNothingPlayingTheCarouselHoldsTheSavedQueue() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ArrayList<Song> queue = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            queue.add(new Song(i + 1, "Song " + i, "Album", 1, "Artist", 1, "/music/song" + i + ".mp3", i, 180000));
        }
        // The queue is saved before the fragment is attached, because the count is read after a
        // single idle with no further reload.
        DatabaseHelper.getInstance(activity).saveQueue(queue);

        // This override is set before commitNow, so any task the fragment starts while being
        // attached runs on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        NowPlayingBottomBarFragment fragment = new NowPlayingBottomBarFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        View bar = fragment.getView();
        RecyclerView carousel = bar.findViewById(R.id.recycler_view);
        assertEquals(3, carousel.getAdapter().getItemCount());
    }

    @Test
    public void theSeekBarMovesAgainWhenPlaybackResumesFromElsewhere() {
        // Both bar tests run the same helper, so the pro fragment must also expose seek_bar and
        // follow the service's state.
        seekBarMovesAgainWhenPlaybackResumesFromElsewhere(new NowPlayingBottomBarFragment());
    }

    @Test
    public void theProBarsSeekBarMovesAgainWhenPlaybackResumesFromElsewhere() {
        seekBarMovesAgainWhenPlaybackResumesFromElsewhere(new com.welvirel.tl.sspro.music.nowPlaying.NowPlayingBottomBarFragment());
    }

    /**
     * Attaches the given fragment to a new activity, so each call needs a fragment that has not
     * been added yet.
     */
    private static void seekBarMovesAgainWhenPlaybackResumesFromElsewhere(Fragment bar) {
        MusicService service = new PlaybackFixture().playTwoSongs();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, bar).commitNow();
        SeekBar seekBar = bar.getView().findViewById(R.id.seek_bar);
        // The service is paused directly, without touching the bar, and two seconds of looper time
        // then settle the bar at its paused position.
        service.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        int paused = seekBar.getProgress();

        // After play, three seconds of looper time must raise the bar's progress by at least 2000
        // over its paused value. A bar that stayed still after the pause fails this.
        service.play();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertTrue(seekBar.getProgress() >= paused + 2000);
    }
}
