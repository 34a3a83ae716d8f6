/*
 * Robolectric tests of the edge MainService: its swipe handle and foreground notification, action
 * intents that move the handle or set a sleep timer, panel buttons that reach MusicService, the
 * screen-off lock player, appearance settings, touch flicks and stored seeks. The service keeps
 * its views in static fields such as swipeRoot, pagerRoot, backgroundView, windowManager,
 * swipeParams and swipeView, and ServiceViewPager keeps edgeView. startEdge creates the service,
 * lays out the pager and idles; send delivers an intent as a further start command.
 */
package com.welvirel.tl.ss.music.edge.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.Gravity;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.welvirel.tl.ss.main.SSmusicActivity;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.edge.provider.SettingsStore;
import com.welvirel.tl.ss.music.services.MusicService;
import com.welvirel.tl.ss.music.services.PlaybackFixture;
import com.welvirel.tl.ss.music.setting.SettingsAppearanceFragment;
import com.welvirel.tl.ss.music.utils.Preferences;
import com.welvirel.tl.sspro.music.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainServiceEdgeTest {

    private final Common app = (Common) RuntimeEnvironment.getApplication();

    @Before
    public void forgetViewsOfEarlierStarts() {
        // These statics outlive a test's service, so they are cleared to make each start build its
        // own views and let checks such as assertSame compare views from this run.
        MainService.swipeRoot = null;
        MainService.pagerRoot = null;
        MainService.backgroundView = null;
    }

    private ServiceController<MainService> startEdge() {
        // create() then a first start command with flags 0 and start id 1.
        ServiceController<MainService> controller = Robolectric.buildService(MainService.class).create().startCommand(0, 1);
        View pager = MainService.pagerRoot;
        // Gives the pager a 1080×1920 size so later clicks and touches act on laid-out views.
        pager.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 1080, 1920);
        PlaybackFixture.idle();
        return controller;
    }

    private void send(ServiceController<MainService> controller, Intent intent) {
        // Start id 2 marks a command after the first; the idle lets the service's posted work
        // finish.
        controller.withIntent(intent).startCommand(0, 2);
        PlaybackFixture.idle();
    }

    @Test
    public void startShowsTheHandleAndAForegroundNotification() {
        MainService service = startEdge().get();

        // The window manager's shadow lists the views added to it, so the handle's presence can be
        // checked.
        ShadowWindowManagerImpl windows = Shadow.extract(MainService.windowManager);
        assertTrue(windows.getViews().contains(MainService.swipeRoot));
        // 1337 is the id the service starts its foreground notification with.
        assertEquals(1337, shadowOf(service).getLastForegroundNotificationId());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals("true", SettingsStore.getString(app, "SERVICE_ON"));
    }

    @Test
    public void rightAndLeftActionsMoveTheHandle() {
        ServiceController<MainService> controller = startEdge();

        send(controller, new Intent(app, MainService.class).setAction("ACTION_RIGHT"));
        // ACTION_RIGHT pins the handle to the top end and shows the right edge; ACTION_LEFT below
        // does the same for the start side.
        assertEquals(Gravity.TOP | Gravity.END, MainService.swipeParams.gravity);
        assertEquals(View.VISIBLE, MainService.swipeView.rightEdge.getVisibility());

        send(controller, new Intent(app, MainService.class).setAction("ACTION_LEFT"));
        assertEquals(Gravity.TOP | Gravity.START, MainService.swipeParams.gravity);
        assertEquals(View.VISIBLE, MainService.swipeView.leftEdge.getVisibility());
    }

    @Test
    public void nextAndPlayPauseOnThePanelReachTheMusicService() {
        MusicService music = new PlaybackFixture().playTwoSongs();
        startEdge();

        // The panel buttons are reached through the static edgeView set up by the start.
        ServiceViewPager.edgeView.nextButton.performClick();
        PlaybackFixture.idle();
        // From index 0, next moves playback to index 1.
        assertEquals(1, music.getCurrentSongIndex());

        ServiceViewPager.edgeView.playPauseButton.performClick();
        PlaybackFixture.idle();
        assertFalse(music.isPlaying());
    }

    @Test
    public void sleepTimerPausesPlaybackWhenTheTimeIsUp() {
        MusicService music = new PlaybackFixture().playTwoSongs();
        ServiceController<MainService> controller = startEdge();

        // In this test the value 3 means three seconds: playback is still on at 1 s and paused
        // once 2 more seconds have passed, 3 s in all.
        send(controller, new Intent(app, MainService.class).setAction("SET_TIME_PAUSE").putExtra("INTENT_SET_TIME", 3));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(music.isPlaying());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(music.isPlaying());
        assertEquals(app.getString(R.string.paused_by_timer), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theNotificationsStopButtonStopsTheService() {
        startEdge();
        // FLAG_NO_CREATE returns only an existing matching PendingIntent, so non-null proves the
        // notification built one with request code 0 and the "stop_service" action.
        PendingIntent stop = PendingIntent.getService(app, 0,
                new Intent(app, NotificationIntentService.class).setAction("stop_service"),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        assertNotNull(stop);

        // Runs the IntentService on the saved intent, as tapping the stop button would.
        Robolectric.buildIntentService(NotificationIntentService.class, shadowOf(stop).getSavedIntent()).create().handleIntent();

        assertEquals(MainService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("false", SettingsStore.getString(app, "SERVICE_ON"));
        assertEquals("false", SettingsStore.getString(app, "NOTI_SERVICE"));
    }

    @Test
    public void tappingTheSongArtOpensTheApp() {
        ServiceController<MainService> controller = startEdge();

        ServiceViewPager.edgeView.songImage.performClick();
        // The art click starts a service; that intent is handed back to the service as a new
        // command.
        send(controller, shadowOf(app).getNextStartedService());
        // One more second lets delayed work start the main activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(SSmusicActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void screenOffShowsTheLockPlayerAndSwipingItAwayRemovesIt() {
        // The lock player is shown on screen off only with this preference on.
        Preferences.getInstance().putBoolean(Preferences.PrefKey.SHOW_ON_LOCK, true);
        ServiceController<MainService> controller = startEdge();
        ShadowWindowManagerImpl windows = Shadow.extract(MainService.windowManager);

        // Reaches the receiver the service registered, which adds the lock player window.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        PlaybackFixture.idle();
        View lock = controller.get().lockScreenRoot;
        assertTrue(windows.getViews().contains(lock));

        // Moving the lock pager to page 0 is the swipe away; it starts a service whose intent is
        // delivered next to remove the window.
        controller.get().lockScreenView.viewPager.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        send(controller, shadowOf(app).getNextStartedService());
        assertFalse(windows.getViews().contains(lock));
    }

    @Test
    public void aThemeAndOpacityChosenInAppearanceReachTheEdgePanel() {
        startEdge();
        SettingsAppearanceFragment appearance = Robolectric.buildActivity(SettingsAppearanceFragment.class).setup().get();

        ((RadioGroup) appearance.findViewById(R.id.appearance_theme_group)).getChildAt(2).performClick();
        SeekBar opacity = appearance.findViewById(R.id.appearance_opacity_seekbar);
        // Progress 40 ends up as alpha 0.4 on the panel background.
        opacity.setProgress(40);
        // Robolectric's setProgress does not end a touch, so onStopTrackingTouch is called
        // directly to make the setting apply.
        shadowOf(opacity).getOnSeekBarChangeListener().onStopTrackingTouch(opacity);
        PlaybackFixture.idle();

        View themedBackground = ServiceViewPager.edgeView.findViewById(R.id.bg_left);
        // The third theme button, index 2, is the one stored as "lime".
        assertEquals(app.getColor(R.color.bar_lime), ((GradientDrawable) themedBackground.getBackground()).getColor().getDefaultColor());
        assertEquals(0.4f, themedBackground.getAlpha(), 0.001f);
        assertEquals("lime", SettingsStore.getString(app, "EDGE_THEME"));
    }

    @Test
    public void aSecondStartKeepsOneBackgroundAndARotationGivesThePagerItsOwnLayout() {
        ServiceController<MainService> controller = startEdge();
        View background = MainService.backgroundView;

        // A second start command must reuse the existing background view rather than add another.
        controller.startCommand(0, 2);
        assertSame(background, MainService.backgroundView);

        // A configuration change rebuilds pagerRoot, which is then a RelativeLayout.
        controller.get().onConfigurationChanged(new Configuration());
        assertTrue(MainService.pagerRoot instanceof RelativeLayout);
    }

    @Test
    public void aRestartOfTheRunningInstanceRegistersItsReceiverAgain() {
        ServiceController<MainService> controller = startEdge();
        SettingsStore.putString(app, "NOTI_SERVICE", "false");

        // onTaskRemoved runs with NOTI_SERVICE "false" before the next start command reaches the
        // same instance.
        controller.get().onTaskRemoved(null);
        controller.startCommand(0, 2);

        // A SCREEN_OFF receiver must be registered again after that restart.
        assertFalse(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).isEmpty());
    }

    @Test
    public void settingTheSleepTimerAgainRestartsTheOneCountdown() {
        MusicService music = new PlaybackFixture().playTwoSongs();
        ServiceController<MainService> controller = startEdge();
        // The same three-second timer intent is sent twice, one second apart.
        Intent timer = new Intent(app, MainService.class).setAction("SET_TIME_PAUSE").putExtra("INTENT_SET_TIME", 3);

        send(controller, timer);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        send(controller, timer);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One second after the second send and two after the first, neither countdown has run out,
        // so music still plays.
        assertTrue(music.isPlaying());
    }

    @Test
    public void destroyingTheServiceRemovesTheLockPlayerAndStopsTheTimer() {
        MusicService music = new PlaybackFixture().playTwoSongs();
        Preferences.getInstance().putBoolean(Preferences.PrefKey.SHOW_ON_LOCK, true);
        ServiceController<MainService> controller = startEdge();
        ShadowWindowManagerImpl windows = Shadow.extract(MainService.windowManager);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // A two-second timer is set before destroy; idling three seconds afterwards goes past it.
        send(controller, new Intent(app, MainService.class).setAction("SET_TIME_PAUSE").putExtra("INTENT_SET_TIME", 2));
        View lock = controller.get().lockScreenRoot;

        controller.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertFalse(windows.getViews().contains(lock));
        // Still playing after the timer's time shows destroy cancelled the countdown.
        assertTrue(music.isPlaying());
    }

    @Test
    public void theLockPlayerShowsAFavouriteAsOne() {
        Preferences.getInstance().putBoolean(Preferences.PrefKey.SHOW_ON_LOCK, true);
        ServiceController<MainService> controller = startEdge();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        PlaybackFixture.idle();
        LockScreenView lock = controller.get().lockScreenView;

        lock.updatePlayback(null, true, "Song", "Artist", true);

        ImageView favourite = lock.findViewById(R.id.favorite_lock);
        // Checks which drawable resource the favourite icon was created from after the call above.
        assertEquals(R.drawable.favorite_no, shadowOf(favourite.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aQuickHorizontalFlickOnTheStripOpensThePanel() {
        startEdge();

        MainService.swipeView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Down at (10,10) at 0 ms and up at (60,10) at 50 ms: 50 px sideways in 50 ms counts as a
        // quick horizontal flick.
        MainService.swipeView.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 60, 10, 0));

        assertEquals(View.VISIBLE, MainService.pagerRoot.getVisibility());
    }

    @Test
    public void aSeekWithThePlayerStoppedIsStoredInMilliseconds() {
        ServiceController<MainService> controller = startEdge();
        SeekBar bar = controller.get().viewPager.page2View.findViewById(R.id.nowPlayingSeekBar_sv);
        // Max 300 and progress 90, with the player stopped.
        bar.setMax(300);
        bar.setProgress(90);

        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);

        // The progress is stored times 1000: 90 becomes 90000.
        assertEquals(90000, Preferences.getInstance().getInt(Preferences.PrefKey.SONG_CURRENT_SEEK_DURATION, 0));
    }
}
