/*
 * Drives A-B repeat from the now-playing overflow menu through RepeatCustomDialog into preferences
 * and the playing MusicService, then switches repeat off from the repeat panel. Seek bar points 10
 * and 20 correspond to 10000 and 20000 ms in the player: a seek to 21000 ms, past B, has to land
 * back between 10000 and 12000 ms, that is at A plus at most the idled second.
 */
package com.welvirel.tl.ss.music.DialogWelvirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import com.welvirel.tl.ss.main.now.NowActivity;
import com.welvirel.tl.ss.music.services.MusicService;
import com.welvirel.tl.ss.music.services.PlaybackFixture;
import com.welvirel.tl.ss.music.utils.Preferences;
import com.welvirel.tl.sspro.music.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RepeatCustomDialogTest {

    @Test
    public void abRepeatFromThePlayerMenuLoopsTheSongBetweenTheChosenPoints() {
        PlaybackFixture fixture = new PlaybackFixture();
        MusicService service = fixture.playTwoSongs();
        NowActivity activity = Robolectric.buildActivity(NowActivity.class, new Intent()).setup().get();

        activity.findViewById(R.id.now_playing_overflow_icon).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Robolectric does not click popup items, so the test calls the menu's listener directly
        // with the custom-repeat item.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.custom_repeat));
        PlaybackFixture.idle();

        // The dialog is looked up by the tag it was shown under; a different tag would make this
        // return null.
        RepeatCustomDialog dialogFragment = (RepeatCustomDialog) activity.getSupportFragmentManager()
                .findFragmentByTag("repeatCustomDialog");
        AlertDialog dialog = (AlertDialog) dialogFragment.getDialog();
        ((SeekBar) dialog.findViewById(R.id.repeat_point_a)).setProgress(10);
        ((SeekBar) dialog.findViewById(R.id.repeat_point_b)).setProgress(20);
        ((EditText) dialog.findViewById(R.id.repeat_count)).setText("2");
        // Confirming stores the mode, the counting flag and the typed count, which the next three
        // assertions read back.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PlaybackFixture.idle();

        // 3 is the repeat-mode value the dialog's confirm stores for this setup.
        assertEquals(3, Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE, 0));
        assertTrue(Preferences.getInstance().getBoolean(Preferences.PrefKey.NEED_COUNT, false));
        assertEquals(2, Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_COUNT, 0));

        // 21000 ms is one second past point B (20 → 20000 ms).
        service.getMediaPlayer().seekTo(21000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int position = service.getMediaPlayer().getCurrentPosition();
        // Position must be at A (10000 ms) plus at most the one second idled.
        assertTrue("position " + position, position >= 10000 && position < 12000);

        // The repeat panel's switch turns repeat off: the song plays on past B.
        activity.findViewById(R.id.on_off_repeat).performClick();
        // The -1 default proves the switch actually wrote 0 rather than leaving the key unset.
        assertEquals(0, Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE, -1));
        service.getMediaPlayer().seekTo(21000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        position = service.getMediaPlayer().getCurrentPosition();
        // With repeat off, nothing jumps back, so the position stays at or beyond the seek target.
        assertTrue("position " + position, position >= 21000);
    }
}
