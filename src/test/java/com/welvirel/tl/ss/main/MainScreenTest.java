/*
 * Drives SSmusicActivity through Robolectric to check tab paging, the folder page, the overflow
 * menu, feedback mail, the rating prompt on back, and playback from edit mode. Setup installs a
 * two-track media store, stores page 1 as last used, runs the activity to resumed and drains the
 * main looper, so each test starts on the same page with posted work done. AsyncTask bodies are
 * forced to run inline on the calling thread, so the tests can read results right after a click
 * followed by an idle.
 */
package com.welvirel.tl.ss.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.welvirel.tl.ss.music.utils.MediaStoreTestProvider;
import com.welvirel.tl.ss.music.DialogWelvirel.RatingDialog;
import com.welvirel.tl.ss.music.edge.provider.SettingsStore;
import com.welvirel.tl.ss.music.launcherActivity.MainPagerAdapter;
import com.welvirel.tl.ss.music.services.MusicService;
import com.welvirel.tl.ss.music.utils.Preferences;
import com.welvirel.tl.sspro.music.R;
import com.yarolegovich.discretescrollview.DiscreteScrollView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Kept so tests can drive later lifecycle steps such as pause.
     */
    private ActivityController<SSmusicActivity> controller;
    private SSmusicActivity main;
    private ViewPager pager;

    @Before
    public void startMainScreen() {
        // Runs each AsyncTask body at once on the calling thread, so loading started during setup
        // has finished before any assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MediaStoreTestProvider.install("Alpha", "Beta");
        // Written before the activity is built so the starting page is fixed; the first test
        // expects this key to hold 2 after a tab change.
        Preferences.getInstance().putInt(Preferences.PrefKey.LAST_PAGE_USED, 1);
        controller = Robolectric.buildActivity(SSmusicActivity.class).setup();
        main = controller.get();
        pager = main.findViewById(R.id.main_all_viewpager);
        // Runs tasks posted during setup, so view holders and fragment views exist when the tests
        // look them up.
        idle();
    }

    /**
     * Robolectric's paused looper holds posted runnables until it is idled; this runs every one
     * that is due.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tappingATabShowsItsPageAndTheScreenKeepsIt() {
        DiscreteScrollView strip = main.findViewById(R.id.main_tab_trip);
        // Position 2 only has a view holder once the strip is laid out, which the idle in setup
        // allows; the click lands on the third tab.
        strip.findViewHolderForAdapterPosition(2).itemView.performClick();
        idle();

        assertEquals(2, pager.getCurrentItem());
        // The test expects the current page to have been stored by the time the screen is paused.
        controller.pause();
        assertEquals(2, Preferences.getInstance().getInt(Preferences.PrefKey.LAST_PAGE_USED, 1));
    }

    @Test
    public void theFolderPageListsTheMusicFolderWithoutTheTracksPageBeingShown() {
        // Item 6 is read while page 1 is stored as current, so the assertion needs that fragment's
        // view to exist even though it is not shown.
        RecyclerView folders = ((MainPagerAdapter) pager.getAdapter()).getItem(6).getView().findViewById(R.id.recyclerView);
        // the up row, then /music
        assertEquals(2, folders.getAdapter().getItemCount());
    }

    @Test
    public void theMenuSettingItemOpensTheSettingsPage() {
        main.findViewById(R.id.menu_main).performClick();
        // The menu is a dialog, found as the most recently shown one.
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());

        menu.findViewById(R.id.menu_setting).performClick();
        idle();

        // Page 7 is where this item leads; the next test treats it as the settings page.
        assertEquals(7, pager.getCurrentItem());
        assertFalse(menu.isShowing());
    }

    @Test
    public void theMenuOnTheSettingsPageOffersNeitherEditNorSettings() {
        // Jumps without smooth scrolling, so no scroll animation has to finish before the menu
        // opens.
        pager.setCurrentItem(7, false);
        main.findViewById(R.id.menu_main).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();

        assertEquals(View.GONE, menu.findViewById(R.id.menu_edit).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.menu_setting).getVisibility());
    }

    @Test
    public void feedbackFromTheMenuSendsTheTypedTextByMail() {
        main.findViewById(R.id.menu_main).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.menu_feedback).performClick();
        // Clicking feedback shows a second dialog, which becomes the latest one in place of the
        // menu.
        AlertDialog feedback = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) feedback.findViewById(R.id.feedback_content)).setText("Louder please");
        feedback.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // The started activity is a chooser whose EXTRA_INTENT holds the mail intent checked
        // below.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Louder please", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void everySecondBackAsksForARatingWhoseExitClosesTheScreen() {
        // With the stored count at 1, this back press is expected to show the rating prompt and
        // leave the screen open.
        SettingsStore.putInt(main, "lunch_count", 1);
        main.onBackPressed();
        Dialog prompt = ShadowDialog.getLatestDialog();

        assertTrue(prompt instanceof RatingDialog);
        assertTrue(prompt.isShowing());
        assertFalse(main.isFinishing());
        // Choosing later is what finishes the screen.
        prompt.findViewById(R.id.rate_later).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aRatingFromTheThresholdUpStopsThePrompt() {
        SettingsStore.putInt(main, "lunch_count", 1);
        main.onBackPressed();
        ((android.widget.RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.rating_bar)).setRating(4);

        // A rating of 4 is expected to store the string "true" under SHOW_NEVER.
        assertEquals("true", SettingsStore.getString(main, "SHOW_NEVER"));
        // The count is set back to 1 so that only the stored flag can stop the prompt on the next
        // back.
        SettingsStore.putInt(main, "lunch_count", 1);
        // Clears the latest-dialog record, so a null below means the new screen showed no dialog
        // at all.
        ShadowDialog.reset();
        Robolectric.buildActivity(SSmusicActivity.class).setup().get().onBackPressed();
        assertEquals(null, ShadowDialog.getLatestDialog());
    }
    @Test
    public void editModeOnTheTracksPagePlaysTheTwoSelectedSongs() {
        pager.setCurrentItem(2, false);
        idle();
        main.findViewById(R.id.menu_main).performClick();
        // Uses the menu's edit item while the tracks page at position 2 is current.
        ShadowDialog.getLatestDialog().findViewById(R.id.menu_edit).performClick();
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.title_container_edit).getVisibility());

        // After this tap the title reads 2, the two tracks the store was set up with.
        main.findViewById(R.id.title_container_edit).performClick();
        idle();
        assertEquals("2", ((TextView) main.findViewById(R.id.title_edit)).getText().toString());
        main.findViewById(R.id.bot_play).performClick();
        idle();

        // The started service intent is only recorded, not run, so the test builds MusicService
        // with it and passes it to onStartCommand with flags 0 and start id 1 to check the queue
        // it builds.
        Intent started = shadowOf(main.getApplication()).getNextStartedService();
        MusicService service = Robolectric.buildService(MusicService.class, started).create().startCommand(0, 1).get();
        assertEquals(2, service.getQueue().size());
    }
}
