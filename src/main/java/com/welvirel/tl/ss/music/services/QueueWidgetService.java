/*
 * Builds the rows of a home-screen widget's list from the playback queue of the running music
 * service. onDataSetChanged takes a snapshot of that queue, and getCount and getViewAt read only
 * the snapshot, so the rows show the queue as it was at the host's last refresh.
 */
package com.welvirel.tl.ss.music.services;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.sspro.music.R;

import java.util.ArrayList;

/**
 * Fills the queue list of QueueWidgetProvider with the songs of the running MusicService. A tap on
 * a row sends the row's INDEX to NotificationBroadcastReceiver, which plays that song.
 */
public class QueueWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new QueueFactory(getApplicationContext());
    }

    static class QueueFactory implements RemoteViewsFactory {

        private final Context context;
        private ArrayList<Song> songs = new ArrayList<>();

        QueueFactory(Context context) {
            this.context = context;
        }

        @Override
        public void onCreate() {
        }

        @Override
        public void onDataSetChanged() {
            Common app = (Common) context.getApplicationContext();
            // The queue is copied rather than referenced, so changes in the service don't shift
            // rows between refreshes; when the app is not running the list is empty and getCount
            // returns 0.
            songs = app.isRunning() ? new ArrayList<>(app.getMusicService().getQueue()) : new ArrayList<>();
        }

        @Override
        public void onDestroy() {
            songs.clear();
        }

        @Override
        public int getCount() {
            return songs.size();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.queue_widget_row);
            Song song = songs.get(position);
            row.setTextViewText(R.id.listViewTitleText, song.title);
            row.setTextViewText(R.id.listViewSubText, song.artist);
            Intent fillIn = new Intent();
            // The position is the song's index in the snapshot, so it matches the service's queue
            // only while that queue is unchanged since the last refresh.
            fillIn.putExtra("INDEX", position);
            row.setOnClickFillInIntent(R.id.queue_widget_row, fillIn);
            return row;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null lets the widget host show its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, which is why hasStableIds reports false: after a
            // refresh the same position can hold another song.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }
    }
}
