package com.welvirel.tl.ss.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.music.services.PlaybackFixture;
import com.welvirel.tl.ss.music.utils.MediaStoreTestProvider;
import com.welvirel.tl.ss.music.playList.AddSongToPlayList;
import com.welvirel.tl.ss.music.playList.PlaylistFragment;
import com.welvirel.tl.sspro.music.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityCommonTest {

    @Test
    public void playlistScreenListsItsSongsAndAddsPickedSongsThroughTheSongPicker() throws InterruptedException {
        MediaStoreTestProvider store = MediaStoreTestProvider.installBuiltLibrary();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, "android.permission.READ_MEDIA_AUDIO");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityCommon.class);
        intent.putExtra("TITLE_FRAGMENT", "Road");
        intent.putExtra("CALL_FROM_CLASS", PlaylistFragment.class.getSimpleName());
        intent.putExtra("ADAPTER_VALUE", "5");
        ActivityCommon activity = Robolectric.buildActivity(ActivityCommon.class, intent).setup().get();

        RecyclerView songList = PlaybackFixture.waitForRows(findList(activity.findViewById(R.id.frame_layout)), 2);
        // a header row, then the one song of the playlist
        assertEquals(2, songList.getAdapter().getItemCount());

        activity.findViewById(R.id.add_song_to_playlist).performClick();
        Intent pickerIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddSongToPlayList.class.getName(), pickerIntent.getComponent().getClassName());
        assertEquals(5L, pickerIntent.getLongExtra("ID_PLAYLIST", 0));

        AddSongToPlayList picker = Robolectric.buildActivity(AddSongToPlayList.class, pickerIntent).setup().get();
        RecyclerView pickList = PlaybackFixture.waitForRows(picker.findViewById(R.id.recycler_view), 3);
        PlaybackFixture.row(pickList, 1).performClick();
        PlaybackFixture.row(pickList, 2).performClick();
        shadowOf(picker).clickMenuItem(R.id.menu_ok);

        assertTrue(picker.isFinishing());
        assertEquals(3, store.memberCount(5));
    }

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
