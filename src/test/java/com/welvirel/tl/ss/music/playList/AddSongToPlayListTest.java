/*
 * Drives the song picker opened with playlist id -2. The test waits for the built library to load
 * into its list, taps the third row and confirms with the OK menu item. It then checks that the
 * picked song was stored as a favourite while playlist 5 kept its single member.
 */
package com.welvirel.tl.ss.music.playList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.welvirel.tl.ss.music.services.PlaybackFixture;
import com.welvirel.tl.ss.music.utils.MediaStoreTestProvider;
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
        // The returned provider is kept so that playlist 5's members can be counted after the
        // pick.
        MediaStoreTestProvider store = MediaStoreTestProvider.installBuiltLibrary();
        // The picker reads the media library, so the storage permissions and the newer audio
        // permission are granted before it is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, "android.permission.READ_MEDIA_AUDIO");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddSongToPlayList.class);
        // With -2 as the playlist id, the assertions expect the picks to go to favourites and not
        // to playlist 5.
        intent.putExtra("ID_PLAYLIST", -2L);
        AddSongToPlayList picker = Robolectric.buildActivity(AddSongToPlayList.class, intent).setup().get();

        // waitForRows polls until at least three rows are loaded; row 2 is then laid out and
        // tapped, and the assertions expect it to be song 13.
        PlaybackFixture.row(PlaybackFixture.waitForRows(picker.findViewById(R.id.recycler_view), 3), 2).performClick();
        shadowOf(picker).clickMenuItem(R.id.menu_ok);

        assertTrue(picker.isFinishing());
        assertTrue(DatabaseHelper.getInstance(picker).isFavorite(13L));
        // Exactly one favourite shows that only the tapped song was added.
        assertEquals(1, DatabaseHelper.getInstance(picker).getFavorites().size());
        assertEquals(1, store.memberCount(5));
    }
}
