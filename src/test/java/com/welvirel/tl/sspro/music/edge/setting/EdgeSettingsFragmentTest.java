/*
 * Drives the settings page that MainActivity's pager holds. findSettingsPage picks that page from
 * the adapter, and each test then clicks its rows or dialogs. The tests cover the service switch
 * and the lock-screen option, the feedback dialog, switches that follow the
 * "ACTION_UPDATE_SETTING_UI" broadcast and whose receiver is gone after destroy, and a zero-minute
 * sleep timer.
 */
package com.welvirel.tl.sspro.music.edge.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;

import com.welvirel.tl.ss.music.edge.provider.SettingsStore;
import com.welvirel.tl.ss.music.edge.service.MainService;
import com.welvirel.tl.ss.music.launcherActivity.MainActivity;
import com.welvirel.tl.ss.music.utils.Preferences;
import com.welvirel.tl.sspro.music.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EdgeSettingsFragmentTest {

    @Test
    public void theServiceSwitchStartsTheEdgeAndTheLockRowThenKeepsThePlayerOnTheLockScreen() {
        // Overlay permission is granted first, because the switch is expected to start
        // MainService.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View settings = findSettingsPage(activity).getView();

        ((CompoundButton) settings.findViewById(R.id.enable_tools)).performClick();
        // getNextStartedService returns the oldest intent that has not been read yet, and this one
        // must target MainService.
        assertEquals(MainService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertEquals("true", SettingsStore.getString(activity, "SERVICE_ON"));

        settings.findViewById(R.id.lock_layout).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CompoundButton) dialog.findViewById(R.id.button_lock_screen)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle runs the posted work before the preference is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Preferences.getInstance().getBoolean(Preferences.PrefKey.SHOW_ON_LOCK, false));
    }

    @Test
    public void theFeedbackRowOnTheOlderMainScreenOpensItsFeedbackDialog() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        findSettingsPage(activity).getView().findViewById(R.id.feedback_layout).performClick();

        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.feedback_content));
    }

    @Test
    public void theSwitchesFollowTheServiceBroadcastsUntilTheScreenIsGone() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        CompoundButton notificationSwitch = findSettingsPage(activity).getView().findViewById(R.id.noti_btn_switch);

        // The value is stored first, and the broadcast then makes the page read it again.
        SettingsStore.putString(activity, "NOTI_SERVICE", "true");
        activity.sendBroadcast(new Intent("ACTION_UPDATE_SETTING_UI"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(notificationSwitch.isChecked());

        controller.pause().stop().destroy();
        // After destroy, no receiver may remain registered for the action.
        assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent("ACTION_UPDATE_SETTING_UI")));
    }

    @Test
    public void aSleepTimerOfZeroMinutesEndsOnItsFirstTick() {
        // A remaining time of zero is set so that the dialog confirms a zero-minute timer.
        MainService.timerRemaining = 0;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        findSettingsPage(activity).getView().findViewById(R.id.sleep_layout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Three simulated seconds let the first timer tick run and show its toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertEquals(activity.getString(R.string.paused_by_timer), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Every adapter position is checked in order, and the first settings page found is returned.
     * If none is found, the call fails with an AssertionError.
     */
    private static EdgeSettingsFragment findSettingsPage(MainActivity activity) {
        for (int position = 0; position < activity.pagerAdapter.getCount(); position++) {
            if (activity.pagerAdapter.getItem(position) instanceof EdgeSettingsFragment) {
                return (EdgeSettingsFragment) activity.pagerAdapter.getItem(position);
            }
        }
        throw new AssertionError("no settings page");
    }
}
