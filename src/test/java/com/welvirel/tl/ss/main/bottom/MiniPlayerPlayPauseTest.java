package com.welvirel.tl.ss.main.bottom;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welvirel.tl.ss.main.SSmusicActivity;
import com.welvirel.tl.ss.music.services.MusicService;
import com.welvirel.tl.ss.music.services.PlaybackFixture;
import com.welvirel.tl.sspro.music.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MiniPlayerPlayPauseTest {

    @Test
    public void thePlayButtonOnTheMainScreenPausesAndPlaybackStaysPaused() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MusicService service = new PlaybackFixture().playTwoSongs();
        SSmusicActivity main = Robolectric.buildActivity(SSmusicActivity.class).setup().get();
        PlaybackFixture.idle();
        assertTrue(service.isPlaying());

        main.findViewById(R.id.main_playpause).performClick();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int task = 0; task < 100 && !looper.isIdle(); task++) looper.runOneTask();

        assertTrue(looper.isIdle());
        assertFalse(service.isPlaying());
    }
}
