/*
 * Starts the main, list and player screens under Robolectric, then drives them with clicks,
 * touches and broadcasts. After each action the simulated main looper is advanced so that posted
 * and delayed work runs. The tests then check preferences, fragments, drawables, sent broadcasts
 * and playback state. Some tests store a queue through DatabaseHelper before a screen starts, and
 * PlaybackFixture supplies a MusicService that is already playing.
 */
package com.welvirel.tl.sspro.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.welvirel.tl.ss.music.database.DatabaseHelper;
import com.welvirel.tl.ss.music.edge.service.MainService;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.services.MusicService;
import com.welvirel.tl.ss.music.services.PlaybackFixture;
import com.welvirel.tl.ss.music.util.MediaUtils;
import com.welvirel.tl.ss.music.utils.MediaStoreTestProvider;
import com.welvirel.tl.ss.music.utils.Preferences;
import com.welvirel.tl.sspro.main.now.NowActivity;
import com.welvirel.tl.sspro.music.R;
import com.welvirel.tl.sspro.music.dialogs.QueueBottomSheet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SsproScreensOlderTest {

    @Test
    public void mainScreenStartsWithItsPager() {
        // setup() drives the activity through create, start, post-create and resume, so the pager
        // view already exists.
        SSmusicActivity activity = Robolectric.buildActivity(SSmusicActivity.class).setup().get();

        assertFalse(activity.isFinishing());
        assertNotNull(activity.findViewById(R.id.main_all_viewpager));
    }

    @Test
    public void listScreenStartsForAPlaylist() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityCommon.class);
        // The three extras choose a playlist list with the adapter value "-1".
        intent.putExtra("TITLE_FRAGMENT", "Recently added");
        intent.putExtra("CALL_FROM_CLASS", "PlaylistFragment");
        intent.putExtra("ADAPTER_VALUE", "-1");
        ActivityCommon activity = Robolectric.buildActivity(ActivityCommon.class, intent).setup().get();

        assertFalse(activity.isFinishing());
    }

    @Test
    public void playerScreenStartsAndLeavesABRepeatWithNothingPlaying() {
        // Mode 3 is stored before the screen reads it, and one click with nothing playing must
        // leave 0.
        Preferences.getInstance().putInt(Preferences.PrefKey.REPEAT_MODE, 3);
        NowActivity activity = Robolectric.buildActivity(NowActivity.class).setup().get();
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.repeatButton).performClick();

        assertEquals(0, Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE, -1));
    }

    /**
     * idleFor runs every main-looper task due within that span of simulated time, so delayed posts
     * fire without any real waiting.
     */
    private static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void theBottomBarsDimmedTagButtonDoesNothing() {
        SSmusicActivity activity = Robolectric.buildActivity(SSmusicActivity.class).setup().get();
        // The test puts the track page into edit mode and then reports two selected items, so the
        // bottom bar shows its edit buttons. The idle call delivers both broadcasts before the bar
        // is looked up.
        activity.sendBroadcast(new Intent("EDIT_MODE").putExtra("EDIT_MODE", true).putExtra("EDIT_MODE_PAGE", "TRACK"));
        activity.sendBroadcast(new Intent("ACTION_CLICK_ON_EDIT_MODE").putExtra("UPDATE_COUNT_ITEM_ON_TITLE", 2));
        idle(1);

        View bar = activity.getSupportFragmentManager().findFragmentByTag("bottom_fragment").getView();
        bar.findViewById(R.id.bot_edit_tag).performClick();

        // getBroadcastIntents lists every intent the application sent, and none may carry the tag
        // action.
        for (Intent sent : shadowOf(activity.getApplication()).getBroadcastIntents()) {
            assertFalse("EDIT_MODE_TAG".equals(sent.getAction()));
        }
    }

    @Test
    public void leavingBeforeTheQueueSheetIsReadyShowsNoSheet() {
        // AsyncTask work now runs inline on the calling thread, so the queue is ready before the
        // screen leaves.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<SSmusicActivity> screen = Robolectric.buildActivity(SSmusicActivity.class).setup();
        screen.get().findViewById(R.id.now_list).performClick();

        // The screen saves its state before idle runs the posted work, and no sheet may be added
        // after that.
        screen.pause().stop().saveInstanceState(new Bundle());
        idle(1);

        assertNull(screen.get().getSupportFragmentManager().findFragmentByTag("BOTTOM_SHEET"));
    }

    @Test
    public void withNothingPlayingTheQueueSheetSavesTheQueueItShows() throws Exception {
        ArrayList<Song> queue = new ArrayList<>();
        queue.add(PlaybackFixture.song(1, "first"));
        queue.add(PlaybackFixture.song(2, "second"));
        // The queue with ids 1 and 2 is stored before the screen starts, so the sheet shows it.
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).saveQueue(queue);
        NowActivity activity = Robolectric.buildActivity(NowActivity.class).setup().get();
        activity.findViewById(R.id.now_list).performClick();
        idle(1);

        Fragment sheet = activity.getSupportFragmentManager().findFragmentByTag("BOTTOM_SHEET");
        // The menu handler is reached by reflection with setAccessible, and a RoboMenuItem carries
        // only the save id.
        Method menu = QueueBottomSheet.class.getDeclaredMethod("onMenuItemClick", MenuItem.class);
        menu.setAccessible(true);
        menu.invoke(sheet, new RoboMenuItem(R.id.menu_save));
        idle(1);

        Fragment save = activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG");
        // The save fragment receives the ids of the queue in queue order.
        assertArrayEquals(new long[]{1, 2}, save.getArguments().getLongArray("PLAYLIST_IDS"));
    }

    @Test
    public void theCoverFollowsTheSongAndStaysOnResume() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // An empty store answers the art lookups with no rows.
        MediaStoreTestProvider.installEmpty(MediaStore.AUTHORITY);
        // Robolectric reads every album's art; album 3's is empty and cannot be read.
        ShadowBitmapFactory.provideWidthAndHeightHints(MediaUtils.getAlbumArtUri(3), 0, 0);
        ArrayList<Song> queue = new ArrayList<>();
        queue.add(PlaybackFixture.song(1, "first"));
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).saveQueue(queue);
        ActivityController<NowActivity> screen = Robolectric.buildActivity(NowActivity.class).setup();
        idle(1);
        ImageView main = screen.get().findViewById(R.id.bg_main);
        ImageView sub = screen.get().findViewById(R.id.bg_sub);

        // nothing playing: resumed on the same album, the cover stays
        screen.pause().resume();
        idle(1);
        assertNotNull(main.getDrawable());

        // playing, a song of an album without art follows: its old cover goes
        MusicService service = new PlaybackFixture().playTwoSongs();
        queue.add(PlaybackFixture.song(2, "second"));
        // The second song gets album 3, whose art was given a 0 by 0 size above.
        queue.get(1).albumId = 3;
        // Playing from index 1 moves the service to the second song.
        service.playSongs(queue, 1);
        idle(1);
        // The old cover must not linger once the new album has no art.
        assertNull(sub.getDrawable());
    }

    @Test
    public void aClosedPlayerScreenStopsItsTicker() {
        new PlaybackFixture().playTwoSongs();
        ActivityController<NowActivity> screen = Robolectric.buildActivity(NowActivity.class).setup();
        TextView time = screen.get().findViewById(R.id.duration_text_now);

        // The text is cleared after destroy. If it is still empty after 2 seconds, no tick has
        // written to it since.
        screen.pause().stop().destroy();
        time.setText("");
        idle(2);

        assertEquals("", time.getText().toString());
    }

    @Test
    public void aSleepTimerOfZeroMinutesPauses() {
        MusicService service = new PlaybackFixture().playTwoSongs();
        // A zero remaining time is set before the screen opens, so its dialog starts at zero
        // minutes.
        MainService.timerRemaining = 0;
        NowActivity activity = Robolectric.buildActivity(NowActivity.class).setup().get();

        // A bare ACTION_UP at point (0, 0) is dispatched to the sleep view instead of a click.
        activity.findViewById(R.id.now_sleep).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(2);

        // After 2 simulated seconds the zero-minute timer must have paused playback.
        assertFalse(service.isPlaying());
    }
}
