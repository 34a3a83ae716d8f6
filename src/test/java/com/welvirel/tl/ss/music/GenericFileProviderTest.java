/*
 * Writes a three-byte file under external storage, enters it as the only audio row of a MediaStore
 * fixture, and opens TracksFragment in a bare FragmentActivity. It then shares that song from its
 * options dialog and checks that the URI passed on belongs to the app's file provider and that
 * querying it reports the file's name and size.
 */
package com.welvirel.tl.ss.music;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.OpenableColumns;

import androidx.fragment.app.FragmentActivity;

import com.welvirel.tl.ss.music.services.PlaybackFixture;
import com.welvirel.tl.ss.music.tracks.TracksFragment;
import com.welvirel.tl.ss.music.utils.MediaStoreTestProvider;
import com.welvirel.tl.sspro.music.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class GenericFileProviderTest {

    @Test
    public void sharingASongFromItsOptionsHandsItsFileOverThroughTheFileProvider() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "Music/alpha.mp3");
        file.getParentFile().mkdirs();
        // Three bytes, so the provider's SIZE column can be checked against 3 at the end.
        Files.write(file.toPath(), new byte[]{7, 8, 9});
        // The _data column holds the absolute path of the file just written, so the shared URI
        // refers to a real file on disk.
        MediaStoreTestProvider.installEmpty(android.provider.MediaStore.AUTHORITY).sql("INSERT INTO audio (_id, title, title_key,"
                + " _display_name, album, album_id, artist, artist_id, _data, track, duration) VALUES (1, 'Alpha', 'alpha',"
                + " 'alpha.mp3', 'A', 1, 'Ann', 1, '" + file.getAbsolutePath() + "', 1, 180000)");
        // Makes AsyncTasks run inline, so the list has loaded once the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        TracksFragment page = new TracksFragment();
        // commitNow attaches the fragment at once, so getView() is non-null when the row is looked
        // up.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        PlaybackFixture.row(page.getView().findViewById(R.id.recyclerView), 1).findViewById(R.id.song_overflow).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.share).performClick();

        // The share shows a chooser; the send intent sits inside it under EXTRA_INTENT and carries
        // the URI as EXTRA_STREAM.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.welvirel.tl.sspro.music.fileprovider", shared.getAuthority());
        // Querying the provider URI with no projection returns the OpenableColumns read below;
        // closing the cursor is left to try-with-resources.
        try (Cursor row = activity.getContentResolver().query(shared, null, null, null, null)) {
            row.moveToFirst();
            assertEquals("alpha.mp3", row.getString(row.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(3, row.getLong(row.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
    }
}
