/*
 * Fills the artist table with two rows, saves a descending artist sort, builds an ArtistTab, and
 * checks that its RecyclerView lists both artists with Beta first. AsyncTask work is forced to run
 * inline and the main looper is drained, so the tab's load has finished before the adapter is
 * read.
 */
package com.welvirel.tl.ss.music.edge.service.tabs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.music.services.PlaybackFixture;
import com.welvirel.tl.ss.music.database.DatabaseHelper;
import com.welvirel.tl.ss.music.utils.Preferences;
import com.welvirel.tl.sspro.music.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ArtistTabEdgeTest {

    /**
     * Inserts one artist row straight into the app database, with fixed track and album counts.
     * The column names must match the artist table, because SQLiteDatabase.insert returns -1
     * instead of throwing on a failed insert, and the tab would then show fewer rows.
     */
    private static void addArtist(Context context, long id, String name) {
        ContentValues values = new ContentValues();
        values.put("artistId", id);
        values.put("artistName", name);
        values.put("noOfTracksByArtist", 3);
        values.put("noOfAlbumsByArtist", 1);
        DatabaseHelper.getInstance(context).getDatabase().insert(DatabaseHelper.ARTIST_TABLE, null, values);
    }

    @Test
    public void listsTheLibrarysArtistsInTheSavedOrder() {
        Context context = RuntimeEnvironment.getApplication();
        addArtist(context, 1, "Alpha");
        addArtist(context, 2, "Beta");
        // The sort is stored as the string " DESC" with a leading space. With it, Beta is expected
        // before Alpha, so row 0 checked below must read Beta.
        Preferences.getInstance().putString(Preferences.PrefKey.ARTIST_SORT_TYPE, " DESC");

        // This override is set before the tab is constructed, so any AsyncTask the tab starts runs
        // on the calling thread instead of waiting in a queue. The idle call then delivers any
        // results posted to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ArtistTab tab = new ArtistTab(context, null);
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = tab.findViewById(R.id.recyclerView);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Beta", ((TextView) PlaybackFixture.row(list, 0).findViewById(R.id.gridViewTitleText)).getText().toString());
    }
}
