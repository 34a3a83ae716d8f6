/*
 * Runs playback actions sent by the notification and the queue widget against the music service.
 * An intent carrying INDEX plays that queue position, but only while the app reports running. Any
 * other intent is matched on its action, ignoring case, to next, toggle, previous or stopping the
 * service.
 */
package com.welvirel.tl.ss.music.broadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.services.MusicService;

/*
 *This Class which extends {@link BroadcastReceiver} basically handles
 *      playback action clicks from the notification and widget
 * */

public class NotificationBroadcastReceiver extends BroadcastReceiver {

 private Common app;

    @Override
    public void  onReceive(final Context context, Intent intent) {
        app=(Common)context.getApplicationContext();
        // INDEX is checked before the action, because widget row taps carry the ACTION_STOP action
        // together with INDEX.
        if(intent.hasExtra("INDEX")) {
            if(app.isRunning())
                app.getMusicService().playSongAt(intent.getExtras().getInt("INDEX"));
        }
        else
        {
            // Any exception, such as a NullPointerException from a null action, is swallowed, and
            // an unknown action does nothing.
            try {

                String action = intent.getAction();

                if (action.equalsIgnoreCase(MusicService.ACTION_NEXT)) {
                    app.getMusicService().playNext();
                } else if (action.equalsIgnoreCase(MusicService.ACTION_PAUSE)) {
                    app.getMusicService().togglePlayback();
                } else if (action.equalsIgnoreCase(MusicService.ACTION_PREVIOUS)) {
                    app.getMusicService().playPrevious();
                } else if (action.equalsIgnoreCase(MusicService.ACTION_STOP)) {
                	app.getMusicService().stopSelf();
                }

            }
            catch (Exception e){

            }
        }

    }

}
