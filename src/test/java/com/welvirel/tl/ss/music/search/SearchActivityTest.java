package com.welvirel.tl.ss.music.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.main.DetailMediaStore;
import com.welvirel.tl.sspro.music.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @Test
    public void typingPartOfATitleListsThatSongUnderItsHeader() throws InterruptedException {
        DetailMediaStore.install();
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();

        ((EditText) activity.findViewById(R.id.edit_text_search)).setText("lph");
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView results = activity.findViewById(R.id.recyclerview);
        SearchAdapter adapter = (SearchAdapter) results.getAdapter();
        assertEquals(2, adapter.getItemCount());
        assertEquals(0, adapter.getItemViewType(0));
        assertEquals(2, adapter.getItemViewType(1));
        results.measure(0, 0);
        results.layout(0, 0, 1080, 1920);
        assertEquals("Songs", ((android.widget.TextView) results.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.search_item_title)).getText().toString());
        assertEquals("Alpha", ((android.widget.TextView) results.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.search_item_title)).getText().toString());
    }
}
