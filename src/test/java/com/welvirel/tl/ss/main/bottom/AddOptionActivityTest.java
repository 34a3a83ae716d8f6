/*
 * Opens AddOptionActivity with the songs of album 101, wrapped in BottomAddData under
 * BOTTOM_ADD_DATA, then waits for its list to fill and taps the row titled Road. It checks that
 * the screen finishes and that the test store's playlist 5 then holds three members. The built
 * library is installed before the query, so the selection and the playlist rows both come from
 * that one store.
 */
package com.welvirel.tl.ss.main.bottom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.welvirel.tl.ss.music.services.PlaybackFixture;
import com.welvirel.tl.ss.music.utils.MediaStoreTestProvider;
import com.welvirel.tl.ss.music.model.BottomAddData;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.utils.LibraryQuery;
import com.welvirel.tl.sspro.music.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AddOptionActivityTest {

    @Test
    public void pickingADevicePlaylistAddsTheSelectedSongsToIt() throws InterruptedException {
        // Inline AsyncTask bodies let the click's write finish before the member count is read.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MediaStoreTestProvider store = MediaStoreTestProvider.installBuiltLibrary();
        ArrayList<Song> selection = LibraryQuery.query("ALBUMS", "101");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddOptionActivity.class);
        intent.putExtra("BOTTOM_ADD_DATA", new BottomAddData(selection));
        AddOptionActivity activity = Robolectric.buildActivity(AddOptionActivity.class, intent).setup().get();

        // Waits until the list has two rows, then takes the second one, at index 1.
        TextView playlistRow = (TextView) PlaybackFixture.row(PlaybackFixture.waitForRows(activity.findViewById(R.id.list_add_item), 2), 1);
        assertEquals("Road", playlistRow.getText().toString());
        playlistRow.performClick();

        assertTrue(activity.isFinishing());
        assertEquals(3, store.memberCount(5));
    }
}
