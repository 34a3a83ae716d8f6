package com.welvirel.tl.ss.music.search;

import static org.junit.Assert.assertEquals;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.music.services.PlaybackFixture;
import com.welvirel.tl.ss.music.utils.MediaStoreTestProvider;
import com.welvirel.tl.sspro.music.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @Test
    public void typingPartOfATitleListsThatSongUnderItsHeader() throws InterruptedException {
        MediaStoreTestProvider.installBuiltLibrary();
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();

        ((EditText) activity.findViewById(R.id.edit_text_search)).setText("lph");

        RecyclerView results = PlaybackFixture.waitForRows(activity.findViewById(R.id.recyclerview), 2);
        SearchAdapter adapter = (SearchAdapter) results.getAdapter();
        assertEquals(2, adapter.getItemCount());
        assertEquals(0, adapter.getItemViewType(0));
        assertEquals(2, adapter.getItemViewType(1));
        assertEquals("Songs", ((android.widget.TextView) PlaybackFixture.row(results, 0)
                .findViewById(R.id.search_item_title)).getText().toString());
        assertEquals("Alpha", ((android.widget.TextView) results.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.search_item_title)).getText().toString());
    }
}
