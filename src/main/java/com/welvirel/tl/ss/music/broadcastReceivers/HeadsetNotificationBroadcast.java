/*
 * Turns headset and media-key broadcasts into playback calls on the application's cache. Only
 * key-down events count. A key-down within 500 ms of the last accepted press skips to the next
 * track whatever the key was; otherwise the key code picks play, pause, toggle, next or previous.
 */
package com.welvirel.tl.ss.music.broadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.welvirel.tl.ss.music.Common;

import java.util.Objects;

/*
 *This Class which extends {@link BroadcastReceiver} basically handles
 *      media on off buttons click events
 * */

@SuppressWarnings("ConstantConditions")
public class HeadsetNotificationBroadcast extends BroadcastReceiver {
    
    // static: a receiver declared in the manifest is a new object for every broadcast
    private static long lastPressTime = 0;

    @Override
    public void onReceive(Context context, Intent intent) {

        // A null context or intent is dropped silently.
        if(context==null||intent==null)
            return;

        Common app = ((Common) context.getApplicationContext());
        String intentAction = intent.getAction();

        // A missing action, extras bundle or key event throws NullPointerException here, outside
        // the try block, so it is not caught by this method.
        Objects.requireNonNull(intentAction);
        if (intentAction.equals(Intent.ACTION_MEDIA_BUTTON)) {
            Bundle extras = intent.getExtras();
            Objects.requireNonNull(extras);
            KeyEvent event = (KeyEvent) extras.get(Intent.EXTRA_KEY_EVENT);
            Objects.requireNonNull(event);
            int action = event.getAction();

            // Key-up events are ignored, so one physical press is handled once.
            if (action != KeyEvent.ACTION_DOWN) return;

            try {
                // A second press within 500 ms skips to the next track
                if (SystemClock.elapsedRealtime() - lastPressTime < 500) {
                    app.getAppCache().playNext();
                    return;
                }
                // Only a press outside the window resets the timestamp. With presses at 0, 300 and
                // 450 ms, the first goes through the switch, and both later ones skip to the next
                // track, since each is measured against 0.
                lastPressTime = SystemClock.elapsedRealtime();

                // Key codes not listed below do nothing, yet they still start a new 500 ms window.
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        app.getAppCache().playNext();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        app.getAppCache().togglePlayback();
                        break;
                    // The headset hook button behaves like play/pause.
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                        app.getAppCache().togglePlayback();
                        break;
                    // Stop maps to pause, so playback position is kept.
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        app.getAppCache().pause();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        app.getAppCache().pause();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        app.getAppCache().playPrevious();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        app.getAppCache().play();
                        break;

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
 
}
