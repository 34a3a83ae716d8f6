/*
 * Tests NowPlayingActivity's playlist pager, its play button on a fresh library, and its behaviour
 * with no service bound. The first test gives the screen a queue directly and expects the pager to
 * open at the saved position and step forward with next. The second starts playback from the play
 * button, builds the requested service, and checks that the pager and its current page match the
 * service's song. The third checks that a released seek drag survives pause and resume, and that
 * the menu's sleep timer ends with the paused-by-timer toast.
 */
package com.welvirel.tl.ss.music.nowPlaying;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.services.MusicService;
import com.welvirel.tl.ss.music.utils.MediaStoreTestProvider;
import com.welvirel.tl.ss.music.utils.Preferences;
import com.welvirel.tl.sspro.music.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class NowPlayingActivityOlderTest {

    @Test
    public void pagerOpensAtTheCurrentSongAndFollowsNext() {
        // With saved position 1 and a three-song queue, the pager is expected to open on the
        // second song.
        Preferences.getInstance().putInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 1);
        NowPlayingActivity activity = Robolectric.buildActivity(NowPlayingActivity.class).setup().get();
        ArrayList<Song> queue = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            queue.add(new Song(i + 1, "Song " + i, "Album", 1, "Artist", 1, "/music/song" + i + ".mp3", i, 180000));
        }
        // queueSongs is assigned directly and refreshQueue is called, so the pager is built from
        // this list rather than from a service queue.
        activity.queueSongs = queue;
        activity.refreshQueue();
        ViewPager pager = activity.findViewById(R.id.nowPlayingPlaylistPager);

        assertEquals(1, pager.getCurrentItem());
        // The main looper is advanced two seconds before next is tapped. The tap must then move
        // the pager exactly one step, to position 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        activity.findViewById(R.id.nextButton).performClick();
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void playOnAFreshInstallShowsTheLibrarySongThatPlays() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MediaStoreTestProvider.installBuiltLibrary();
        // Each library path gets media info with a duration of 180000 ms, so the shadow player can
        // prepare whichever song is chosen.
        for (String name : new String[]{"alpha", "beta", "gamma"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music/" + name + ".mp3"), new ShadowMediaPlayer.MediaInfo(180000, 0));
        }
        NowPlayingActivity activity = Robolectric.buildActivity(NowPlayingActivity.class).setup().get();
        activity.findViewById(R.id.playPauseButton).performClick();
        // The play tap only records a service start on the application. That intent builds and
        // starts the real service, and idle runs the service's posted work.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        MusicService service = Robolectric.buildService(MusicService.class, started).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager pager = activity.findViewById(R.id.nowPlayingPlaylistPager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Alpha", service.getCurrentSong().title);
        // The pager's current item must equal the service's song index, which is a stricter check
        // than any page showing Alpha.
        assertEquals(service.getCurrentSongIndex(), pager.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idle();
        // FragmentPagerAdapter tags its pages as android:switcher, then the pager id, then the
        // position, so this finds the current page. The idle call just above lets that page's view
        // be created first.
        Fragment page = activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.nowPlayingPlaylistPager + ":" + pager.getCurrentItem());
        assertEquals("Alpha", ((TextView) page.getView().findViewById(R.id.songName)).getText().toString());
    }

    @Test
    public void withoutTheServiceADragIsKeptAndASleepTimerCanBeSet() {
        // A saved total duration of 200000 is set with no service bound. The bar is set to 90 and
        // released, and the pause and resume that follow must leave it at 90.
        Preferences.getInstance().putInt(Preferences.PrefKey.SONG_TOTAL_SEEK_DURATION, 200000);
        ActivityController<NowPlayingActivity> screen = Robolectric.buildActivity(NowPlayingActivity.class).setup();
        NowPlayingActivity activity = screen.get();
        SeekBar bar = activity.findViewById(R.id.nowPlayingSeekBar);
        bar.setProgress(90);
        activity.seekBarListener.onStopTrackingTouch(bar);
        screen.pause().resume();
        assertEquals(90, bar.getProgress());

        // The options menu's sleep item opens the dialog. Progress 1 and 61 seconds of looper time
        // must end the timer with the paused-by-timer toast.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_sleep));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.seekbar_set_time_sleep)).setProgress(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(activity.getString(R.string.paused_by_timer), ShadowToast.getTextOfLatestToast());
    }
}
