package com.welvirel.tl.ss.music.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.appWidget.QueueWidgetProvider;
import com.welvirel.tl.ss.music.broadcastReceivers.HeadsetNotificationBroadcast;
import com.welvirel.tl.ss.music.equalizer.EqualizerActivity;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.utils.LibraryQuery;
import com.welvirel.tl.ss.music.utils.Preferences;
import com.welvirel.tl.sspro.music.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Plays the queue on one MediaPlayer. It hands itself to Common when created, so the screens reach
 * it through getMusicService() while isRunning() is true. Every change of track or of play state is
 * announced with the UPDATE_NOW_PLAYING_UI broadcast; its extras say what changed: JUST_UPDATE_UI
 * a new track is prepared, PLAY_PAUSE playback started or paused, UP_DATE_NOWACTIVITY_UI the repeat
 * state changed, CHANGE_LIST_SONG the order of the queue changed.
 * Repeat modes (REPEAT_MODE): 0 off, 1 all, 2 one, 3 A-B. With NEED_COUNT set, each repeat uses one
 * of REPEAT_COUNT; with none left the repeat ends and the mode returns to 0.
 */
public class MusicService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public static final String ACTION_UPDATE_NOW_PLAYING_UI = "com.welvirel.tl.audioplayer.edgemusic.action.UPDATE_NOW_PLAYING_UI";
    public static final String EXTRA_PLAY_PAUSE = "com.welvirel.tl.audioplayer.edgemusic.action.PLAY_PAUSE";
    public static final String ACTION_NEXT = "com.welvirel.tl.audioplayer.edgemusic.action.NEXT";
    public static final String ACTION_PAUSE = "com.welvirel.tl.audioplayer.edgemusic.action.PAUSE";
    public static final String ACTION_PREVIOUS = "com.welvirel.tl.audioplayer.edgemusic.action.PREVIOUS";
    public static final String ACTION_STOP = "com.welvirel.tl.audioplayer.edgemusic.action.STOP";
    public static final String ACTION_TURNOFF_LOOP = "TURNOFF_LOOP";

    private static final String CHANNEL_ID = "music-playback";
    private static final int NOTIFICATION_ID = 2001;
    private static final int FADE_STEPS = 10;
    private static final int FADE_STEP_MILLIS = 50;
    private static final int AB_CHECK_MILLIS = 200;

    private Common app;
    private Handler handler;
    private MediaPlayer mediaPlayer;
    private MediaSession mediaSession;
    private ArrayList<Song> songs = new ArrayList<>();
    // the queue in its order before shuffleSongs, null while not shuffled
    private ArrayList<Song> unshuffledSongs;
    private int currentIndex;
    private boolean prepared;
    private boolean playWhenPrepared;
    private int resumePosition;
    private int abStart = -1;
    private int abEnd = -1;
    private Runnable fadeRunnable;

    private final Runnable abRepeatChecker = new Runnable() {
        @Override
        public void run() {
            if (abStart < 0 || abEnd <= abStart || !isPlaying()) return;
            if (mediaPlayer.getCurrentPosition() >= abEnd) {
                // A-B loops only in mode 3: the repeat panel's switch turns repeat off by the mode alone
                if (Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE, 0) == 3 && takeRepeat()) {
                    mediaPlayer.seekTo(abStart);
                } else {
                    clearAbRepeat();
                    return;
                }
            }
            handler.postDelayed(this, AB_CHECK_MILLIS);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        app = (Common) getApplication();
        handler = new Handler(Looper.getMainLooper());
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        // Headset and media keys reach the app through the active session; they are handed to
        // HeadsetNotificationBroadcast, which maps them to playback commands.
        mediaSession = new MediaSession(this, "MusicService");
        mediaSession.setCallback(new MediaSession.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                sendBroadcast(new Intent(mediaButtonIntent).setClass(MusicService.this, HeadsetNotificationBroadcast.class));
                return true;
            }
        });
        mediaSession.setActive(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.notification_channel_playback), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        app.setMusicService(this);
        app.setRunning(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_TURNOFF_LOOP.equals(intent.getAction())) {
            mediaPlayer.setLooping(false);
            if (songs.isEmpty()) stopSelf();
            return START_NOT_STICKY;
        }
        startForeground(NOTIFICATION_ID, buildNotification());
        app.getAppCache().runPending(this);
        if (!isPlaying()) stopForeground(false);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (prepared) {
            Preferences.getInstance().putInt(Preferences.PrefKey.SONG_CURRENT_SEEK_DURATION, mediaPlayer.getCurrentPosition());
        }
        mediaPlayer.release();
        mediaSession.release();
        stopForeground(true);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        app.setRunning(false);
        app.setMusicService(null);
        sendUpdate(EXTRA_PLAY_PAUSE);
        super.onDestroy();
    }

    /**
     * Fills an empty queue with the saved one, or with the library when none was saved, at the
     * saved song and seek position, announced with CHANGE_LIST_SONG. A queue that is already there
     * is kept.
     */
    public ArrayList<Song> loadQueue() {
        if (songs.isEmpty()) {
            ArrayList<Song> saved = app.getMusicLibrary().getQueue();
            if (saved == null || saved.isEmpty()) saved = LibraryQuery.query("SONGS", "");
            if (saved != null) songs = new ArrayList<>(saved);
            currentIndex = Preferences.getInstance().getInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0);
            if (currentIndex < 0 || currentIndex >= songs.size()) currentIndex = 0;
            resumePosition = Preferences.getInstance().getInt(Preferences.PrefKey.SONG_CURRENT_SEEK_DURATION, 0);
            prepared = false;
            sendUpdate("CHANGE_LIST_SONG");
        }
        return songs;
    }

    /**
     * Replaces the queue and starts the song at index; with shuffle on, the rest of the queue is
     * shuffled behind it.
     */
    public void playSongs(ArrayList<Song> newSongs, int index) {
        songs = new ArrayList<>(newSongs);
        unshuffledSongs = null;
        app.getMusicLibrary().saveQueue(songs);
        if (Preferences.getInstance().getInt(Preferences.PrefKey.SHUFFLE_MODE, 0) == 1 && index >= 0 && index < songs.size()) {
            currentIndex = index;
            shuffleSongs();
            index = 0;
        }
        playSongAt(index);
    }

    /**
     * Replaces the queue and its position. A playing queue goes on with the song at index; a
     * paused one starts there on the next play.
     */
    public void setQueue(ArrayList<Song> newSongs, int index) {
        boolean wasPlaying = isPlaying();
        songs = new ArrayList<>(newSongs);
        unshuffledSongs = null;
        app.getMusicLibrary().saveQueue(songs);
        if (index < 0 || index >= songs.size()) index = 0;
        if (wasPlaying) {
            playSongAt(index);
        } else {
            currentIndex = index;
            resumePosition = 0;
            prepared = false;
            mediaPlayer.reset();
            Preferences.getInstance().putInt(Preferences.PrefKey.CURRENT_SONG_POSITION, index);
            Preferences.getInstance().putInt(Preferences.PrefKey.SONG_CURRENT_SEEK_DURATION, 0);
            sendUpdate(null);
        }
    }

    public void playSongAt(int index) {
        if (index < 0 || index >= songs.size()) return;
        if (abStart >= 0 && index != currentIndex) {
            // A and B are positions of the song that was playing: another song ends the A-B repeat
            clearAbRepeat();
            Preferences.getInstance().putInt(Preferences.PrefKey.REPEAT_MODE, 0);
            sendUpdate("UP_DATE_NOWACTIVITY_UI");
        }
        currentIndex = index;
        resumePosition = 0;
        Preferences.getInstance().putInt(Preferences.PrefKey.CURRENT_SONG_POSITION, index);
        Preferences.getInstance().putInt(Preferences.PrefKey.SONG_CURRENT_SEEK_DURATION, 0);
        prepareCurrent(true);
    }

    private void prepareCurrent(boolean start) {
        handler.removeCallbacks(abRepeatChecker);
        if (fadeRunnable != null) handler.removeCallbacks(fadeRunnable);
        mediaPlayer.reset();
        prepared = false;
        playWhenPrepared = start;
        try {
            mediaPlayer.setDataSource(songs.get(currentIndex).filePath);
            mediaPlayer.setLooping(Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE, 0) == 2
                    && !Preferences.getInstance().getBoolean(Preferences.PrefKey.NEED_COUNT, false));
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        Preferences.getInstance().putInt(Preferences.PrefKey.SONG_TOTAL_SEEK_DURATION, mp.getDuration());
        if (resumePosition > 0) mp.seekTo(resumePosition);
        if (playWhenPrepared) {
            startPlayback();
            app.getMusicLibrary().addToPlayed(songs.get(currentIndex));
            sendUpdate(EXTRA_PLAY_PAUSE);
        }
        sendUpdate("JUST_UPDATE_UI");
        updateNotification();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        int repeatMode = Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE, 0);
        if (repeatMode == 2 && takeRepeat()) {
            playSongAt(currentIndex);
        } else if (currentIndex + 1 < songs.size()) {
            playSongAt(currentIndex + 1);
        } else if (repeatMode == 1 && takeRepeat()) {
            playSongAt(0);
        } else {
            // end of the queue: it stays on the last song, paused at its start
            resumePosition = 0;
            Preferences.getInstance().putInt(Preferences.PrefKey.SONG_CURRENT_SEEK_DURATION, 0);
            stopForeground(false);
            sendUpdate(EXTRA_PLAY_PAUSE);
            updateNotification();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        prepared = false;
        sendUpdate(EXTRA_PLAY_PAUSE);
        return true;
    }

    /**
     * Whether a repeat may happen. Without a counted repeat it always may; with one, it uses one
     * of REPEAT_COUNT, and when none is left it ends the counted repeat and turns repeat off.
     */
    private boolean takeRepeat() {
        if (!Preferences.getInstance().getBoolean(Preferences.PrefKey.NEED_COUNT, false)) return true;
        int count = Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_COUNT, 0);
        if (count > 0) {
            Preferences.getInstance().putInt(Preferences.PrefKey.REPEAT_COUNT, count - 1);
            sendUpdate("UP_DATE_NOWACTIVITY_UI");
            return true;
        }
        Preferences.getInstance().putBoolean(Preferences.PrefKey.NEED_COUNT, false);
        Preferences.getInstance().putInt(Preferences.PrefKey.REPEAT_MODE, 0);
        abStart = -1;
        abEnd = -1;
        mediaPlayer.setLooping(false);
        sendUpdate("UP_DATE_NOWACTIVITY_UI");
        return false;
    }

    public void play() {
        if (songs.isEmpty()) loadQueue();
        if (songs.isEmpty()) return;
        if (!prepared) {
            prepareCurrent(true);
        } else if (!mediaPlayer.isPlaying()) {
            startPlayback();
            sendUpdate(EXTRA_PLAY_PAUSE);
            updateNotification();
        }
    }

    private void startPlayback() {
        if (fadeRunnable != null) handler.removeCallbacks(fadeRunnable);
        EqualizerActivity.applySettings(mediaPlayer.getAudioSessionId());
        if (Preferences.getInstance().getBoolean(Preferences.PrefKey.FADE_VOLUME_EFFECT, false)) {
            mediaPlayer.setVolume(0f, 0f);
            mediaPlayer.start();
            fadeVolume(0, 1, null);
        } else {
            mediaPlayer.setVolume(1f, 1f);
            mediaPlayer.start();
        }
        startForeground(NOTIFICATION_ID, buildNotification());
        if (abStart >= 0) handler.post(abRepeatChecker);
    }

    public void pause() {
        if (!isPlaying()) return;
        Preferences.getInstance().putInt(Preferences.PrefKey.SONG_CURRENT_SEEK_DURATION, mediaPlayer.getCurrentPosition());
        if (Preferences.getInstance().getBoolean(Preferences.PrefKey.FADE_VOLUME_EFFECT, false)) {
            fadeVolume(1, 0, this::pauseNow);
        } else {
            pauseNow();
        }
    }

    private void pauseNow() {
        mediaPlayer.pause();
        handler.removeCallbacks(abRepeatChecker);
        stopForeground(false);
        sendUpdate(EXTRA_PLAY_PAUSE);
        updateNotification();
    }

    /**
     * Steps the volume from one level to the other in FADE_STEPS steps, then runs whenDone.
     */
    private void fadeVolume(final float from, final float to, final Runnable whenDone) {
        if (fadeRunnable != null) handler.removeCallbacks(fadeRunnable);
        fadeRunnable = new Runnable() {
            int step = 0;

            @Override
            public void run() {
                step++;
                float volume = from + (to - from) * step / FADE_STEPS;
                mediaPlayer.setVolume(volume, volume);
                if (step < FADE_STEPS) {
                    handler.postDelayed(this, FADE_STEP_MILLIS);
                } else if (whenDone != null) {
                    whenDone.run();
                }
            }
        };
        handler.postDelayed(fadeRunnable, FADE_STEP_MILLIS);
    }

    public void togglePlayback() {
        if (isPlaying()) {
            pause();
        } else {
            play();
        }
    }

    /**
     * The next song; after the last one only repeat-all goes back to the first.
     */
    public void playNext() {
        if (currentIndex + 1 < songs.size()) {
            playSongAt(currentIndex + 1);
        } else if (Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE, 0) == 1) {
            playSongAt(0);
        }
    }

    /**
     * The song before; the first one goes to the last in repeat-all and starts again otherwise.
     */
    public void playPrevious() {
        if (currentIndex > 0) {
            playSongAt(currentIndex - 1);
        } else if (Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE, 0) == 1) {
            playSongAt(songs.size() - 1);
        } else {
            playSongAt(0);
        }
    }

    /**
     * Shuffles the queue with the current song first, keeping the order it had for unshuffleSongs.
     */
    public void shuffleSongs() {
        if (songs.isEmpty()) return;
        if (unshuffledSongs == null) unshuffledSongs = new ArrayList<>(songs);
        Song current = songs.get(currentIndex);
        ArrayList<Song> rest = new ArrayList<>(songs);
        rest.remove(currentIndex);
        Collections.shuffle(rest);
        rest.add(0, current);
        songs = rest;
        currentIndex = 0;
        Preferences.getInstance().putInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0);
        sendUpdate("CHANGE_LIST_SONG");
    }

    public void unshuffleSongs() {
        if (unshuffledSongs == null) return;
        Song current = songs.isEmpty() ? null : songs.get(currentIndex);
        songs = unshuffledSongs;
        unshuffledSongs = null;
        currentIndex = Math.max(songs.indexOf(current), 0);
        Preferences.getInstance().putInt(Preferences.PrefKey.CURRENT_SONG_POSITION, currentIndex);
        sendUpdate("CHANGE_LIST_SONG");
    }

    /**
     * Loops the current song between two positions in milliseconds (repeat mode 3).
     */
    public void setAbRepeat(int startMillis, int endMillis) {
        abStart = startMillis;
        abEnd = endMillis;
        Preferences.getInstance().putInt(Preferences.PrefKey.REPEAT_MODE, 3);
        handler.removeCallbacks(abRepeatChecker);
        if (isPlaying()) handler.post(abRepeatChecker);
        sendUpdate("UP_DATE_NOWACTIVITY_UI");
    }

    public void clearAbRepeat() {
        abStart = -1;
        abEnd = -1;
        handler.removeCallbacks(abRepeatChecker);
    }

    /**
     * Tells the screens to reload the current song and state.
     */
    public void refresh() {
        sendUpdate(null);
        updateNotification();
    }

    public Song getCurrentSong() {
        if (currentIndex < 0 || currentIndex >= songs.size()) return null;
        return songs.get(currentIndex);
    }

    public int getCurrentSongIndex() {
        return currentIndex;
    }

    public void setCurrentSongIndex(int index) {
        currentIndex = index;
        Preferences.getInstance().putInt(Preferences.PrefKey.CURRENT_SONG_POSITION, index);
    }

    public ArrayList<Song> getQueue() {
        return songs;
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    public boolean isPrepared() {
        return prepared;
    }

    private void sendUpdate(String extra) {
        Intent intent = new Intent(ACTION_UPDATE_NOW_PLAYING_UI);
        intent.setPackage(getPackageName());
        if (extra != null) intent.putExtra(extra, true);
        sendBroadcast(intent);
        // the home-screen widget redraws on any broadcast to its provider
        sendBroadcast(new Intent(this, QueueWidgetProvider.class));
    }

    private PendingIntent actionIntent(String action, int requestCode) {
        Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        return PendingIntent.getBroadcast(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private Notification buildNotification() {
        Song song = getCurrentSong();
        // The player screen is named by its class name; it is shown as opened from the notification.
        Intent open = new Intent().setClassName(getPackageName(), "com.welvirel.tl.ss.main.now.NowActivity");
        open.putExtra("LAUNCHED_FROM_NOTIFICATION", true);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        boolean playing = isPlaying();
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.noti_icon)
                .setContentTitle(song != null ? song.title : getString(R.string.app_name))
                .setContentText(song != null ? song.artist : "")
                .setContentIntent(contentIntent)
                .setOngoing(playing)
                .setShowWhen(false)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(R.drawable.music_previous, getString(R.string.notification_action_previous), actionIntent(ACTION_PREVIOUS, 1))
                .addAction(playing ? R.drawable.music_pause : R.drawable.music_play,
                        getString(playing ? R.string.notification_action_pause : R.string.notification_action_play), actionIntent(ACTION_PAUSE, 2))
                .addAction(R.drawable.music_next, getString(R.string.notification_action_next), actionIntent(ACTION_NEXT, 3))
                .addAction(R.drawable.notification_action_stop, getString(R.string.notification_action_stop), actionIntent(ACTION_STOP, 4))
                .build();
    }

    private void updateNotification() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, buildNotification());
    }
}
