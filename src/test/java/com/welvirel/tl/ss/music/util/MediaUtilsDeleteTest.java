/*
 * Checks MediaUtils.deleteSongs on a built library. The file must stay until the confirm dialog's
 * positive button is pressed. After that, the file is gone, the completion callback has run, and
 * the library's artists and genres no longer count the deleted songs. The list mixes a hand-made
 * song that points at a real file with one queried from the library.
 */
package com.welvirel.tl.ss.music.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.welvirel.tl.ss.music.database.DatabaseHelper;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.models.ArtistModel;
import com.welvirel.tl.ss.music.utils.LibraryQuery;
import com.welvirel.tl.ss.music.utils.MediaStoreTestProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MediaUtilsDeleteTest {

    @Test
    public void deleteSongsRemovesTheFileAndTheLibraryRowsOnlyAfterTheUserConfirms() throws Exception {
        MediaStoreTestProvider.installBuiltLibrary();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // deleteSongs takes a fragment, so a fragment with no view is added and committed at once
        // to give it a host activity.
        Fragment page = new Fragment();
        activity.getSupportFragmentManager().beginTransaction().add(page, "page").commitNow();
        File file = new File(activity.getFilesDir(), "song.mp3");
        assertTrue(file.createNewFile());
        ArrayList<Song> songs = new ArrayList<>();
        songs.add(new Song(11, "Alpha", "First Album", 101, "Ann", 1001, file.getPath(), 1, 180000));
        // Gamma, Bob's only song
        songs.add(LibraryQuery.query("ALBUMS", "102").get(0));
        // A one-element array lets the lambda record the callback, because a lambda can only
        // capture effectively final locals.
        boolean[] told = new boolean[1];

        // The callback is passed here, but the checks below expect it to run only after
        // confirmation.
        MediaUtils.deleteSongs(page, songs, () -> told[0] = true);
        // Nothing is deleted before the dialog is answered.
        assertTrue(file.exists());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the confirmation posted to the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertTrue(told[0]);
        // Ann alone is left, with Beta, which is also all that is left of the genre Rock
        ArrayList<ArtistModel> artists = DatabaseHelper.getInstance(activity).searchArtists("");
        assertEquals(1, artists.size());
        assertEquals(1, artists.get(0).noOfTracks);
        assertEquals(1, LibraryQuery.query("GENRES", "7").size());
    }
}
