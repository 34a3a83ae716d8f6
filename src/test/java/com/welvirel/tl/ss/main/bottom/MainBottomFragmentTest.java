/*
 * Checks the mini player and the queue sheet on the main screen against a MusicService that the
 * fixture has already started on a two-song queue, first then second. Setup starts playback before
 * building SSmusicActivity, so the screen attaches to a service that is already playing, and then
 * drains the main looper. Each test clicks views, idles the looper and reads state back from the
 * service, the database queue or the recorded broadcasts.
 */
package com.welvirel.tl.ss.main.bottom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.main.SSmusicActivity;
import com.welvirel.tl.ss.music.database.DatabaseHelper;
import com.welvirel.tl.ss.music.dialogs.ArtDialog;
import com.welvirel.tl.ss.music.search.SearchActivity;
import com.welvirel.tl.ss.music.services.MusicService;
import com.welvirel.tl.ss.music.services.PlaybackFixture;
import com.welvirel.tl.sspro.music.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MainBottomFragmentTest {
    private MusicService service;
    private SSmusicActivity main;

    @Before
    public void playTwoSongsAndOpenTheMainScreen() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Returns the running service; the play-button test expects it to be playing at this
        // point.
        service = new PlaybackFixture().playTwoSongs();
        main = Robolectric.buildActivity(SSmusicActivity.class).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theMiniPlayerShowsTheSongAndItsNextButtonPlaysTheNextOneShowingPause() {
        assertEquals("first", ((android.widget.TextView) main.findViewById(R.id.title_text)).getText().toString());
        // Pausing first shows that next resumes playback rather than only changing the track.
        service.pause();
        idle();

        main.findViewById(R.id.main_next).performClick();
        idle();

        assertEquals(1, service.getCurrentSongIndex());
        assertTrue(service.isPlaying());
        ImageView playPause = main.findViewById(R.id.main_playpause);
        // Compares the resource id the drawable was created from, which tells which icon is set.
        assertEquals(R.drawable.music_pause, shadowOf(playPause.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void thePlayButtonPausesAndPlaybackStaysPaused() {
        assertTrue(service.isPlaying());

        main.findViewById(R.id.main_playpause).performClick();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs tasks one at a time, at most 100, so a task that keeps reposting itself cannot hang
        // the test; the assertion below then shows the queue emptied within that bound.
        for (int task = 0; task < 100 && !looper.isIdle(); task++) looper.runOneTask();

        assertTrue(looper.isIdle());
        assertFalse(service.isPlaying());
    }

    @Test
    public void leftBeforeTheQueueSheetIsReadyTheScreenShowsNoSheet() {
        ActivityController<SearchActivity> search = Robolectric.buildActivity(SearchActivity.class).setup();
        search.get().findViewById(R.id.now_list).performClick();
        // The screen is stopped and its state saved before the looper runs whatever the tap
        // posted, and the test expects no fragment tagged BOTTOM_SHEET to be added after that.
        search.pause().stop().saveInstanceState(new Bundle());
        idle();
        assertNull(search.get().getSupportFragmentManager().findFragmentByTag("BOTTOM_SHEET"));
    }

    @Test
    public void theDimmedEditTagButtonDoesNothing() {
        // Puts the screen in edit mode for the tracks page title and then reports two selected
        // items, the state in which the edit-tag button is tapped.
        main.sendBroadcast(new Intent("EDIT_MODE").putExtra("EDIT_MODE", true).putExtra("EDIT_MODE_PAGE", main.getString(R.string.title_track)));
        main.sendBroadcast(new Intent("ACTION_CLICK_ON_EDIT_MODE").putExtra("UPDATE_COUNT_ITEM_ON_TITLE", 2));
        idle();

        main.getSupportFragmentManager().findFragmentByTag("bottom_fragment").getView().findViewById(R.id.bot_edit_tag).performClick();

        // Every broadcast sent through the application is recorded, so the check covers all of
        // them.
        for (Intent sent : shadowOf(main.getApplication()).getBroadcastIntents()) {
            assertFalse("EDIT_MODE_TAG".equals(sent.getAction()));
        }
    }

    @Test
    public void theQueueSheetListsTheQueueAndATapPlaysThatSong() {
        main.findViewById(R.id.now_list).performClick();
        idle();
        ArtDialog sheet = (ArtDialog) main.getSupportFragmentManager().findFragmentByTag("BOTTOM_SHEET");
        RecyclerView rows = sheet.getDialog().findViewById(R.id.recyclerView);
        // A manual measure and a 480 by 800 layout give the list its view holders, which
        // findViewHolderForAdapterPosition needs.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        assertEquals(2, sheet.getAdapter().getItemCount());

        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();

        assertEquals(1, service.getCurrentSongIndex());
        // Passes if the sheet's dialog is gone or no longer showing.
        assertFalse(sheet.getDialog() != null && sheet.getDialog().isShowing());
    }

    @Test
    public void draggingASongInTheQueueSheetSavesTheNewOrder() {
        main.findViewById(R.id.now_list).performClick();
        idle();
        ArtDialog sheet = (ArtDialog) main.getSupportFragmentManager().findFragmentByTag("BOTTOM_SHEET");

        // what the drag callback does when the first row is dropped on the second
        sheet.getAdapter().moveItem(0, 1);

        // After row 0 is moved onto row 1, the stored queue is expected to hold first at index 1.
        assertEquals("first", DatabaseHelper.getInstance(main).getQueue().get(1).title);
    }
}
