/*
 * Runs a foreground service that puts four overlay windows on screen through WindowManager: a
 * small edge strip that takes touches, a full-screen pager panel, a background layer behind the
 * panel and, on screen-off, a lock-screen view. onStartCommand either passes an action intent to
 * handleIntentAction or, on a plain start, posts the notification and adds the strip, pager and
 * background in that order. The static fields let other classes reach those views and their
 * params. A touch on the strip (handleTouch) reveals the background and pager and slides the panel
 * in; hideEdgeAnimated and hideEdgeView undo this. A registered receiver refreshes now-playing
 * details, theme and opacity, and a Handler-driven runnable counts down a sleep timer that pauses
 * playback at zero.
 */
package com.welvirel.tl.ss.music.edge.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.view.ViewCompat;

import com.welvirel.tl.ss.main.SSmusicActivity;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.DialogWelvirel.SetTimePauseDialog;
import com.welvirel.tl.ss.music.services.MusicService;
import com.welvirel.tl.ss.music.support.screen.ScreenUtils;
import com.welvirel.tl.ss.music.edge.model.BitmapBlur;
import com.welvirel.tl.ss.music.edge.provider.SettingsStore;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.util.MediaUtils;
import com.welvirel.tl.ss.music.utils.Preferences;
import com.welvirel.tl.sspro.music.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

public class MainService extends Service {


    /**
     * Touch target inside swipeRoot; its leftEdge and rightEdge children are shown or hidden to
     * match the edge-direction setting.
     */
    @SuppressLint("StaticFieldLeak")
    public static SwipeServiceView swipeView;
    /**
     * Sleep-timer count, lowered by one on each timerRunnable run, about once a second;
     * SET_TIME_PAUSE sets it, and -1 cancels the countdown.
     */
    public static int timerRemaining;
    @SuppressLint("StaticFieldLeak")
    public static WindowManager windowManager;
    @SuppressLint("StaticFieldLeak")
    public static View pagerRoot;
    @SuppressLint("StaticFieldLeak")
    public static View backgroundView;
    /**
     * Shared with handleIntentAction, which changes its gravity in place and re-lays out swipeRoot
     * without rebuilding the params.
     */
    public static WindowManager.LayoutParams swipeParams;
    @SuppressLint("StaticFieldLeak")
    public static View swipeRoot;
    static WindowManager.LayoutParams pagerParams;
    static WindowManager.LayoutParams backgroundParams;
    /**
     * Set to null by restartService after unregistering, which is how onStartCommand knows to
     * register a new one.
     */
    BroadcastReceiver receiver;
    IntentFilter mIntentFilter;
    ServiceViewPager viewPager;
    int notificationId = 1337;
    NotificationChannel notificationChannel;
    NotificationManager notificationManager;
    View lockScreenRoot;
    LockScreenView lockScreenView;
    FrameLayout frameContainer;
    /**
     * Reposts itself before its other work, so the chain keeps ticking even if the pause step
     * throws. With timerRemaining 3 and the first post immediate, runs leave 2, then 1 a second
     * later, then 0 after two seconds, when playback pauses.
     */
    private Runnable timerRunnable = new Runnable() {
        public void run() {
            timerRemaining = timerRemaining - 1;
            // This repost is queued before the zero check, so the removeCallbacks below cancels
            // exactly this pending run.
            handler.postDelayed(this, 1000);
            // The dialog's text view is static and may be gone; the label is updated only while it
            // exists.
            if (SetTimePauseDialog.timerTextView != null) {
                SetTimePauseDialog.timerTextView.setText(MediaUtils.formatTime(getApplicationContext(), timerRemaining));
            }
            try {
                if (timerRemaining <= 0) {
                    // Playback is paused only if the music service is running and playing;
                    // otherwise the countdown just ends. A time of 0 ends on the first run.
                    if (app.isRunning() && app.getMusicService().isPlaying()) {
                        app.getAppCache().pause();
                        Toast.makeText(getApplicationContext(), R.string.paused_by_timer, Toast.LENGTH_SHORT).show();
                    }
                    handler.removeCallbacks(this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Filled by ACTION_DOWN and ACTION_UP in handleTouch and compared there to tell a tap from a
     * swipe.
     */
    float downX;
    float downY;
    float upX;
    float upY;
    long downTime;
    long upTime;
    /**
     * The application object cast to Common in onCreate; used to ask whether the music service is
     * running and to reach the library.
     */
    private Common app;
    private Handler handler;
    private Resources resources;

    @SuppressLint("ClickableViewAccessibility")
    private void initSwipeTouchListener() {
        // handleTouch always returns true, so the strip keeps the whole gesture and receives the
        // ACTION_UP it needs.
        swipeView.setOnTouchListener((view, event) -> handleTouch(view, event));
    }

    @SuppressLint("StaticFieldLeak")
    private void updateNowPlayingInfo() {
        // Reads queue, tags and favorite state on a pool thread, then applies them on the main
        // thread in onPostExecute.
        new AsyncTask<Void, Void, Void>() {
            boolean playing;
            String albumArtUri;
            String title = "";
            String artist = "";
            boolean favorite;
            ArrayList<Song> songList;
            int songIndex;

            @Override
            protected Void doInBackground(Void... params) {

                // When the music service is not running, playback counts as stopped and the queue
                // and position come from the library and the saved preference.
                if (app.isRunning()) {
                    playing = app.getMusicService().getMediaPlayer().isPlaying();
                } else {
                    playing = false;
                }
                if (app.isRunning()) {
                    songList = app.getMusicService().getQueue();
                    songIndex = app.getMusicService().getCurrentSongIndex();

                } else {
                    songList = app.getMusicLibrary().getQueue();
                    songIndex = Preferences.getInstance().getInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0);
                }
                // Any failure here (index out of range, missing file, unreadable tag) is caught;
                // fields set before the failing step keep their values and the rest keep their
                // defaults, such as empty title and artist and a null art URI.
                try {
                    albumArtUri = MediaUtils.getAlbumArtUri(songList.get(songIndex).albumId).toString();
                    AudioFile audioFile = AudioFileIO.read(new File(songList.get(songIndex).filePath));
                    Tag tag = audioFile.getTagOrCreateAndSetDefault();
                    title = tag.getFirst(FieldKey.TITLE);
                    artist = tag.getFirst(FieldKey.ARTIST);
                    // An empty tag title falls back to the music service's current song for both
                    // title and artist.
                    if (title.equalsIgnoreCase("")) {
                        title = app.getMusicService().getCurrentSong().title;
                        artist = app.getMusicService().getCurrentSong().artist;
                    }
                    favorite = app.getMusicLibrary().isFavorite(app.getMusicService().getCurrentSong().id);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @SuppressLint("UseValueOf")
            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                try {
                    // Title and artist are joined with " - ", so with both empty the pager shows
                    // just " - ".
                    viewPager.updateSongDetails(playing, title + " - " + artist, favorite);
                    viewPager.loadSongImage(albumArtUri);
                    // If the lock view was never inflated this call throws; the pager has already
                    // been updated above, and the exception is caught.
                    lockScreenView.updatePlayback(albumArtUri, playing, title, artist, favorite);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @SuppressLint("InlinedApi")
    private void addBackgroundView() {
        // A background still attached to the window is kept, as addViewPager keeps its pager.
        if (backgroundView != null && backgroundView.isAttachedToWindow()) return;
        // Back or Home reaching this frame starts the animated hide; returning false leaves the
        // key event unconsumed.
        frameContainer = new FrameLayout(getApplicationContext()) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                        || event.getKeyCode() == KeyEvent.KEYCODE_HOME) {

                    hideEdgeAnimated(getApplicationContext());
                }
                return false;
            }
        };
        // Needed so the frame can hold focus and receive the key events handled above.
        frameContainer.setFocusableInTouchMode(true);

        backgroundParams = createBackgroundParams();

        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflating into frameContainer attaches the layout and returns frameContainer itself, so
        // backgroundView is the key-handling frame.
        backgroundView = inflater.inflate(R.layout.service_back_ground, frameContainer);
        // Kept invisible until ACTION_DOWN on the strip shows it.
        backgroundView.setVisibility(View.INVISIBLE);
        backgroundView.setFitsSystemWindows(true);
        // Its params carry FLAG_NOT_TOUCHABLE, so touches pass through this layer to whatever lies
        // below.
        windowManager.addView(backgroundView, backgroundParams);

    }

    @SuppressLint("ClickableViewAccessibility")
    private void addSwipeView() {
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        // The stored offset is used unconverted as params.y, measured from the top because gravity
        // includes TOP.
        int posY = SettingsStore.getInt(getApplicationContext(), "SET_EDGE_POS");
        swipeParams = createEdgeParams(getApplicationContext(), 0, posY);

        // Later calls re-add the existing strip after a config change removed it; a failing
        // addView is caught and the visibility reset below still runs.
        if (swipeRoot != null) {
            try {

                windowManager.addView(swipeRoot, swipeParams);

            } catch (Exception e) {
                e.printStackTrace();
            }
            swipeRoot.setVisibility(View.VISIBLE);
            // Resets the translation and alpha that hideEdgeAnimated may have left, so the strip
            // is fully shown again.
            swipeRoot.animate().translationX(0).alpha(1.0f).setDuration(30);
            if (SettingsStore.getString(getApplicationContext(), "SET_EDGE_DIRECTION").equalsIgnoreCase("right")) {
                swipeView.rightEdge.setVisibility(View.VISIBLE);
                swipeView.leftEdge.setVisibility(View.GONE);
            } else {
                swipeView.rightEdge.setVisibility(View.GONE);
                swipeView.leftEdge.setVisibility(View.VISIBLE);
            }
            return;
        }
        swipeRoot = inflater.inflate(R.layout.swipe_service, null);
        swipeView = swipeRoot.findViewById(R.id.swipe_container);

        // Posted so the view has been laid out and its bounds are real; the exclusion keeps the
        // system back gesture from taking swipes on the strip. It is set once, at first layout
        // only.
        swipeView.post(new Runnable() {
            @Override
            public void run() {
                Rect r = new Rect();
                List<Rect> rects = Collections.singletonList(r);
                r.set(swipeView.getLeft(), swipeView.getTop(), swipeView.getRight(), swipeView.getBottom());
                ViewCompat.setSystemGestureExclusionRects(swipeView, rects);
            }
        });

        initSwipeTouchListener();
        windowManager.addView(swipeRoot, swipeParams);
    }

    private void addLockScreenView() {
        // Later screen-offs reuse the inflated view and only re-add it, reload now-playing data
        // and restart the clock; HIDE_LOCK is what removes it from the window in between.
        if (lockScreenRoot != null) {
            windowManager.addView(lockScreenRoot, createLockScreenParams());
            lockScreenView.loadNowPlaying();
            lockScreenView.resumeClock();
            return;
        }
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        lockScreenRoot = inflater.inflate(R.layout.service_lockscreen, null);
        lockScreenView = lockScreenRoot.findViewById(R.id.lock_view);
        windowManager.addView(lockScreenRoot, createLockScreenParams());
    }

    private void addViewPager() {
        // A pager removed from the window is rebuilt rather than re-added, so viewPager then
        // points at a fresh instance.
        if (pagerRoot != null) {
            if (pagerRoot.isAttachedToWindow()) return;
            pagerRoot = null;
        }

        pagerParams = createViewPagerParams();

        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated with no root, so pagerRoot is the inflated layout itself, never the
        // background's key-swallowing frameContainer.
        pagerRoot = inflater.inflate(R.layout.service_root, null);
        viewPager = pagerRoot.findViewById(R.id.sv_viewpager);
        pagerRoot.setFitsSystemWindows(true);
        // Hidden until ACTION_DOWN on the strip makes it visible.
        pagerRoot.setVisibility(View.INVISIBLE);
        windowManager.addView(pagerRoot, pagerParams);
    }

    private void slideEdgeViewFromLeft() {
        // With the view's left at 0, a 1080 px wide screen and a 900 px wide panel, it starts at
        // -1080 and slides to -180, leaving 900 px on screen.
        ServiceViewPager.edgeView.setX(-getScreenSize(getApplicationContext()).x);

        ServiceViewPager.edgeView.animate().translationX(-getScreenSize(getApplicationContext()).x + ServiceViewPager.edgeView.getWidth())
                .setInterpolator(new DecelerateInterpolator()).setDuration(400);
    }

    private void slideEdgeViewFromRight() {
        // Starts one screen width to the right and slides to translation 0, its resting place in
        // the layout.
        ServiceViewPager.edgeView.setX((getScreenSize(getApplicationContext()).x));
        ServiceViewPager.edgeView.animate().translationX(0).setDuration(400).setInterpolator(new DecelerateInterpolator());
    }

    private void startForegroundNotification() {
        Intent notificationIntent = new Intent(this, SSmusicActivity.class);
        // FLAG_IMMUTABLE is required on newer platforms; tapping the notification opens the main
        // activity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        RemoteViews expandedView = new RemoteViews(getPackageName(), R.layout.notification_expain);
        RemoteViews notificationView = new RemoteViews(getPackageName(), R.layout.notification);

        Intent closeBtnIntent = new Intent(this, NotificationIntentService.class);
        closeBtnIntent.setAction("stop_service");

        // Fires the stop_service action at NotificationIntentService; this uses getService while
        // the content intent uses getActivity, so sharing request code 0 does not merge them.
        PendingIntent closeBtnPending = PendingIntent.getService(this, 0, closeBtnIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The stop button is wired only in the expanded layout, not the collapsed one.
        expandedView.setOnClickPendingIntent(R.id.stop_button, closeBtnPending);

        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On O and later the builder names "notify-channel"; the channel is registered below,
            // before startForeground posts the notification.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "notify-channel");
            // Create the notification
            builder.setSmallIcon(R.drawable.noti_icon).setContentTitle(getString(R.string.app_name))
                    .setContentText("Doing some work...").setPriority(NotificationCompat.PRIORITY_MIN);
            builder.setCustomContentView(notificationView);
            builder.setCustomBigContentView(expandedView);
            builder.setContentIntent(pendingIntent);
            notification = builder.build();

            notificationChannel = new NotificationChannel("notify-channel", "test-channel", NotificationManager.IMPORTANCE_DEFAULT);
            // Set the Notification Channel description
            notificationChannel.setDescription("ahihi");
            // Register the channel with the system
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        } else {
            // Below O there are no channels, so the builder is made without a channel id.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
            // Create the notification
            builder.setSmallIcon(R.drawable.noti_icon).setContentTitle(getString(R.string.app_name))
                    .setContentText("Doing some work...").setPriority(NotificationCompat.PRIORITY_MIN);
            builder.setCustomContentView(notificationView);
            builder.setCustomBigContentView(expandedView);
            builder.setContentIntent(pendingIntent);
            notification = builder.build();
        }

        // Runs on each plain start and on the NOTI_SERVICE start action; the fixed id means a
        // repeat replaces the earlier notification.
        startForeground(notificationId, notification);
    }

    //region LayoutParams
    private WindowManager.LayoutParams createBackgroundParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        params.flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        // Below M the window also asks for FLAG_FULLSCREEN to hide the status bar.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            params.flags = params.flags | WindowManager.LayoutParams.FLAG_FULLSCREEN;
            params.flags = params.flags | WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
        params.format = PixelFormat.TRANSLUCENT;
        params.gravity = Gravity.BOTTOM;
        params.x = 0;
        params.y = 0;
        params.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // Only on API 26 exactly is LOW_PROFILE added to the system UI flags.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            params.systemUiVisibility |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }
        return params;
    }

    /**
     * FLAG_NOT_TOUCH_MODAL lets touches outside the lock view reach other windows; without
     * FLAG_NOT_FOCUSABLE the view can still take key focus.
     */
    private WindowManager.LayoutParams createLockScreenParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();

        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        params.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;

        params.format = PixelFormat.TRANSLUCENT;
        params.gravity = Gravity.BOTTOM;
        params.x = 0;
        params.y = 0;
        return params;
    }

    //endregion

    public static WindowManager.LayoutParams createEdgeParams(Context context, int x, int y) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.height = ScreenUtils.dpToPx(context, SettingsStore.getInt(context, "SET_EDGE_HEIGHT"));
        params.width = ScreenUtils.dpToPx(context, SettingsStore.getInt(context, "SET_EDGE_WIDTH"));
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        params.format = PixelFormat.TRANSLUCENT;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        params.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        params.y = y;
        params.x = x;
        params.gravity = SettingsStore.getString(context, "SET_EDGE_DIRECTION").equalsIgnoreCase("right") ? Gravity.TOP | Gravity.END : Gravity.TOP | Gravity.START;
        return params;
    }

    /**
     * Like the background params but without FLAG_NOT_TOUCHABLE, so the panel receives touches,
     * while FLAG_NOT_TOUCH_MODAL passes touches outside it on.
     */
    private WindowManager.LayoutParams createViewPagerParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        params.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            params.flags = params.flags | WindowManager.LayoutParams.FLAG_FULLSCREEN;
            params.flags = params.flags | WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
        params.format = PixelFormat.TRANSLUCENT;
        params.gravity = Gravity.BOTTOM;
        params.x = 0;
        params.y = 0;
        return params;
    }

    //region Util
    public static Point getScreenSize(Context context) {
        WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = mWindowManager.getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        return size;
    }
    //endregion

    private void handleIntentAction(Intent intent) {
        try {
            if (intent.getAction().equalsIgnoreCase("ACTION_RIGHT")) {
                viewPager.setRightSide(true);
                swipeView.leftEdge.setVisibility(View.GONE);
                swipeView.rightEdge.setVisibility(View.VISIBLE);
                // Moves the strip to the right side now; the direction setting is not written
                // here, so later layouts read whatever it holds.
                swipeParams.gravity = Gravity.TOP | Gravity.END;
                windowManager.updateViewLayout(swipeRoot, swipeParams);
            } else if (intent.getAction().equalsIgnoreCase("ACTION_LEFT")) {
                viewPager.setRightSide(false);
                swipeView.leftEdge.setVisibility(View.VISIBLE);
                swipeView.rightEdge.setVisibility(View.GONE);
                swipeParams.gravity = Gravity.TOP | Gravity.START;
                windowManager.updateViewLayout(swipeRoot, swipeParams);
            } else if (intent.getAction().equalsIgnoreCase("UP_DATE_SV_UI")) {
                viewPager.refreshIcons();
            } else if (intent.getAction().equalsIgnoreCase("NOTI_SERVICE")) {

                startForegroundNotification();
            } else if (intent.getAction().equalsIgnoreCase("OPEN_ACTIVITY")) {
                viewPager.returnToApp();

            } else if (intent.getAction().equalsIgnoreCase("UI_SWIPE")) {
                // nothing to do for this action
            } else if (intent.getAction().equalsIgnoreCase("UPDATE_FAVORITE_UI")) {
                boolean isFavorite = intent.getBooleanExtra("is_love", false);
                viewPager.updateFavoriteIcon(isFavorite);

            } else if (intent.getAction().equalsIgnoreCase("SET_TIME_PAUSE")) {
                // A missing extra gives 1, which the first run lowers to 0, so the timer ends
                // right away.
                timerRemaining = intent.getIntExtra("INTENT_SET_TIME", 1);

                // Only -1 cancels; another negative value such as -5 starts the chain, and it ends
                // on the first run because the count is already below zero.
                if (timerRemaining != -1) {
                    // A countdown already running is replaced, so only one chain ticks.
                    handler.removeCallbacks(timerRunnable);
                    handler.post(timerRunnable);
                } else {
                    handler.removeCallbacks(timerRunnable);
                }
            } else if (intent.getAction().equalsIgnoreCase("UPDATE_LIST_DATA")) {
                viewPager.resetPageTwo();
            } else if (intent.getAction().equalsIgnoreCase("HIDE_LOCK")) {
                // The lock view leaves the window but stays inflated, so the next screen-off
                // re-adds the same instance.
                backgroundView.setVisibility(View.GONE);
                windowManager.removeView(lockScreenRoot);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Coordinates come from getX and getY, so they are relative to the strip view, not the screen.
     */
    private boolean handleTouch(View v, MotionEvent e) {
        try {
            int action = e.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // On touch-down the background and panel are shown at full alpha at once,
                    // before it is known whether the touch is a tap or a swipe.
                    backgroundView.setVisibility(View.VISIBLE);
                    pagerRoot.setVisibility(View.VISIBLE);
                    pagerRoot.setAlpha(1.0f);
                    viewPager.onPlaybackPaused();
                    // The floating background starts transparent; fadeInFloatBackground raises it
                    // only if the panel opens.
                    ServiceViewPager.floatBackground.setAlpha(0);
                    downTime = System.currentTimeMillis();
                    downX = e.getX();
                    downY = e.getY();
                    Log.d("aaa", "t1 " + downTime + "x1 = " + downX + " y1= " + downY);

                    Preferences.getInstance().get(Preferences.PrefKey.FLOAT_ALPHA);
                    Preferences.getInstance().get(Preferences.PrefKey.BG_OPA);

                    break;
                case MotionEvent.ACTION_UP:
                    upTime = System.currentTimeMillis();
                    upX = e.getX();
                    upY = e.getY();
                    // A touch under 100 ms that moved less than 5 px on both axes, or a longer
                    // one that moved less than 5 px horizontally, closes the preview. Anything
                    // else opens the panel: down at x 10, up at x 60 after 250 ms opens it. A
                    // touch of exactly 100 ms fails both tests and always opens it.
                    if (upTime - downTime < 100 && (Math.abs(upX - downX) < 5 && Math.abs(upY - downY) < 5)) {
                        pagerRoot.setVisibility(View.INVISIBLE);
                        backgroundView.setVisibility(View.INVISIBLE);
                    } else if (upTime - downTime > 100 && (Math.abs(upX - downX) < 5)) {
                        pagerRoot.setVisibility(View.INVISIBLE);
                        backgroundView.setVisibility(View.INVISIBLE);
                    } else {

                        // The edge-direction setting decides which side the panel slides in from.
                        if (SettingsStore.getString(getApplicationContext(), "SET_EDGE_DIRECTION").equalsIgnoreCase("right")) {
                            showViewPagerPanel(true);
                        } else {
                            showViewPagerPanel(false);
                        }
                    }
                    break;

                default:
                    break;
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * Order matters: the strip is hidden and the system bars hidden before the edge view slides in
     * and the floating background fades up.
     */
    private void showViewPagerPanel(boolean right) {
        swipeRoot.setVisibility(View.INVISIBLE);
        hideSystemUi();
        ServiceViewPager.edgeView.setVisibility(View.VISIBLE);
        if (!right) {
            slideEdgeViewFromLeft();
        } else {
            slideEdgeViewFromRight();
        }
        viewPager.fadeInFloatBackground();
    }

    /**
     * If the strip is visible (panel closed), only the pager and background are rebuilt; otherwise
     * all three windows are removed and the strip re-added, which closes the panel. Any exception
     * hands over to restartService.
     */
    private void refreshViewsOnConfigChange() {
        try {
            if (swipeRoot.getVisibility() == View.VISIBLE) {
                windowManager.removeViewImmediate(pagerRoot);
                windowManager.removeViewImmediate(backgroundView);
                // pagerRoot is now detached, so addViewPager inflates a new pager instead of
                // returning early.
                addViewPager();
            } else {
                windowManager.removeViewImmediate(pagerRoot);
                windowManager.removeViewImmediate(swipeRoot);
                windowManager.removeViewImmediate(backgroundView);
                addSwipeView();
                swipeRoot.setVisibility(View.VISIBLE);
                addViewPager();
                pagerRoot.setVisibility(View.INVISIBLE);
            }
            // The background was removed in both branches, so this always builds a new one.
            addBackgroundView();
        } catch (Exception e) {
            e.printStackTrace();
            restartService();
        }

        // Unless this setting holds "true", the wallpaper blur reloads for the new size.
        if (!SettingsStore.getString(getApplicationContext(), "welvirel_prover").equalsIgnoreCase("true")) {
            new WallpaperBlurTask().execute();
        }
    }

    /**
     * Goes on only when the NOTI_SERVICE setting reads "false"; onStartCommand stores "true" on
     * each plain start. On O and later it removes the overlays and the receiver, then sets a
     * one-shot alarm that starts the service again after 2000 ms of elapsed time, waking the
     * device.
     */
    @SuppressLint("NewApi")
    private void restartService() {
        try {
            Log.d("MainService", "restartService");
            if (!SettingsStore.getString(getApplicationContext(), "NOTI_SERVICE").equalsIgnoreCase("false")) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    windowManager.removeViewImmediate(pagerRoot);
                    windowManager.removeViewImmediate(swipeRoot);
                    windowManager.removeViewImmediate(backgroundView);

                    unregisterReceiver(receiver);
                    // Marks it unregistered, so the start the alarm brings registers it again.
                    receiver = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The intent has no action, so the alarm's start takes the plain-start path in
                // onStartCommand and rebuilds the windows.
                Intent restartIntent = new Intent(getApplicationContext(), MainService.class);
                PendingIntent restartServicePI = PendingIntent.getService(getApplicationContext(), 1, restartIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                AlarmManager alarmService = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                alarmService.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 2000, restartServicePI);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passing true also removes the notification from the shade.
     */
    public void stopForegroundNotification() {
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("MainService", "onBind");
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        refreshViewsOnConfigChange();
    }

    /**
     * onCreate runs on the main thread, so the Handler here runs the timer on the main looper.
     * windowManager is not set here but in onStartCommand.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("MainService", "onCreate");

        receiver = new ServiceActionReceiver();
        app = (Common) getApplicationContext();
        handler = new Handler();

        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(MusicService.ACTION_UPDATE_NOW_PLAYING_UI);
        mIntentFilter.addAction("CUSTOM_ACTION_CHANGE_THEME");
        mIntentFilter.addAction("CUSTOM_ACTION_CHANGE_OPACITY");
        mIntentFilter.addAction("NOTI_SERVICE");
        mIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(receiver, mIntentFilter);
    }

    /**
     * All three removals share one try, so the first failing call skips the rest, including
     * stopForeground. The sleep timer is stopped, and the lock overlay and the receivers are
     * released in their own try, so those steps run regardless.
     */
    @Override
    public void onDestroy() {
        Log.d("MainService", "onDestroy");
        try {
            windowManager.removeViewImmediate(swipeRoot);
            windowManager.removeViewImmediate(pagerRoot);
            windowManager.removeViewImmediate(backgroundView);
            stopForegroundNotification();
        } catch (Exception e) {
            e.printStackTrace();
        }
        handler.removeCallbacks(timerRunnable);
        try {
            if (lockScreenRoot != null) {
                if (lockScreenRoot.isAttachedToWindow()) windowManager.removeViewImmediate(lockScreenRoot);
                lockScreenView.clockRunning = false;
                getApplicationContext().unregisterReceiver(lockScreenView.updateReceiver);
            }
            unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @SuppressLint("InlinedApi")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("MainService", "onStartCommand");
        try {
            if (intent != null && intent.getAction() != null) {
                handleIntentAction(intent);
                return START_NOT_STICKY;
            }
            startForegroundNotification();
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            // onCreate does not run again for an instance that restartService tore down.
            if (receiver == null) {
                receiver = new ServiceActionReceiver();
                registerReceiver(receiver, mIntentFilter);
            }
            // Strip, pager, then background; each add method returns early or reuses views it
            // already has.
            addSwipeView();
            addViewPager();
            addBackgroundView();

            // These flags are stored for other screens; NOTI_SERVICE set to "true" also makes
            // restartService return early.
            SettingsStore.putString(getApplicationContext(), "SERVICE_ON", "true");
            SettingsStore.putString(getApplicationContext(), "NOTI_SERVICE", "true");


            // Update ui in Setting Activity
            Intent updateIntent = new Intent("ACTION_UPDATE_SETTING_UI");
            // Lets an open settings screen refresh its state.
            getApplicationContext().sendBroadcast(updateIntent);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return START_STICKY;
    }

    @SuppressLint("ShowToast")
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Called when the app's task is removed from recents; whether a restart is scheduled
        // depends on the checks in restartService.
        restartService();
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Runs only while the panel is visible: the pager fades over 500 ms, and 510 ms later the
     * strip returns, the pager is hidden with its alpha reset to 1 for the next touch, and the
     * edge view is moved off-screen on the configured side so the next slide starts from there.
     */
    synchronized void hideEdgeAnimated(final Context context) {
        if (pagerRoot.getVisibility() == View.VISIBLE) {
            pagerRoot.animate().alpha(0.0f).setDuration(500);
            // new Handler() binds to the calling thread's looper; the key-event caller runs on the
            // main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeRoot.setAlpha(0f);
                    swipeRoot.setVisibility(View.VISIBLE);
                    swipeRoot.animate().translationX(0).alpha(1.0f).setDuration(400);
                    pagerRoot.setVisibility(View.INVISIBLE);
                    pagerRoot.setAlpha(1.0f);
                    backgroundView.setVisibility(View.GONE);
                    ServiceViewPager.backgroundImage.setAlpha(0f);
                    ServiceViewPager.viewPager.setCurrentItem(0);
                    if (SettingsStore.getString(context, "SET_EDGE_DIRECTION").equalsIgnoreCase("right")) {
                        ServiceViewPager.edgeView.animate().translationX(MainService.getScreenSize(context).x);
                    } else {
                        ServiceViewPager.edgeView.animate().translationX(-MainService.getScreenSize(context).x);
                    }
                }
            }, 510);
        }
    }

    /**
     * Instant version of the hide, used on screen-off: it also calls onPlaybackPaused and resets
     * the strip with a 30 ms animation instead of waiting for a fade.
     */
    public void hideEdgeView(Context context) {
        if (pagerRoot.getVisibility() == View.VISIBLE) {
            pagerRoot.setVisibility(View.INVISIBLE);
            backgroundView.setVisibility(View.GONE);
            ServiceViewPager.backgroundImage.setAlpha(0f);
            viewPager.onPlaybackPaused();
            ServiceViewPager.viewPager.setCurrentItem(0);

            swipeRoot.setVisibility(View.VISIBLE);
            swipeRoot.animate().translationX(0).alpha(1.0f).setDuration(30);

            if (SettingsStore.getString(context, "SET_EDGE_DIRECTION").equalsIgnoreCase("right")) {
                ServiceViewPager.edgeView.animate().translationX(MainService.getScreenSize(context).x);
            } else {
                ServiceViewPager.edgeView.animate().translationX(-MainService.getScreenSize(context).x);
            }
        }
    }

    /**
     * IMMERSIVE_STICKY exists from KitKat on; older versions get the hide-navigation flags
     * instead.
     */
    public void hideSystemUi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            pagerRoot.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE);
        } else {
            pagerRoot.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }

    /**
     * Every branch needs viewPager, which only addViewPager sets, so broadcasts before the first
     * plain start are ignored. The play/pause extra is checked first whatever the action, then
     * screen-off, then the extras that decide between settings actions and a now-playing refresh.
     */
    class ServiceActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            try {
                if (viewPager != null) {
                    String action = intent.getAction();
                    // The play state is pushed only while the music service is running; otherwise
                    // the pager keeps what it shows.
                    if (intent.hasExtra(MusicService.EXTRA_PLAY_PAUSE)) {
                        if (app.isRunning()) {
                            if (app.getMusicService().getMediaPlayer().isPlaying()) {
                                viewPager.updateSongInfo(true, null);
                            } else {

                                viewPager.updateSongInfo(false, null);
                            }
                        }
                    } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                        hideEdgeView(getApplicationContext());
                        // SHOW_ON_LOCK defaults to false, so the lock view appears only when that
                        // preference is set.
                        if (Preferences.getInstance().getBoolean(Preferences.PrefKey.SHOW_ON_LOCK, false)) {
                            backgroundView.setVisibility(View.VISIBLE);
                            addLockScreenView();
                        }
                        if (!SettingsStore.getString(getApplicationContext(), "welvirel_prover").equalsIgnoreCase("true")) {
                            new WallpaperBlurTask().execute();
                        }
                    } else if (!intent.hasExtra("JUST_UPDATE_UI") && !intent.hasExtra("UP_DATE_NOWACTIVITY_UI")) {
                        if (intent.getAction().equals("CUSTOM_ACTION_CHANGE_THEME")) {
                            viewPager.applyTheme(intent.getStringExtra("new_theme"));
                        } else if ("NOTI_SERVICE".equalsIgnoreCase(action)) {
                            // As a broadcast, NOTI_SERVICE removes the foreground notification,
                            // while the same action as a start intent posts it.
                            stopForegroundNotification();
                        } else if ("CUSTOM_ACTION_CHANGE_OPACITY".equalsIgnoreCase(action)) {
                            // The opacity extra defaults to 90 when missing.
                            viewPager.setBgAlpha(intent.getIntExtra("new_opa", 90));
                        }
                    } else {
                        updateNowPlayingInfo();
                        viewPager.updateBackground();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The scale and radius go unchanged to BitmapBlur.blur; the result replaces the panel's
     * background image.
     */
    class WallpaperBlurTask extends AsyncTask<Void, Void, Drawable> {
        private int blurRadius = 3;
        private float blurScale = 0.02f;

        @Override
        protected Drawable doInBackground(Void... params) {

            return loadBlurredWallpaper();
        }

        @Override
        protected void onPostExecute(Drawable result) {
            super.onPostExecute(result);
            // The drawable is applied only while the pager and its background image exist;
            // otherwise it is dropped.
            if (result != null && ServiceViewPager.backgroundImage != null && viewPager != null) {
                ServiceViewPager.backgroundImage.setImageDrawable(result);
            }
        }

        private Drawable loadBlurredWallpaper() {
            Drawable result = null;
            try {
                WallpaperManager wpm = WallpaperManager.getInstance(getApplicationContext());
                Drawable wallpaper = wpm.getDrawable();
                // No wallpaper gives null; a wallpaper that is not a BitmapDrawable, such as a
                // live one, makes the cast throw, which the catch turns into null.
                if (wallpaper == null) {
                    return result;
                }
                Bitmap bmp = ((BitmapDrawable) wallpaper).getBitmap();
                if (bmp == null) {
                    // A missing bitmap or a failed blur returns the unblurred wallpaper rather
                    // than nothing.
                    return wallpaper;
                }
                bmp = BitmapBlur.blur(bmp, blurScale, blurRadius);
                if (bmp == null) {
                    return wallpaper;
                }
                result = new BitmapDrawable(resources, bmp);
            } catch (Throwable ignored) {
            }
            return result;
        }
    }
}
