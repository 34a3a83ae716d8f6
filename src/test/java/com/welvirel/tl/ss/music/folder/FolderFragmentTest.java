/*
 * Exercises FolderFragment against a test media store, with shuffle off and /music saved as the
 * only path. It opens the folder row, taps a song, and expects the service start that the tap
 * records to begin with Beta and queue three songs. The recorded intent is passed to a service
 * built by Robolectric, because the shadow only records the start. Going to the parent directory
 * must then return to the root.
 */
package com.welvirel.tl.ss.music.folder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.services.MusicService;
import com.welvirel.tl.ss.music.services.PlaybackFixture;
import com.welvirel.tl.ss.music.utils.Preferences;
import com.welvirel.tl.sspro.music.R;
import com.welvirel.tl.ss.music.utils.MediaStoreTestProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class FolderFragmentTest {

    @Test
    public void openingAMusicFolderAndTappingASongPlaysTheFolderFromIt() {
        Common app = (Common) RuntimeEnvironment.getApplication();
        MediaStoreTestProvider.installUnsorted();
        // ShadowMediaPlayer needs media info registered for a path before it can prepare it.
        // Without this entry, loading beta.mp3 would fail instead of playing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music/beta.mp3"), new ShadowMediaPlayer.MediaInfo(180000, 0));
        Preferences.getInstance().putInt(Preferences.PrefKey.SHUFFLE_MODE, 0);
        // The path count and each path share a key: the path at index 0 is stored under
        // NUM_SONG_PATH with 0 appended, which makes /music the single saved folder.
        Preferences.getInstance().putInt(Preferences.PrefKey.NUM_SONG_PATH, 1);
        Preferences.getInstance().putString(Preferences.PrefKey.NUM_SONG_PATH + 0, "/music");
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FolderFragment page = new FolderFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();

        // Row 1 opens the music folder, and row 2 inside it is the song tapped. If the fragment's
        // row layout changes, these positions pick a different entry.
        row(page, 1).performClick();
        row(page, 2).performClick();

        Intent started = shadowOf(app).getNextStartedService();
        // startCommand(0, 1) passes flags 0 and start id 1. Idling the main looper afterwards runs
        // the posted playback steps before the current song is read.
        MusicService service = Robolectric.buildService(MusicService.class, started).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Beta", service.getCurrentSong().title);
        assertEquals(3, service.getQueue().size());

        page.goToParentDirectory();
        assertEquals("/", page.getCurrentDirectory());
    }

    /**
     * Returns the view at a position in the fragment's RecyclerView, using the shared fixture
     * helper.
     */
    private static View row(FolderFragment page, int position) {
        return PlaybackFixture.row(page.getView().findViewById(R.id.recyclerView), position);
    }
}
