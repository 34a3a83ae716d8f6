package com.welvirel.tl.ss.main.bottom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.main.DetailMediaStore;
import com.welvirel.tl.ss.music.model.BottomAddData;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.utils.LibraryQuery;
import com.welvirel.tl.sspro.music.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AddOptionActivityTest {

    @Test
    public void pickingADevicePlaylistAddsTheSelectedSongsToIt() throws InterruptedException {
        DetailMediaStore store = DetailMediaStore.install();
        ArrayList<Song> selection = LibraryQuery.getSongsFor("ALBUMS", "101");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddOptionActivity.class);
        intent.putExtra("BOTTOM_ADD_DATA", new BottomAddData(selection));
        AddOptionActivity activity = Robolectric.buildActivity(AddOptionActivity.class, intent).setup().get();

        RecyclerView list = activity.findViewById(R.id.list_add_item);
        for (int i = 0; i < 50 && list.getAdapter().getItemCount() < 2; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        TextView playlistRow = (TextView) list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Road", playlistRow.getText().toString());
        playlistRow.performClick();

        assertTrue(activity.isFinishing());
        assertEquals(3, store.memberCount(5));
    }
}
