package com.welvirel.tl.ss.music.services;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.utils.Preferences;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;

/**
 * Starts MusicService the way the app does: AppCache.playSongs with the service not running asks
 * for the service, which is then created with that intent and plays the two songs.
 */
public class PlaybackFixture {

    public final Common app = (Common) RuntimeEnvironment.getApplication();
    public MusicService service;

    public PlaybackFixture() {
        Preferences.getInstance().putInt(Preferences.PrefKey.REPEAT_MODE, 0);
        Preferences.getInstance().putInt(Preferences.PrefKey.SHUFFLE_MODE, 0);
        Preferences.getInstance().putBoolean(Preferences.PrefKey.NEED_COUNT, false);
        Preferences.getInstance().putBoolean(Preferences.PrefKey.FADE_VOLUME_EFFECT, false);
    }

    public static Song song(long id, String title) {
        String path = "/music/" + title + ".mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(180000, 0));
        return new Song(id, title, "Album", 1, "Artist", 1, path, (int) id, 180000);
    }

    public MusicService playTwoSongs() {
        ArrayList<Song> songs = new ArrayList<>();
        songs.add(song(1, "first"));
        songs.add(song(2, "second"));
        app.getAppCache().playSongs(songs, 0);
        Intent started = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(MusicService.class, started).create().startCommand(0, 1).get();
        idle();
        return service;
    }

    /** Saves song 1 (album 1) as the last played song with art at artUri; AsyncTasks run at once. */
    public static void savedSongWithArt(android.net.Uri artUri) {
        ArrayList<Song> queue = new ArrayList<>();
        queue.add(song(1, "first"));
        com.welvirel.tl.ss.music.database.DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).saveQueue(queue);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(artUri, new java.io.ByteArrayInputStream(png.toByteArray()));
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays list out on a 480 x 1600 screen and gives the view of the row at position. */
    public static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The view of the row at position of a list showing adapter. */
    public View row(RecyclerView.Adapter<?> adapter, int position) {
        RecyclerView list = new RecyclerView(app);
        list.setLayoutManager(new LinearLayoutManager(app));
        list.setAdapter(adapter);
        return row(list, position);
    }

    /**
     * Lists load off the main thread; this lets them finish and be delivered. The bound is wide for
     * slow machines; a list that is already full returns at once.
     */
    public static RecyclerView waitForRows(RecyclerView list, int rows) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while ((list.getAdapter() == null || list.getAdapter().getItemCount() < rows) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            idle();
        }
        return list;
    }

    public Intent lastUpdate() {
        java.util.List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (MusicService.ACTION_UPDATE_NOW_PLAYING_UI.equals(sent.get(i).getAction())) return sent.get(i);
        }
        return null;
    }
}
