/*
 * Two tests of AlbumActivity. The first builds it from intent extras against the built library and
 * checks the header and that the album's two rows come out as Alpha then Beta. The second starts
 * it without extras over a saved song that has album art: the sub background gets a drawable, and
 * after a pause and resume with the same song the main background is still unset.
 */
package com.welvirel.tl.ss.music.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.music.services.PlaybackFixture;
import com.welvirel.tl.ss.music.util.MediaUtils;
import com.welvirel.tl.ss.music.utils.MediaStoreTestProvider;
import com.welvirel.tl.sspro.music.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AlbumActivityTest {

    @Test
    public void albumScreenListsTheSongsOfItsAlbumInTrackOrder() {
        MediaStoreTestProvider.installBuiltLibrary();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlbumActivity.class);
        // The activity reads the album id, name, artist and art URI from these extras.
        intent.putExtra("EXTRA_ALBUM_ID", 101L);
        intent.putExtra("EXTRA_ALBUM_NAME", "First Album");
        intent.putExtra("EXTRA_ALBUM_ARTIST", "Ann");
        intent.putExtra("EXTRA_IMAGE_URI", "content://media/external/audio/albumart/101");
        AlbumActivity activity = Robolectric.buildActivity(AlbumActivity.class, intent).setup().get();

        assertEquals("First Album", ((TextView) activity.findViewById(R.id.main_txt)).getText().toString());
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        assertEquals(2, list.getAdapter().getItemCount());
        TextView firstTitle = PlaybackFixture.row(list, 0).findViewById(R.id.album_song_title);
        // findViewHolderForAdapterPosition returns null if the row has not been laid out, so this
        // also checks both rows were bound.
        TextView secondTitle = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.album_song_title);
        assertEquals("Alpha", firstTitle.getText().toString());
        assertEquals("Beta", secondTitle.getText().toString());
    }

    @Test
    public void resumingWithTheSavedSongsAlbumUnchangedKeepsItsArt() {
        // The saved song's art URI is built for album 1.
        PlaybackFixture.savedSongWithArt(MediaUtils.getAlbumArtUri(1));
        // Built without an intent, so the activity works from the saved song alone.
        ActivityController<AlbumActivity> controller = Robolectric.buildActivity(AlbumActivity.class).setup();
        PlaybackFixture.idle();
        assertNotNull(((ImageView) controller.get().findViewById(R.id.bg_sub)).getDrawable());

        // Pause then resume re-runs the resume path with the saved song's album unchanged.
        controller.pause().resume();
        PlaybackFixture.idle();

        // The main background must stay null, showing the unchanged album did not make the resume
        // reload art into it.
        assertNull(controller.get().findViewById(R.id.bg_main).getBackground());
    }
}
