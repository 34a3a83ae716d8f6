package com.welvirel.tl.ss.music.cache;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.services.MusicService;
import com.welvirel.tl.ss.music.utils.Preferences;

import java.util.ArrayList;
import java.util.Random;

/**
 * The playback commands of the screens and receivers. While MusicService runs they go straight to
 * it; otherwise the command is kept here, the service is started, and it runs the command once it
 * is up (runPending).
 */
public class AppCache {

    private static final int PENDING_NONE = 0;
    private static final int PENDING_PLAY = 1;
    private static final int PENDING_NEXT = 2;
    private static final int PENDING_PREVIOUS = 3;

    private final Context context;
    private ArrayList<Song> pendingSongs;
    private int pendingIndex;
    private int pendingCommand = PENDING_NONE;

    public AppCache(Context context) {
        this.context = context;
    }

    private MusicService runningService() {
        Common app = (Common) context.getApplicationContext();
        return app.isRunning() ? app.getMusicService() : null;
    }

    private void startService(int command) {
        pendingCommand = command;
        ContextCompat.startForegroundService(context, new Intent(context, MusicService.class));
    }

    /**
     * Called by MusicService when it is started: the queue kept here, or else the saved one, then
     * the command that started it.
     */
    public void runPending(MusicService service) {
        ArrayList<Song> songs = pendingSongs;
        int command = pendingCommand;
        pendingSongs = null;
        pendingCommand = PENDING_NONE;
        if (songs != null && command == PENDING_PLAY) {
            service.playSongs(songs, pendingIndex);
            return;
        }
        if (songs != null) {
            service.setQueue(songs, pendingIndex);
        } else {
            service.loadQueue();
        }
        if (command == PENDING_PLAY) {
            service.play();
        } else if (command == PENDING_NEXT) {
            service.playNext();
        } else if (command == PENDING_PREVIOUS) {
            service.playPrevious();
        }
    }

    public void play() {
        MusicService service = runningService();
        if (service != null) service.play();
        else startService(PENDING_PLAY);
    }

    public void pause() {
        MusicService service = runningService();
        if (service != null) service.pause();
    }

    public void togglePlayback() {
        MusicService service = runningService();
        if (service != null) service.togglePlayback();
        else startService(PENDING_PLAY);
    }

    public void playNext() {
        MusicService service = runningService();
        if (service != null) service.playNext();
        else startService(PENDING_NEXT);
    }

    public void playPrevious() {
        MusicService service = runningService();
        if (service != null) service.playPrevious();
        else startService(PENDING_PREVIOUS);
    }

    public void playSongs(ArrayList<Song> songs, int index) {
        MusicService service = runningService();
        if (service != null) {
            service.playSongs(songs, index);
        } else {
            pendingSongs = new ArrayList<>(songs);
            pendingIndex = index;
            startService(PENDING_PLAY);
        }
    }

    /**
     * Plays the songs in shuffled order from a random one.
     */
    public void shuffle(ArrayList<Song> songs) {
        if (songs.isEmpty()) return;
        Preferences.getInstance().putInt(Preferences.PrefKey.SHUFFLE_MODE, 1);
        playSongs(songs, new Random().nextInt(songs.size()));
    }

    /**
     * Replaces the queue; without a running service it is kept for the next start.
     */
    public void setQueue(ArrayList<Song> songs, int index) {
        MusicService service = runningService();
        if (service != null) {
            service.setQueue(songs, index);
        } else {
            pendingSongs = new ArrayList<>(songs);
            pendingIndex = index;
        }
    }
}
