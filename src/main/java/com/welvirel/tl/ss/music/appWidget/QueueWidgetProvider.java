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
        AppWidgetManager app=AppWidgetManager.getInstance(context);
        widgetIds = app.getAppWidgetIds (new ComponentName (context.getPackageName(), QueueWidgetProvider.class.getName()));
        onUpdate(context, app, widgetIds);
    }

    @Override
    public void onUpdate(final Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int i = 0, N = appWidgetIds.length; i < N; i++) {
            int appWidgetId = appWidgetIds[i];
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.queue_widget_layout);
            if (app.isRunning()) {
                if (app.getMusicService().getCurrentSong().getAlbumArt() != null)
                    views.setImageViewBitmap(R.id.widget_album_art, app.getMusicService().getCurrentSong().getAlbumArt());
                else
                    views.setImageViewResource(R.id.widget_album_art, R.mipmap.ic_launcher);
                views.setTextViewText(R.id.songName5, app.getMusicService().getCurrentSong().getTitle());
                views.setTextViewText(R.id.artistName, app.getMusicService().getCurrentSong().getArtist());
                Intent intent1 = new Intent();
                intent1.setAction(MusicService.ACTION_PAUSE);
                intent1.putExtra("isfromSmallWidget", true);
                intent1.setPackage(context.getPackageName());
                PendingIntent pIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent1, PendingIntent.FLAG_IMMUTABLE);
                views.setOnClickPendingIntent(R.id.notification_expanded_base_play, pIntent);
                String action = "use_custom_class";

                Intent callbackIntent = new Intent(context, QueueWidgetProvider.class);
                callbackIntent.setAction(action);
                PendingIntent pending = PendingIntent.getBroadcast(context, 0, callbackIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                views.setOnClickPendingIntent(R.id.notification_expanded_base_play, pending);
                Intent intent2 = new Intent();
                intent2.setAction(MusicService.ACTION_PREVIOUS);
                intent2.setPackage(context.getPackageName());
                PendingIntent pIntent2 = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent2, PendingIntent.FLAG_IMMUTABLE);
                views.setOnClickPendingIntent(R.id.notification_expanded_base_previous, pIntent2);
                Intent intent3 = new Intent();
                intent3.setAction(MusicService.ACTION_NEXT);
                intent3.setPackage(context.getPackageName());
                PendingIntent pIntent3 = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent3, PendingIntent.FLAG_IMMUTABLE);
                views.setOnClickPendingIntent(R.id.notification_expanded_base_next, pIntent3);
                Intent targetIntent = new Intent(context, NowActivity.class);
                targetIntent.putExtra("LAUNCHED_FROM_NOTIFICATION", true);
                PendingIntent newView = PendingIntent.getActivity(context, 0, targetIntent, PendingIntent.FLAG_IMMUTABLE);
                views.setOnClickPendingIntent(R.id.widget_album_art, newView);

                if (app.isRunning() && app.getMusicService().getMediaPlayer().isPlaying()) {
                    views.setImageViewResource(R.id.notification_expanded_base_play, R.drawable.btn_playback_pause_light);
                } else {
                    views.setImageViewResource(R.id.notification_expanded_base_play, R.drawable.btn_playback_play_light);
                }

                Intent intent4 = new Intent();
                intent4.setAction(MusicService.ACTION_STOP);
                intent4.setPackage(context.getPackageName());
                // mutable: each row fills in its INDEX
                PendingIntent pIntent4 = PendingIntent.getBroadcast(app.getApplicationContext(), 0, intent4, PendingIntent.FLAG_MUTABLE);
                views.setPendingIntentTemplate(R.id.listview, pIntent4);
                Intent wi = new Intent(app.getApplicationContext(), QueueWidgetService.class);
                wi.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetIds[i]);
                wi.setData(Uri.parse(wi.toUri(Intent.URI_INTENT_SCHEME)));
        		Common.getAppContext().sendBroadcast(wi);
                views.setRemoteAdapter(R.id.listview, wi);
                appWidgetManager.notifyAppWidgetViewDataChanged(widgetIds, R.id.listview);
                try {
                    appWidgetManager.updateAppWidget(appWidgetId, views);
                } catch (Exception e) {
                }
            }
        }
    }

}
