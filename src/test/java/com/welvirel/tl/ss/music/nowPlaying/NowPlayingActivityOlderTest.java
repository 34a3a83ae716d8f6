package com.welvirel.tl.ss.music.nowPlaying;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.utils.Preferences;
import com.welvirel.tl.sspro.music.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class NowPlayingActivityOlderTest {

    @Test
    public void pagerOpensAtTheCurrentSongAndFollowsNext() {
        Preferences.getInstance().putInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 1);
        NowPlayingActivity activity = Robolectric.buildActivity(NowPlayingActivity.class).setup().get();
        ArrayList<Song> queue = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            queue.add(new Song(i + 1, "Song " + i, "Album", 1, "Artist", 1, "/music/song" + i + ".mp3", i, 180000));
        }
        activity.queueSongs = queue;
        activity.refreshQueue();
        ViewPager pager = activity.findViewById(R.id.nowPlayingPlaylistPager);

        assertEquals(1, pager.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        activity.findViewById(R.id.nextButton).performClick();
        assertEquals(2, pager.getCurrentItem());
    }
}
