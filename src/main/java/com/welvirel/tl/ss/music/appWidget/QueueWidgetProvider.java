package com.welvirel.tl.ss.music.appWidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.welvirel.tl.ss.main.now.NowActivity;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.services.MusicService;
import com.welvirel.tl.ss.music.services.QueueWidgetService;
import com.welvirel.tl.sspro.music.R;

public class QueueWidgetProvider extends AppWidgetProvider {

    private Common app;
    private int[] widgetIds;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The play button's own broadcast toggles playback here and then falls through to the full
        // refresh below, so the play/pause icon matches the new state.
        if ("use_custom_class".equals(intent.getAction()))
        {
            try {
                app = (Common) context.getApplicationContext();
                app.getAppCache().togglePlayback();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        app=(Common) context.getApplicationContext();
        AppWidgetManager appWidgetManager=AppWidgetManager.getInstance(context);
        // All instances of this provider are looked up, whatever the incoming intent carried, so
        // every placed widget is redrawn together.
        widgetIds = appWidgetManager.getAppWidgetIds (new ComponentName (context.getPackageName(), QueueWidgetProvider.class.getName()));
        onUpdate(context, appWidgetManager, widgetIds);
    }

    @Override
    public void onUpdate(final Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int i = 0, N = appWidgetIds.length; i < N; i++) {
            int appWidgetId = appWidgetIds[i];
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.queue_widget_layout);
            // While the app is not running, nothing is built or pushed, and the widgets keep
            // whatever views they last had.
            if (app.isRunning()) {
                // A song without album art shows the launcher icon instead.
                if (app.getMusicService().getCurrentSong().getAlbumArt() != null)
                    views.setImageViewBitmap(R.id.widget_album_art, app.getMusicService().getCurrentSong().getAlbumArt());
                else
                    views.setImageViewResource(R.id.widget_album_art, R.mipmap.ic_launcher);
                views.setTextViewText(R.id.songName5, app.getMusicService().getCurrentSong().getTitle());
                views.setTextViewText(R.id.artistName, app.getMusicService().getCurrentSong().getArtist());
                Intent pauseIntent = new Intent();
                pauseIntent.setAction(MusicService.ACTION_PAUSE);
                pauseIntent.putExtra("isfromSmallWidget", true);
                pauseIntent.setPackage(context.getPackageName());
                // Each of these broadcasts uses request code 0; they stay separate PendingIntents
                // because their actions differ.
                PendingIntent pausePendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, pauseIntent, PendingIntent.FLAG_IMMUTABLE);
                views.setOnClickPendingIntent(R.id.notification_expanded_base_play, pausePendingIntent);

                Intent callbackIntent = new Intent(context, QueueWidgetProvider.class);
                callbackIntent.setAction("use_custom_class");
                PendingIntent pending = PendingIntent.getBroadcast(context, 0, callbackIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // The play button sends a broadcast back to this provider, so onReceive does the
                // toggle and the redraw in one pass.
                views.setOnClickPendingIntent(R.id.notification_expanded_base_play, pending);
                Intent previousIntent = new Intent();
                previousIntent.setAction(MusicService.ACTION_PREVIOUS);
                previousIntent.setPackage(context.getPackageName());
                PendingIntent previousPendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, previousIntent, PendingIntent.FLAG_IMMUTABLE);
                views.setOnClickPendingIntent(R.id.notification_expanded_base_previous, previousPendingIntent);
                Intent nextIntent = new Intent();
                nextIntent.setAction(MusicService.ACTION_NEXT);
                nextIntent.setPackage(context.getPackageName());
                PendingIntent nextPendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, nextIntent, PendingIntent.FLAG_IMMUTABLE);
                views.setOnClickPendingIntent(R.id.notification_expanded_base_next, nextPendingIntent);
                Intent targetIntent = new Intent(context, NowActivity.class);
                targetIntent.putExtra("LAUNCHED_FROM_NOTIFICATION", true);
                PendingIntent openNowPlaying = PendingIntent.getActivity(context, 0, targetIntent, PendingIntent.FLAG_IMMUTABLE);
                views.setOnClickPendingIntent(R.id.widget_album_art, openNowPlaying);

                // The icon reflects the MediaPlayer state at the moment of the refresh, and the
                // callback in onReceive redraws it after each toggle.
                if (app.isRunning() && app.getMusicService().getMediaPlayer().isPlaying()) {
                    views.setImageViewResource(R.id.notification_expanded_base_play, R.drawable.btn_playback_pause_light);
                } else {
                    views.setImageViewResource(R.id.notification_expanded_base_play, R.drawable.btn_playback_play_light);
                }

                Intent stopIntent = new Intent();
                stopIntent.setAction(MusicService.ACTION_STOP);
                stopIntent.setPackage(context.getPackageName());
                // mutable: each row fills in its INDEX
                PendingIntent stopPendingIntent = PendingIntent.getBroadcast(app.getApplicationContext(), 0, stopIntent, PendingIntent.FLAG_MUTABLE);
                // Row taps fill INDEX into this ACTION_STOP template, and
                // NotificationBroadcastReceiver checks INDEX before the action, so a row tap plays
                // that song rather than stopping.
                views.setPendingIntentTemplate(R.id.listview, stopPendingIntent);
                Intent serviceIntent = new Intent(app.getApplicationContext(), QueueWidgetService.class);
                serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetIds[i]);
                // Putting the intent's own URI into its data makes the intent for each widget id
                // compare as different, so the system keeps a separate list adapter per widget.
                serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        		Common.getAppContext().sendBroadcast(serviceIntent);
                views.setRemoteAdapter(R.id.listview, serviceIntent);
                appWidgetManager.notifyAppWidgetViewDataChanged(widgetIds, R.id.listview);
                // Failures while pushing the views are ignored, so one widget's failure does not
                // stop the loop for the rest.
                try {
                    appWidgetManager.updateAppWidget(appWidgetId, views);
                } catch (Exception e) {
                }
            }
        }
    }

}
