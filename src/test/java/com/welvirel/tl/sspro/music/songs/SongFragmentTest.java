/*
 * Robolectric tests that drive the song list fragment through its views and broadcasts, then check
 * the result in a MusicService built from the intent the fragment started, in the saved queue, in
 * the content resolver's deletions or in the order of the rows. The @Before method prepares the
 * environment first: media-store rows, inline AsyncTask execution, playable media paths and the
 * shuffle preference. Only then does it attach a TracksFragment to a bare activity. The main
 * looper is paused, so every step that posts work (clicks, broadcasts, starting the service) is
 * followed by idle() before anything is asserted.
 */
package com.welvirel.tl.sspro.music.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.welvirel.tl.ss.music.utils.MediaStoreTestProvider;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.database.DatabaseHelper;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.services.MusicService;
import com.welvirel.tl.ss.music.services.PlaybackFixture;
import com.welvirel.tl.ss.music.tracks.TracksFragment;
import com.welvirel.tl.ss.music.util.MediaUtils;
import com.welvirel.tl.ss.music.utils.Preferences;
import com.welvirel.tl.sspro.music.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SongFragmentTest {
    private final Common app = (Common) RuntimeEnvironment.getApplication();
    private SongFragment page;

    @Before
    public void showTracksPage() {
        MediaStoreTestProvider.installUnsorted();
        // AsyncTask work then runs inline on the calling thread, so loading and saving finish
        // within the same idle() call instead of on a background thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        for (String name : new String[]{"alpha", "beta", "gamma"}) {
            // Each of the three paths gets a duration of 180000 ms (three minutes) and a
            // preparation delay of 0, so ShadowMediaPlayer knows them when the service plays them.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music/" + name + ".mp3"), new ShadowMediaPlayer.MediaInfo(180000, 0));
        }
        // Shuffle mode is set to 0 before the fragment and the service read it; the queue
        // assertions below compare against list order.
        Preferences.getInstance().putInt(Preferences.PrefKey.SHUFFLE_MODE, 0);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        page = new TracksFragment();
        // commitNow attaches the fragment synchronously, and the idle() that follows runs the work
        // it posted, so the rows exist before a test touches them.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        idle();
    }

    @Test
    public void tappingASongPlaysTheListFromItInMusicService() {
        // Rows 1 to 3 hold Alpha, Beta and Gamma, with row 0 holding the sort control, so this
        // taps Beta; the whole list still becomes the queue, with Beta as the current song.
        row(2).performClick();

        MusicService service = startedService();
        assertEquals("Beta", service.getCurrentSong().title);
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), titles(service.getQueue()));
    }

    @Test
    public void editModePlayPlaysTheTwoSelectedSongs() {
        page.startEditMode();
        row(1).performClick();
        row(3).performClick();

        // The edit-mode action is triggered by a broadcast carrying this action string, and its
        // delivery goes through the main looper, hence the idle().
        app.sendBroadcast(new Intent("EDIT_MODE_PLAY"));
        idle();

        assertEquals(Arrays.asList("Alpha", "Gamma"), titles(startedService().getQueue()));
    }

    @Test
    public void aFolderGrantDeletesTheSongPickedInEditMode() {
        page.startEditMode();
        row(3).performClick();
        app.sendBroadcast(new Intent("EDIT_MODE_DELETE"));
        idle();
        // the file could not be deleted, so a folder was picked and granted
        page.onActivityResult(29, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3A")));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the positive button of the confirmation dialog is clicked, idle() lets the
        // deletion run before the resolver's record is read.
        idle();

        // Comparing lists means that any extra deleted URI also fails the test, not only a missing
        // one.
        assertEquals(Arrays.asList(MediaUtils.getAudioUri(3)), shadowOf(app.getContentResolver()).getDeletedUris());
    }

    @Test
    public void addToQueueOptionAppendsTheSongToTheSavedQueue() {
        // The overflow button of row 3 (Gamma) opens page.dialog, whose add_to_queue view is
        // clicked next.
        row(3).findViewById(R.id.song_overflow).performClick();
        page.dialog.findViewById(R.id.add_to_queue).performClick();
        idle();

        ArrayList<Song> queue = DatabaseHelper.getInstance(app).getQueue();
        // Only the last queue entry is checked, so earlier saved entries don't matter; an empty
        // queue makes get(-1) throw instead of failing the assertion.
        assertEquals("Gamma", queue.get(queue.size() - 1).title);
        assertFalse(page.dialog.isShowing());
    }

    @Test
    public void sortingByArtistReordersTheList() {
        row(0).findViewById(R.id.song_sort).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The listener is called directly with the artist item, because a shadowed popup is not
        // clicked through its views.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.song_artist));
        idle();

        // After the artist sort the test expects rows 1 to 3 in the reverse of their initial title
        // order.
        assertEquals("Gamma", ((TextView) row(1).findViewById(R.id.song_title)).getText().toString());
        assertEquals("Beta", ((TextView) row(2).findViewById(R.id.song_title)).getText().toString());
        assertEquals("Alpha", ((TextView) row(3).findViewById(R.id.song_title)).getText().toString());
    }

    private View row(int position) {
        return PlaybackFixture.row(page.getView().findViewById(R.id.recyclerView), position);
    }

    private MusicService startedService() {
        Intent started = shadowOf(app).getNextStartedService();
        // The fragment's start request is replayed: the next started-service intent recorded by
        // the shadow application builds a MusicService, which is created and then given
        // onStartCommand with flags 0 and start id 1.
        MusicService service = Robolectric.buildService(MusicService.class, started).create().startCommand(0, 1).get();
        idle();
        return service;
    }

    private static List<String> titles(List<Song> songs) {
        List<String> titles = new ArrayList<>();
        // The order is kept, so list equality checks the playback order too.
        for (Song song : songs) titles.add(song.title);
        return titles;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
