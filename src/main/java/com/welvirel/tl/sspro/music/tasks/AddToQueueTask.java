package com.welvirel.tl.sspro.music.tasks;

import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.services.MusicService;
import com.welvirel.tl.ss.music.utils.Preferences;
import com.welvirel.tl.sspro.music.R;

import java.util.ArrayList;

/**
 * Puts one song into the play queue: right after the current song ("play next") or at its end
 * ("add to queue"). With the player running its live queue is changed; otherwise the saved queue
 * it loads on its next start.
 */
public class AddToQueueTask extends AsyncTask<Void, Void, Boolean> {
    private final String title;
    private final boolean addToEnd;
    private final Song song;

    public AddToQueueTask(String title, boolean addToEnd, Song song) {
        this.title = title;
        this.addToEnd = addToEnd;
        this.song = song;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        Common app = Common.getInstance();
        if (app.isRunning()) {
            return true;
        }
        ArrayList<Song> queue = app.getMusicLibrary().getQueue();
        int current = Preferences.getInstance().getInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0);
        insert(queue, current);
        app.getMusicLibrary().saveQueue(queue);
        return false;
    }

    @Override
    protected void onPostExecute(Boolean running) {
        Common app = Common.getInstance();
        if (running) {
            MusicService service = app.getMusicService();
            insert(service.getQueue(), service.getCurrentSongIndex());
            app.getMusicLibrary().saveQueue(service.getQueue());
            app.sendBroadcast(new Intent(MusicService.ACTION_UPDATE_NOW_PLAYING_UI));
        }
        Toast.makeText(app, app.getString(addToEnd ? R.string.added_to_queue : R.string.will_play_next, title), Toast.LENGTH_SHORT).show();
    }

    private void insert(ArrayList<Song> queue, int current) {
        if (addToEnd) {
            queue.add(song);
        } else {
            queue.add(Math.min(current + 1, queue.size()), song);
        }
    }
}
