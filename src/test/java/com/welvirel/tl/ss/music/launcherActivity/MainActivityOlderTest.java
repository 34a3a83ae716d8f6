/*
 * Drives MainActivity's navigation drawer, options menu, back handling and tab pager. Drawer items
 * are selected by calling onNavigationItemSelected with the real menu items, and the activity each
 * one starts is read back from the shadow. The sort test fills the library plus one genre, applies
 * three sort menu items, waits for the loads, and reads one row from each named page. Tabs are
 * found by title string rather than by fixed position.
 */
package com.welvirel.tl.ss.music.launcherActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.welvirel.tl.ss.main.artist.ArtistFragment;
import com.welvirel.tl.ss.music.album.AlbumFragment;
import com.welvirel.tl.ss.music.database.DatabaseHelper;
import com.welvirel.tl.ss.music.edge.setting.SettingFragment;
import com.welvirel.tl.ss.music.equalizer.EqualizerActivity;
import com.welvirel.tl.ss.music.folder.FolderFragment;
import com.welvirel.tl.ss.music.services.PlaybackFixture;
import com.welvirel.tl.ss.music.songCutter.activities.RingdroidSelectActivity;
import com.welvirel.tl.ss.music.utils.MediaStoreTestProvider;
import com.welvirel.tl.ss.music.utils.Preferences;
import com.welvirel.tl.sspro.music.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityOlderTest {

    /**
     * Selects the drawer item with the given id and returns the class name of the activity it
     * started. getNextStartedActivity removes that start from the shadow's record, so each call
     * reads the start made by its own selection. If nothing was started, started is null and this
     * throws.
     */
    private static String startedFromDrawer(MainActivity activity, int itemId) {
        NavigationView navigationView = activity.findViewById(R.id.nav_view);
        MenuItem item = navigationView.getMenu().findItem(itemId);
        activity.onNavigationItemSelected(item);
        Intent started = shadowOf(activity).getNextStartedActivity();
        return started.getComponent().getClassName();
    }

    @Test
    public void drawerOpensTheEqualizerAndTheSongCutter() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(EqualizerActivity.class.getName(), startedFromDrawer(activity, R.id.nav_equalizer));
        assertEquals(RingdroidSelectActivity.class.getName(), startedFromDrawer(activity, R.id.nav_song_cutter));
    }

    @Test
    public void theDrawersSleepTimerSetsACountdownThatPausesWhenItEnds() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView navigationView = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(navigationView.getMenu().findItem(R.id.nav_sleep));
        // The sleep dialog is taken as the latest dialog shown. Its bar is set to 1 before the
        // positive button is clicked, so that value is the one that starts the timer.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.seekbar_set_time_sleep)).setProgress(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Advancing the main looper by 61 seconds must carry the timer, set with progress 1, to
        // its end, which posts the paused-by-timer toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(activity.getString(R.string.paused_by_timer), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theSortMenuReordersTheAlbumArtistAndGenrePages() throws InterruptedException {
        // AsyncTasks run inline so each page's load finishes on the test thread. Jazz is inserted
        // straight into GenreTable next to the built library, and after the genre sort it must not
        // come before Rock.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MediaStoreTestProvider.installBuiltLibrary();
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getDatabase()
                .execSQL("INSERT INTO GenreTable (genreId, genreName) VALUES (8, 'Jazz')");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Each RoboMenuItem carries only an id, so the activity must choose its action from the id
        // alone.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.album_sort_type));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.artist_sort_no_of_songs));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.genre_sort_type));
        // Idling once, after all three sorts, lets every page's reload finish before any row is
        // read.
        PlaybackFixture.idle();

        assertEquals("Second Album", firstRowText(activity, "ALBUMS", 1, R.id.album_title));
        assertEquals("Bob", firstRowText(activity, "ARTISTS", 1, R.id.artist_name));
        assertEquals("Rock", firstRowText(activity, "GENRES", 0, R.id.artist_name));
    }

    /**
     * Walks the pager positions until the title matches, then returns the text of textId in the
     * given row. The loop has no upper bound, so the title must belong to one of the pager's
     * pages. waitForRows is asked for row + 1 rows so that the requested row exists before it is
     * read.
     */
    private static String firstRowText(MainActivity activity, String title, int row, int textId) throws InterruptedException {
        for (int position = 0; ; position++) {
            if (activity.pagerAdapter.getPageTitle(position).equals(title)) {
                RecyclerView list = activity.pagerAdapter.getItem(position).getView().findViewById(R.id.recyclerView);
                View first = PlaybackFixture.row(PlaybackFixture.waitForRows(list, row + 1), row);
                return ((TextView) first.findViewById(textId)).getText().toString();
            }
        }
    }

    @Test
    public void backInAFolderGoesUpAndKeepsTheScreenOpen() {
        // The test media store and one saved path put /music on the directory page, so clicking
        // row 1 there moves into that folder.
        MediaStoreTestProvider.installUnsorted();
        Preferences.getInstance().putInt(Preferences.PrefKey.NUM_SONG_PATH, 1);
        Preferences.getInstance().putString(Preferences.PrefKey.NUM_SONG_PATH + 0, "/music");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        int position = 0;
        while (!activity.pagerAdapter.getPageTitle(position).equals("DIRECTORY")) position++;
        // The directory page is made current so that back reaches it. Inside the folder, back must
        // go up to the root and leave the activity open.
        activity.viewPager.setCurrentItem(position);
        FolderFragment folder = (FolderFragment) activity.pagerAdapter.getItem(position);
        folder.onItemClick(1);

        activity.onBackPressed();

        assertEquals("/", folder.getCurrentDirectory());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void eachTabShowsThePageOfItsTitle() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Map<String, Class<?>> pages = new HashMap<>();
        pages.put("EDGE", SettingFragment.class);
        pages.put("ALBUMS", AlbumFragment.class);
        pages.put("ARTISTS", ArtistFragment.class);
        pages.put("DIRECTORY", FolderFragment.class);

        // Titles that are not in the map are skipped, so extra tabs pass. Each mapped title must
        // hold a page of exactly that class.
        for (int position = 0; position < activity.pagerAdapter.getCount(); position++) {
            Class<?> page = pages.get(activity.pagerAdapter.getPageTitle(position).toString());
            if (page != null) assertEquals(page, activity.pagerAdapter.getItem(position).getClass());
        }
    }
}
