package com.welvirel.tl.ss.music.playList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.main.DetailMediaStore;
import com.welvirel.tl.ss.music.database.DatabaseHelper;
import com.welvirel.tl.sspro.music.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AddSongToPlayListTest {

    @Test
    public void withTheFavouritesIdThePickedSongsBecomeFavouritesNotPlaylistMembers() throws InterruptedException {
        DetailMediaStore store = DetailMediaStore.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, "android.permission.READ_MEDIA_AUDIO");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddSongToPlayList.class);
        intent.putExtra("ID_PLAYLIST", -2L);
        AddSongToPlayList picker = Robolectric.buildActivity(AddSongToPlayList.class, intent).setup().get();

        RecyclerView list = picker.findViewById(R.id.recycler_view);
        for (int i = 0; i < 50 && list.getAdapter().getItemCount() < 3; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        shadowOf(picker).clickMenuItem(R.id.menu_ok);

        assertTrue(picker.isFinishing());
        assertTrue(DatabaseHelper.getInstance(picker).isFavorite(13L));
        assertEquals(1, DatabaseHelper.getInstance(picker).getFavorites().size());
        assertEquals(1, store.memberCount(5));
    }
}
