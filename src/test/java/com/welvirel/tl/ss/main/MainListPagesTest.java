/*
 * Robolectric tests that drive the main screen's list pages on a test MediaStore library and check
 * rows, taps, edit mode, deleting and favourites. Each test opens a page through showPage, which
 * starts the activity and taps the page's tab. Taps that open another screen are checked through
 * the started Intent, and openedList builds that ActivityCommon and waits for its rows. AsyncTasks
 * run inline and idle runs the main looper, so each tap's loading is done before the next step.
 */
package com.welvirel.tl.ss.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.welvirel.tl.ss.music.album.AlbumActivity;
import com.welvirel.tl.ss.music.database.DatabaseHelper;
import com.welvirel.tl.ss.music.launcherActivity.MainPagerAdapter;
import com.welvirel.tl.ss.music.playList.AddSongToPlayList;
import com.welvirel.tl.ss.music.services.PlaybackFixture;
import com.welvirel.tl.ss.music.utils.LibraryQuery;
import com.welvirel.tl.ss.music.utils.MediaStoreTestProvider;
import com.welvirel.tl.ss.music.utils.Preferences;
import com.welvirel.tl.sspro.music.R;
import com.yarolegovich.discretescrollview.DiscreteScrollView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The main screen's pages 0 favourites, 1 playlists, 3 albums, 4 artists and 5 genres on the
 * library of {@link MediaStoreTestProvider#installBuiltLibrary()}.
 */
@RunWith(RobolectricTestRunner.class)
public class MainListPagesTest {
    /**
     * The main activity of the last showPage call; a test that calls showPage again works on the
     * newest one.
     */
    private SSmusicActivity main;
    /**
     * Set by openedList to the last detail screen built.
     */
    private ActivityCommon detail;
    private MediaStoreTestProvider store;

    /**
     * Runs before each test: one song of album 102 is made a favourite, so the favourites page has
     * a song list from the start.
     */
    @Before
    public void installLibraryWithGammaAsFavourite() {
        // AsyncTasks run on the calling thread, so their results are in place before the next
        // step.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        store = MediaStoreTestProvider.installBuiltLibrary();
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).addToFavorites(LibraryQuery.query("ALBUMS", "102").get(0));
    }

    /**
     * Runs every task waiting on the main looper, e.g. the work a click posts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the main screen on the page next to position and taps position's tab. */
    private RecyclerView showPage(int position, int rows) throws InterruptedException {
        // The stored last page is a neighbour of position (1 for page 0, position - 1 otherwise),
        // so the activity opens elsewhere and the tab tap is what brings position's page up.
        Preferences.getInstance().putInt(Preferences.PrefKey.LAST_PAGE_USED, position == 0 ? 1 : position - 1);
        main = Robolectric.buildActivity(SSmusicActivity.class).setup().get();
        idle();
        DiscreteScrollView strip = main.findViewById(R.id.main_tab_trip);
        strip.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
        ViewPager pager = main.findViewById(R.id.main_all_viewpager);
        // Checks that the tap on the tab moved the pager.
        assertEquals(position, pager.getCurrentItem());
        View page = ((MainPagerAdapter) pager.getAdapter()).getItem(position).getView();
        // Waits until the page's first RecyclerView holds rows rows and returns it.
        return PlaybackFixture.waitForRows(findList(page), rows);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private RecyclerView openedList(Intent intent, int rows) throws InterruptedException {
        // Fails when the tap opened a screen other than the common list screen.
        assertEquals(ActivityCommon.class.getName(), intent.getComponent().getClassName());
        detail = Robolectric.buildActivity(ActivityCommon.class, intent).setup().get();
        return PlaybackFixture.waitForRows(findList(detail.findViewById(R.id.frame_layout)), rows);
    }

    @Test
    public void albumsPageListsTheAlbumsAndATapOpensTheAlbum() throws InterruptedException {
        // Page 3 is the albums page; rows counts the header.
        RecyclerView albums = showPage(3, 3);
        // a header row, then the two albums
        assertEquals(3, albums.getAdapter().getItemCount());
        View second = PlaybackFixture.row(albums, 2);
        assertEquals("Second Album", text(second, R.id.album_title));

        // The row's tap must start AlbumActivity with the album's id, 102 for the second album.
        second.performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(102L, opened.getLongExtra("EXTRA_ALBUM_ID", 0));
    }

    @Test
    public void artistsPageListsTheArtistsAndATapListsTheArtistsSongs() throws InterruptedException {
        RecyclerView artists = showPage(4, 3);
        assertEquals(3, artists.getAdapter().getItemCount());
        View first = PlaybackFixture.row(artists, 1);
        assertEquals("Ann", text(first, R.id.artist_name));

        // Opening the artist builds the common list screen and waits for two rows.
        first.performClick();
        RecyclerView songs = openedList(shadowOf(main).getNextStartedActivity(), 2);
        // Ann's two songs
        assertEquals(2, songs.getAdapter().getItemCount());
    }

    @Test
    public void genresPageListsTheGenresAndATapListsTheGenresSongs() throws InterruptedException {
        // The genres list shows one row and no header.
        RecyclerView genres = showPage(5, 1);
        assertEquals(1, genres.getAdapter().getItemCount());
        View rock = PlaybackFixture.row(genres, 0);
        assertEquals("Rock", text(rock, R.id.artist_name));

        rock.performClick();
        RecyclerView songs = openedList(shadowOf(main).getNextStartedActivity(), 3);
        // a header row, then the genre's two songs
        assertEquals(3, songs.getAdapter().getItemCount());
    }

    @Test
    public void aLongPressOnAGenreOrAnAlbumStartsEditModeWithThatRowSelected() throws InterruptedException {
        // Each entry is {page, rows to wait for, row to long-press}: the only genre on page 5,
        // then the first album on page 3.
        for (int[] page : new int[][]{{5, 1, 0}, {3, 3, 1}}) {
            PlaybackFixture.row(showPage(page[0], page[1]), page[2]).performLongClick();
            idle();

            // The edit title shows how many rows are selected, here one.
            assertEquals("page " + page[0], "1", ((TextView) main.findViewById(R.id.title_edit)).getText().toString());
        }
    }

    @Test
    public void shareInEditModeOnTheTracksAlbumsAndGenresPagesEndsEditModeOnTheWholeScreen() throws InterruptedException {
        // the file provider hands out files of the external storage only
        String dir = Environment.getExternalStorageDirectory().getPath();
        // Both the system store and the app's own song table get the external storage path in
        // front of every file path, so shared files lie where the file provider serves them.
        store.sql("UPDATE audio SET _data = '" + dir + "' || _data");
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getDatabase().execSQL(
                "UPDATE SongTable SET songPath = ? || songPath", new Object[]{dir});
        // Each entry is {page, rows to wait for}: the track list with four rows, the albums page
        // and the genres page.
        for (int[] page : new int[][]{{2, 4}, {3, 3}, {5, 1}}) {
            showPage(page[0], page[1]);
            // Edit mode is started from the menu dialog's edit entry, then the edit title bar and
            // share are tapped.
            main.findViewById(R.id.menu_main).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.menu_edit).performClick();
            idle();
            main.findViewById(R.id.title_container_edit).performClick();
            main.findViewById(R.id.bot_share).performClick();
            idle();

            // The edit title bar hidden means edit mode ended for the whole screen, not only for
            // that page.
            assertEquals("page " + page[0], View.INVISIBLE, main.findViewById(R.id.title_container_edit).getVisibility());
        }
    }

    @Test
    public void deletingTheSecondAlbumLeavesTheFirstListed() throws InterruptedException {
        RecyclerView albums = showPage(3, 3);
        // A long press starts edit mode with the second album selected.
        PlaybackFixture.row(albums, 2).performLongClick();
        main.findViewById(R.id.bot_delete).performClick();
        idle();
        // the system store drops the deleted songs
        store.sql("DELETE FROM audio WHERE album_id = 102");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirmed delete must reload the page from the store, which lost album 102's songs
        // above.
        idle();

        // Header plus the first album only.
        assertEquals(2, albums.getAdapter().getItemCount());
        assertEquals("First Album", text(PlaybackFixture.row(albums, 1), R.id.album_title));
    }

    @Test
    public void aFolderGrantDeletesTheSongsOfTheArtistPickedForDeleting() throws InterruptedException {
        RecyclerView artists = showPage(4, 3);
        // The second artist is selected for deleting.
        PlaybackFixture.row(artists, 2).performLongClick();
        main.findViewById(R.id.bot_delete).performClick();
        idle();
        // the file could not be deleted, so a folder was picked and granted
        ViewPager pager = main.findViewById(R.id.main_all_viewpager);
        ((MainPagerAdapter) pager.getAdapter()).getItem(4).onActivityResult(29, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3A")));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the grant and the confirmation, the second artist's songs are gone from the list.
        idle();

        assertEquals(2, artists.getAdapter().getItemCount());
        assertEquals("Ann", text(PlaybackFixture.row(artists, 1), R.id.artist_name));
    }

    @Test
    public void playlistsPageListsThePlaylistWhoseScreenAddsSongsPickedInThePicker() throws InterruptedException {
        // Reading the playlists needs these permissions; READ_MEDIA_AUDIO is given as a plain
        // string.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, "android.permission.READ_MEDIA_AUDIO");
        // Four rows: the three built-in lists before the one stored playlist.
        RecyclerView playlists = showPage(1, 4);
        // recently added, recently played, most played, then "Road"
        assertEquals(4, playlists.getAdapter().getItemCount());
        View road = PlaybackFixture.row(playlists, 3);
        assertEquals("Road", text(road, R.id.artist_name));

        // The playlist screen must open with one song, and its add button must start the picker
        // for playlist 5.
        road.performClick();
        RecyclerView songs = openedList(shadowOf(main).getNextStartedActivity(), 2);
        // a header row, then the playlist's one song
        assertEquals(2, songs.getAdapter().getItemCount());

        detail.findViewById(R.id.add_song_to_playlist).performClick();
        Intent pickerIntent = shadowOf(detail).getNextStartedActivity();
        assertEquals(AddSongToPlayList.class.getName(), pickerIntent.getComponent().getClassName());
        assertEquals(5L, pickerIntent.getLongExtra("ID_PLAYLIST", 0));
        AddSongToPlayList picker = Robolectric.buildActivity(AddSongToPlayList.class, pickerIntent).setup().get();
        // The picker lists its songs after a first row, so rows 1 and 2 are two songs.
        RecyclerView pickList = PlaybackFixture.waitForRows(picker.findViewById(R.id.recycler_view), 3);
        PlaybackFixture.row(pickList, 1).performClick();
        PlaybackFixture.row(pickList, 2).performClick();
        shadowOf(picker).clickMenuItem(R.id.menu_ok);

        assertTrue(picker.isFinishing());
        // One song before plus the two picked ones.
        assertEquals(3, store.memberCount(5));
    }

    @Test
    public void favouritesPageListsTheHeartedArtistAndAlbumUnderTheFavouriteSongsAndOpensEach() throws InterruptedException {
        // The first artist is hearted from its song list screen, then the first album from
        // AlbumActivity.
        PlaybackFixture.row(showPage(4, 3), 1).performClick();
        openedList(shadowOf(main).getNextStartedActivity(), 2);
        detail.findViewById(R.id.favorite).performClick();
        PlaybackFixture.row(showPage(3, 3), 1).performClick();
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        album.findViewById(R.id.favorite).performClick();

        // Three rows: the favourite songs, then the hearted artist and album.
        RecyclerView favourites = showPage(0, 3);
        assertEquals(3, favourites.getAdapter().getItemCount());
        assertEquals("Ann", text(PlaybackFixture.row(favourites, 1), R.id.artist_name));
        assertEquals("Album - 2 tracks", text(PlaybackFixture.row(favourites, 2), R.id.artist_detail));
        PlaybackFixture.row(favourites, 1).performClick();
        // Ann's two songs
        assertEquals(2, openedList(shadowOf(main).getNextStartedActivity(), 2).getAdapter().getItemCount());
        PlaybackFixture.row(favourites, 2).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(101L, opened.getLongExtra("EXTRA_ALBUM_ID", 0));
        // Row 0 opens the favourite songs, which hold only the song hearted before each test.
        PlaybackFixture.row(favourites, 0).performClick();
        RecyclerView songs = openedList(shadowOf(main).getNextStartedActivity(), 2);
        // a header row, then the one favourite song
        assertEquals("Gamma", text(PlaybackFixture.row(songs, 1), R.id.song_title));

        // Edit mode, the artist row selected and remove: the album moves up to row 1.
        main.findViewById(R.id.menu_main).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.menu_edit).performClick();
        PlaybackFixture.row(favourites, 1).performClick();
        main.findViewById(R.id.bot_remove).performClick();
        idle();
        assertEquals("First Album", text(PlaybackFixture.row(favourites, 1), R.id.artist_name));
    }

    /**
     * Depth-first search of the view tree; returns the first RecyclerView met, or null when there
     * is none.
     */
    private static RecyclerView findList(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
