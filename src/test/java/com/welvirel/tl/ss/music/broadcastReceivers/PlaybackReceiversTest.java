/*
 * Checks two playback inputs that reach MusicService: the notification's next action and
 * headset-button presses. One headset press pauses, and a second press straight after moves to the
 * next song.
 */
package com.welvirel.tl.ss.music.broadcastReceivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.welvirel.tl.ss.music.services.MusicService;
import com.welvirel.tl.ss.music.services.PlaybackFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackReceiversTest {

    @Test
    public void notificationNextActionIsHandledByTheReceiver() throws Exception {
        PlaybackFixture fixture = new PlaybackFixture();
        MusicService service = fixture.playTwoSongs();
        NotificationManager manager = (NotificationManager) fixture.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification posted is the playing one started by the fixture.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);

        // actions: previous, play/pause, next, stop
        notification.actions[2].actionIntent.send();
        PlaybackFixture.idle();

        // The fixture plays "first" then "second", so next lands on "second".
        assertEquals("second", service.getCurrentSong().title);
    }

    @Test
    public void headsetPressPausesAndDoublePressMovesToTheNextSong() {
        PlaybackFixture fixture = new PlaybackFixture();
        MusicService service = fixture.playTwoSongs();
        // The receiver keeps the last press in a static field, which outlives earlier tests' clocks.
        ReflectionHelpers.setStaticField(HeadsetNotificationBroadcast.class, "lastPressTime", 0L);
        // Five seconds ahead of the zeroed last press, so the first press is not counted as the
        // second of a pair.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));

        // The clock is not advanced between the two presses, so they fall close enough together to
        // count as a double press.
        for (int press = 0; press < 2; press++) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
            fixture.app.sendBroadcast(intent);
            PlaybackFixture.idle();
            // Only after the first press: one press on its own pauses playback.
            if (press == 0) assertFalse(service.isPlaying());
        }

        assertEquals("second", service.getCurrentSong().title);
    }
}
