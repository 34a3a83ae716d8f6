/*
 * Checks the search screen in two ways. First, text typed into the search box is matched against
 * the built library and listed as a header row followed by the matching song. Second, a saved
 * last-played song's artwork is shown on open, and after a pause and resume with the same song,
 * bg_main still has no background.
 */
package com.welvirel.tl.ss.music.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.music.services.PlaybackFixture;
import com.welvirel.tl.ss.music.util.MediaUtils;
import com.welvirel.tl.ss.music.utils.MediaStoreTestProvider;
import com.welvirel.tl.sspro.music.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @Test
    public void typingPartOfATitleListsThatSongUnderItsHeader() throws InterruptedException {
        MediaStoreTestProvider.installBuiltLibrary();
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();

        ((EditText) activity.findViewById(R.id.edit_text_search)).setText("lph");

        // waitForRows polls the looper until two rows exist, because the results arrive after the
        // text change and not within it.
        RecyclerView results = PlaybackFixture.waitForRows(activity.findViewById(R.id.recyclerview), 2);
        SearchAdapter adapter = (SearchAdapter) results.getAdapter();
        assertEquals(2, adapter.getItemCount());
        // Type 0 is the header row and type 2 the song row, which matches the titles checked
        // below, Songs and Alpha.
        assertEquals(0, adapter.getItemViewType(0));
        assertEquals(2, adapter.getItemViewType(1));
        assertEquals("Songs", ((android.widget.TextView) PlaybackFixture.row(results, 0)
                .findViewById(R.id.search_item_title)).getText().toString());
        // PlaybackFixture.row laid the list out on a 480 by 1600 area, so the view holder for row
        // 1 is already bound here.
        assertEquals("Alpha", ((android.widget.TextView) results.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.search_item_title)).getText().toString());
    }

    @Test
    public void resumingWithTheSameSavedSongKeepsItsArtwork() {
        // Saves song 1 as last played, registers a 40 by 40 PNG at album 1's artwork uri and makes
        // AsyncTasks run inline, so the art loads during setup.
        PlaybackFixture.savedSongWithArt(MediaUtils.getArtworkUri(1));
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class).setup();
        PlaybackFixture.idle();
        assertNotNull(((ImageView) controller.get().findViewById(R.id.bg_sub)).getDrawable());

        // The saved song is unchanged across this pause and resume.
        controller.pause().resume();
        PlaybackFixture.idle();

        assertNull(controller.get().findViewById(R.id.bg_main).getBackground());
    }
}
