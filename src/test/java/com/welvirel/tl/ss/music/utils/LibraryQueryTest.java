/*
 * Checks that the music library is built from the media store and that a new build is asked for
 * only at the right launches. Before each test, setUp registers a fresh in-memory media store
 * holding three songs with ids 11 to 13. Alpha and Beta are on album 101 by artist 1001 (Ann), and
 * Gamma is on album 102 by artist 1002 (Bob). Playlist 5 holds song 11 and genre 7 holds songs 11
 * and 12. The first test builds the library and reads it back by category and by search. The
 * second test sets launch preferences and checks needsLibraryBuild.
 */
package com.welvirel.tl.ss.music.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.welvirel.tl.ss.music.database.DatabaseHelper;
import com.welvirel.tl.ss.music.listener.ProgressListener;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.models.ArtistModel;
import com.welvirel.tl.ss.music.models.Genre;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LibraryQueryTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Each call registers a new provider, so every test starts from the same three rows and no
        // test sees rows added by another.
        MediaStoreTestProvider.installLibrary();
    }

    @Test
    public void buildLibraryStoresTheMediaStoreSongsAndReportsProgress() {
        ArrayList<Integer> progress = new ArrayList<>();
        // A one-element array lets the anonymous listener store the maximum, because a captured
        // local must be effectively final.
        int[] max = new int[1];
        Boolean built = LibraryQuery.buildLibrary(context, new ProgressListener() {
            @Override
            public void updateProgress(int value) {
                progress.add(value);
            }

            @Override
            public void setMaxProgress(int value) {
                max[0] = value;
            }
        });

        assertTrue(built);
        // Both the maximum and the last progress value equal the three audio rows.
        assertEquals(3, max[0]);
        assertEquals(3, (int) progress.get(progress.size() - 1));

        ArrayList<Song> all = LibraryQuery.query("SONGS", "");
        assertEquals(3, all.size());
        assertEquals("Alpha", all.get(0).title);
        assertEquals("/music/alpha.mp3", all.get(0).filePath);
        assertEquals(180000L, all.get(0).duration);

        // Album 101 holds Alpha (track 1) and Beta (track 2), and Beta is expected second.
        ArrayList<Song> album = LibraryQuery.query("ALBUMS", "101");
        assertEquals(2, album.size());
        assertEquals("Beta", album.get(1).title);
        // Artist 1002 has only Gamma, and genre 7 has the two members 11 and 12.
        assertEquals(1, LibraryQuery.query("ARTIST", "1002").size());
        assertEquals(2, LibraryQuery.query("GENRES", "7").size());

        ArrayList<ArtistModel> artists = DatabaseHelper.getInstance(context).searchArtists("Ann");
        assertEquals(1, artists.size());
        // Ann matches one artist row, which counts her two songs.
        assertEquals(2, artists.get(0).noOfTracks);
        ArrayList<Genre> genres = DatabaseHelper.getInstance(context).searchGenres("rock");
        assertEquals(1, genres.size());
        // The lower-case "rock" is expected to find "Rock", and its songs lie on the single album
        // 101.
        assertEquals(1, genres.get(0).noOfAlbums);
        assertEquals("Second Album", LibraryQuery.searchAlbums(context, "second").get(0).name);
    }

    @Test
    public void libraryIsRebuiltOnFirstLaunchThenOnlyAfterTheChosenNumberOfLaunches() {
        Preferences preferences = Preferences.getInstance();
        // With fresh preferences the app counts as on its first launch, so a build is due.
        assertTrue(LibraryQuery.needsLibraryBuild());

        preferences.putBoolean(Preferences.PrefKey.FIRST_LAUNCH, false);
        preferences.putInt(Preferences.PrefKey.LAUNCH_SCAN_SET, 3);
        preferences.putInt(Preferences.PrefKey.LAUNCH_COUNT, 2);
        // After the first launch, a count of 2 is still below the chosen 3.
        assertFalse(LibraryQuery.needsLibraryBuild());

        preferences.putInt(Preferences.PrefKey.LAUNCH_COUNT, 3);
        assertTrue(LibraryQuery.needsLibraryBuild());

        preferences.putInt(Preferences.PrefKey.LAUNCH_SCAN_SET, 0);
        preferences.putInt(Preferences.PrefKey.LAUNCH_COUNT, 1);
        // With a scan setting of 0, a build is expected even at launch 1.
        assertTrue(LibraryQuery.needsLibraryBuild());
    }
}
