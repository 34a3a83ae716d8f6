/*
 * Runs a now-playing screen that shows the current song's title, artist and cover over a blurred
 * album-art background, with a seek bar, elapsed and total time, and controls for play/pause,
 * skip, shuffle, repeat, favorite, sleep timer, equalizer and an overflow menu. When
 * app.isRunning() is true, values come from the music service and its media player. Otherwise they
 * come from stored Preferences values and the library queue. A broadcast receiver registered
 * between onStart and onStop, and a main-thread Handler running the one-second progress and
 * sleep-timer ticks, keep the views current. Shuffle and repeat modes are stored as Preferences
 * ints, and after a change in this screen MainService is started with the "UP_DATE_SV_UI" action.
 * Album art is blurred in a background task and shown by alternating between two stacked image
 * views.
 */
package com.welvirel.tl.ss.main.now;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentTransaction;

import com.welvirel.tl.ss.main.ActivityCommon;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.DialogWelvirel.RepeatCustomDialog;
import com.welvirel.tl.ss.music.album.AlbumActivity;
import com.welvirel.tl.ss.music.dialogs.ArtDialog;
import com.welvirel.tl.ss.music.edge.model.ButtonActions;
import com.welvirel.tl.ss.music.edge.model.BitmapBlur;
import com.welvirel.tl.ss.music.edge.model.EaseInterpolator;
import com.welvirel.tl.ss.music.edge.service.MainService;
import com.welvirel.tl.ss.music.equalizer.EqualizerActivity;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.util.MediaUtils;
import com.welvirel.tl.ss.music.utils.Preferences;
import com.welvirel.tl.ss.music.animations.ViewScaleAnimation;
import com.welvirel.tl.ss.music.constants.ListConstants;
import com.welvirel.tl.ss.music.support.activity.helper.ActivityHelper;
import com.welvirel.tl.ss.music.support.screen.ScreenUtils;
import com.welvirel.tl.ss.music.services.MusicService;
import com.welvirel.tl.sspro.music.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;

/**
 * Primary activity for playback controls
 */
public class NowActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Opens the queue sheet. This activity is its click listener, and the press is handled under
     * R.id.now_list in onClick.
     */
    ImageView nowListButton;

    /**
     * The application object, cast in onCreate. Every service, library and running-state lookup in
     * this class goes through it.
     */
    private Common app;
    /**
     * Set by loadCurrentSong and loadCoverArt, and read by the overflow menu for album and artist
     * extras. While it is null, a menu action throws and the menu listener's catch absorbs the
     * exception.
     */
    private Song currentSong;
    /**
     * Null until the list button is first pressed, and replaced on each press. The receiver
     * refreshes its adapter when a new track starts.
     */
    private ArtDialog queueSheet;

    /**
     * Two stacked background views. subBackgroundUpdater fades the sub view in over the main one,
     * and mainBackgroundUpdater fills the main view and then fades the sub view out to reveal it.
     */
    private ImageView mainBackground;
    private ImageView subBackground;
    ImageView songImage;
    private TextView songNameText;
    private TextView artistNameText;


    /**
     * Flipped by each swapBackground call to choose which of the two updaters runs next.
     */
    private boolean showingMainBackground = true;
    /**
     * True until the first background update. The first art then goes into the sub view with no
     * fade, and a null art clears the flag as well.
     */
    private boolean firstBackgroundLoad = true;

    /**
     * Bound in onStart and called from onBackPressed.
     */
    private ActivityHelper activityHelper = new ActivityHelper();

    private ImageView playPauseButton;
    private ImageView previousButton;
    private ImageView nextButton;
    private ImageView repeatButton;
    private ImageView shuffleButton;

    /**
     * Shown while the seek bar is dragged and hidden by seekHideRunnable one second after release.
     */
    private CardView seekbarIndicatorParent;
    private TextView seekbarIndicatorText;

    /**
     * Works in whole seconds: max is the duration in ms / 1000 and progress is the position in ms
     * / 1000, so a 215 000 ms track gives max 215.
     */
    private SeekBar nowPlayingSeekBar;
    private TextView currentDurationText;
    private TextView totalDurationText;

    private ImageView favoriteButton;
    private ImageView sleepButton;
    private ImageView equalizerButton;
    private ImageView overflowButton;
    /**
     * Assigned only when the running-timer dialog is built, so it stays null until then and
     * sleepTimerTick checks it before writing.
     */
    private TextView timerText;
    private PopupMenu overflowMenu;

    /**
     * Created in onCreate on the main thread, so every runnable posted here runs on the UI thread
     * and may touch views.
     */
    private Handler handler;
    /**
     * Filled with the library queue by the background task in loadCurrentSong when no service is
     * running.
     */
    private ArrayList<Song> songList;
    /**
     * Seconds left on the local countdown. It is set to dialog minutes * 60 or copied from
     * MainService.timerRemaining, decremented by sleepTimerTick, and reset to 0 on stop.
     */
    private int sleepTimerRemaining;
    /**
     * The last blurred album art. It is null when there is none or decoding failed. Both
     * background updaters draw from it, and the queue sheet is built with it.
     */
    private Bitmap albumArt;
    /**
     * Album id whose art was last requested, starting at 0. A song from the same album skips the
     * bitmap decode and blur.
     */
    private long lastAlbumId;

    /**
     * Listens for MusicService.ACTION_UPDATE_NOW_PLAYING_UI while the activity is started, and
     * picks a branch by which extra the intent carries. The outer catch keeps any failure, such as
     * no running service, from escaping onReceive.
     */
    BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A new track: reset the seek bar and duration, restart the progress loop, and
                // reload cover, favorite state and song.
                if (intent.hasExtra("JUST_UPDATE_UI")) {
                    try {
                        // In its own try so that a failure reading the player still lets the icon,
                        // cover and song refresh below run.
                        nowPlayingSeekBar.setMax(app.getMusicService().getMediaPlayer().getDuration() / 1000);
                        nowPlayingSeekBar.setProgress(0);
                        totalDurationText.setText(Common.formatDuration(app.getMusicService().getMediaPlayer().getDuration()));

                        if (queueSheet != null) {
                            queueSheet.getAdapter().notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Starts the self-reposting one-second progress loop for the new track.
                    handler.post(progressUpdater);
                    playPauseButton.setImageResource(R.drawable.music_pause);
                    // With a running service, the player is moved back to position 0 for the new
                    // track.
                    if (app.isRunning()) {
                        app.getMusicService().getMediaPlayer().seekTo(0);
                    }
                    // loadCoverArt stores the service's current song in currentSong before
                    // updateFavoriteIcon and loadCurrentSong read from the service.
                    loadCoverArt();
                    updateFavoriteIcon();
                    loadCurrentSong();
                } else if (intent.hasExtra(MusicService.EXTRA_PLAY_PAUSE)) {
                    if (app.isRunning()) {
                        if (app.getMusicService().isPlaying()) {
                            playPauseButton.setImageResource(R.drawable.music_pause);
                            handler.post(progressUpdater);
                        } else {
                            playPauseButton.setImageResource(R.drawable.music_play);
                            handler.removeCallbacks((progressUpdater));
                        }
                    }

                } else if (intent.hasExtra("UP_DATE_NOWACTIVITY_UI")) {
                    updateRepeatIcon();
                    updateShuffleIcon();
                    updateRepeatLayout();
                } else {
                    // Any other broadcast on this action only reloads the song text and, on an
                    // album change, the background.
                    loadCurrentSong();
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
    };

    /**
     * Runs when swapBackground turns showingMainBackground false. It puts albumArt into the sub
     * view and fades it in over the main view. With no art, the sub view fades in as a solid
     * main_color_ss fill instead.
     */
    Runnable subBackgroundUpdater = new Runnable() {
        @Override
        public void run() {
            if (albumArt == null) {
                firstBackgroundLoad = false;
                subBackground.setImageDrawable(null);
                subBackground.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.main_color_ss));
            } else {
                // The first art after the activity starts appears at once, with no fade, and
                // returns before the animation below.
                if (firstBackgroundLoad) {
                    firstBackgroundLoad = false;
                    subBackground.setImageBitmap(albumArt);
                    subBackground.setVisibility(View.VISIBLE);
                    return;
                }
                subBackground.clearColorFilter();
                subBackground.setImageBitmap(albumArt);
            }
            subBackground.setVisibility(View.VISIBLE);
            Animation fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in_bg_main);
            subBackground.startAnimation(fadeInAnimation);
        }
    };

    /**
     * Runs when swapBackground turns showingMainBackground true. It fills the main view, which
     * lies beneath, with the new art or the solid color, then fades the sub view out. The listener
     * hides the sub view when the fade ends, so only the main view remains.
     */
    Runnable mainBackgroundUpdater = new Runnable() {
        @Override
        public void run() {
            if (albumArt == null) {
                firstBackgroundLoad = false;
                mainBackground.setImageDrawable(null);
                mainBackground.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.main_color_ss));
                Animation fadeOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_bg_main);
                fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        subBackground.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                subBackground.startAnimation(fadeOutAnimation);
            } else {
                mainBackground.clearColorFilter();
                mainBackground.setImageBitmap(albumArt);
                Animation fadeOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_bg_main);
                fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        subBackground.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                try {
                    subBackground.startAnimation(fadeOutAnimation);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Toggles SHUFFLE_MODE between 0 (off) and 1 (on). The service reorders the queue only when it
     * is running, but the preference is always written, so the mode holds for later playback.
     */
    View.OnClickListener shuffleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (Preferences.getInstance().getInt(Preferences.PrefKey.SHUFFLE_MODE, 0) == 0) {
                if (app.isRunning())
                    app.getMusicService().shuffleSongs();
                Preferences.getInstance().putInt(Preferences.PrefKey.SHUFFLE_MODE, 1);
            } else {

                if (app.isRunning())
                    app.getMusicService().unshuffleSongs();
                Preferences.getInstance().putInt(Preferences.PrefKey.SHUFFLE_MODE, 0);
            }
            updateShuffleIcon();
            // After the icon update, MainService is started with the UP_DATE_SV_UI action.
            Intent uiUpdateIntent = new Intent(getApplicationContext(), MainService.class);
            uiUpdateIntent.setAction("UP_DATE_SV_UI");
            startService(uiUpdateIntent);
        }
    };

    /**
     * 0 shows the plain shuffle icon, and any other stored value shows the on icon.
     */
    private void updateShuffleIcon() {
        if (Preferences.getInstance().getInt(Preferences.PrefKey.SHUFFLE_MODE, 0) == 0) {
            shuffleButton.setImageResource(R.drawable.shuffle_all_icon);
        } else {
            shuffleButton.setImageResource(R.drawable.now_shuff_on);
        }
    }


    View.OnClickListener repeatClickListener = view -> {
        cycleRepeatMode(view);
    };


    /**
     * Reads the player position in ms, writes whole seconds to the seek bar and the formatted time
     * to the label, then reposts itself for one second later. Any exception, for example with no
     * service, is caught before the repost, so the loop ends.
     */
    public Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            try {
                long currentPosition = app.getMusicService().getMediaPlayer().getCurrentPosition();
                Log.d("currentPosition", " = " + currentPosition);
                // The cast binds before the division, so the ms value becomes an int and integer
                // division truncates: 83 450 ms gives 83.
                int seconds = (int) currentPosition / 1000;
                nowPlayingSeekBar.setProgress(seconds);
                currentDurationText.setText(Common.formatDuration((int) currentPosition));
                handler.postDelayed(this, 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private Runnable seekHideRunnable = () -> {
        hideSeekIndicator();
    };

    /**
     * The player is moved only when a drag ends. While dragging, only the indicator text follows
     * the thumb.
     */
    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            try {
                // Runs only once the service reports a prepared player, so the max is refreshed
                // from the live duration on every progress change.
                if (app.getMusicService().isPrepared()) {
                    seekBar.setMax(app.getMusicService().getMediaPlayer().getDuration() / 1000);
                    if (fromUser) {
                        // Progress is in seconds and formatDuration takes ms, so progress 95 is
                        // formatted as 95 000.
                        seekbarIndicatorText.setText(Common.formatDuration(seekBar.getProgress() * 1000));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Cancels a pending hide from an earlier drag, so starting a new drag within a second
            // keeps the indicator shown.
            handler.removeCallbacks(seekHideRunnable);
            seekbarIndicatorParent.setVisibility(View.VISIBLE);
        }


        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Seconds back to ms for the player: progress 95 seeks to 95 000 ms.
            final int progress = seekBar.getProgress();
            if (app.isRunning()) {
                app.getMusicService().getMediaPlayer().seekTo(progress * 1000);
            } else {
                // With no running service the chosen position is only stored, in milliseconds like
                // the player's, so it is kept for later.
                Preferences.getInstance().putInt(Preferences.PrefKey.SONG_CURRENT_SEEK_DURATION, progress * 1000);
                currentDurationText.setText(Common.formatDuration(nowPlayingSeekBar.getProgress() * 1000));
            }
            // Schedules the indicator hide one second after release, unless a new drag cancels it.
            handler.postDelayed(seekHideRunnable, 1000);
        }
    };


    /**
     * Handles the overflow menu's three actions from currentSong. Every action is wrapped in a
     * catch, and the listener always returns false.
     */
    private PopupMenu.OnMenuItemClickListener overflowMenuListener = new PopupMenu.OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            try {
                Intent intent = null;
                switch (item.getItemId()) {
                    // Opens AlbumActivity with the album id, name, artist and art URI of the
                    // current song.
                    case R.id.go_to_this_album:
                        intent = new Intent(getApplicationContext(), AlbumActivity.class);
                        intent.putExtra("EXTRA_ALBUM_ID", currentSong.albumId);
                        intent.putExtra("EXTRA_ALBUM_NAME", currentSong.albumName);
                        intent.putExtra("EXTRA_ALBUM_ARTIST", currentSong.artist);
                        intent.putExtra("EXTRA_IMAGE_URI", MediaUtils.getAlbumArtUri(currentSong.albumId).toString());
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        break;
                    // Opens ActivityCommon as an artist list, passing the artist name as the title
                    // and the artist id as a string.
                    case R.id.go_to_this_artist:
                        intent = new Intent(getApplicationContext(), ActivityCommon.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("TITLE_FRAGMENT", currentSong.artist);
                        intent.putExtra("CALL_FROM_CLASS", ListConstants.ARTIST);
                        intent.putExtra("ADAPTER_VALUE", String.valueOf(currentSong.artistId));
                        startActivity(intent);
                        break;
                    // The repeat dialog is only offered while the service is running. Otherwise a
                    // toast asks the user to start playback.
                    case R.id.custom_repeat:
                           try {
                               if (app.isRunning() ) {
                                   FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                                   RepeatCustomDialog newFragment = new RepeatCustomDialog();
                                   newFragment.show(fragmentTransaction, "repeatCustomDialog");
                               } else {
                                   Toast.makeText(getApplicationContext(), R.string.start_playback_to_activate_ab_repeat, Toast.LENGTH_SHORT).show();
                               }
                           }catch (Exception e){
                               e.printStackTrace();
                           }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    };


    /**
     * The popup is built once in onCreate and only shown here.
     */
    private View.OnClickListener overflowClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            overflowMenu.show();
        }

    };

    /**
     * A one-second countdown on the handler. Each run subtracts a second and redraws the dialog
     * label, and when the count reaches 0 or below, playback is paused through the app cache and a
     * toast is shown.
     */
    private Runnable sleepTimerTick = new Runnable() {
        @Override
        public void run() {
            // The decrement comes first, and the first tick is posted with no delay, so a
            // 120-second start shows 119 at once and pauses after 120 ticks.
            sleepTimerRemaining--;
            if (timerText != null) {
                timerText.setText(MediaUtils.formatTime(getApplicationContext(), sleepTimerRemaining));
            }
            // The next tick is queued before the zero check. The removeCallbacks below cancels
            // that queued tick, so the countdown stops at 0 instead of going negative. A time of
            // 0 ends on the first tick.
            handler.postDelayed(this, 1000);
            if (sleepTimerRemaining <= 0) {
                // turn off the playback
                if (app.isRunning())
                    app.getAppCache().pause();
                Toast.makeText(getApplicationContext(), R.string.paused_by_timer, Toast.LENGTH_SHORT).show();
                handler.removeCallbacks(this);
            }
        }
    };


    /**
     * Gives the view a press effect, scaling it to 1.2 in 70 ms on down and back to 1 over 400 ms
     * on up. On ACTION_UP it also runs the action chosen by the view id. Returning true consumes
     * every event, so these views act through this listener on release rather than through a click
     * listener.
     */
    private void attachTouchAnimation(View v) {
        final Interpolator ease = new EaseInterpolator();
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.animate().scaleX(1.2f).scaleY(1.2f).setDuration(70).setInterpolator(ease);
                        break;
                    case MotionEvent.ACTION_UP:
                        v.animate().scaleX(1f).scaleY(1f).setDuration(400).setInterpolator(ease);
                        switch (v.getId()) {
                            case R.id.now_sleep:
                                showSleepTimerDialog();
                                break;
                            case R.id.favorite_song:
                                try {
                                    // Toggles the library favorite, then re-reads the state rather
                                    // than assuming it flipped. The favorite state gets
                                    // favorite_no and is_love true, the same mapping
                                    // updateFavoriteIcon uses.
                                    app.getMusicLibrary().toggleFavorite(app.getMusicService().getCurrentSong());
                                    boolean isLove = false;
                                    if (app.getMusicLibrary().isFavorite(app.getMusicService().getCurrentSong().id)) {
                                        favoriteButton.setImageResource(R.drawable.favorite_no);
                                        isLove = true;
                                    } else {
                                        favoriteButton.setImageResource(R.drawable.favorite_yes);
                                    }
                                    // Sends MainService UPDATE_FAVORITE_UI with the new state in
                                    // the is_love extra.
                                    Intent favoriteIntent = new Intent(getApplicationContext(), MainService.class);
                                    favoriteIntent.setAction("UPDATE_FAVORITE_UI");
                                    favoriteIntent.putExtra("is_love", isLove);
                                    startService(favoriteIntent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            case R.id.now_eq:
                                Intent intent = new Intent(getApplicationContext(), EqualizerActivity.class);
                                startActivity(intent);
                                break;

                        }
                        break;
                }
                return true;
            }
        });
    }


    /**
     * Clears NEED_COUNT first, so the updateRepeatLayout call that follows always hides the
     * counted-repeat panel. Then REPEAT_MODE steps 0 to 1 to 2 to 0, and 3 (A-B) also goes to 0
     * after the service clears A-B repeat. Stored values outside 0 to 3 are left unchanged.
     */
    private void cycleRepeatMode(View view) {
        Preferences.getInstance().putBoolean(Preferences.PrefKey.NEED_COUNT, false);
        updateRepeatLayout();
        if (Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE, 0) == 0) {
            Preferences.getInstance().putInt(Preferences.PrefKey.REPEAT_MODE, 1);
        } else if (Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE, 0) == 1) {
            Preferences.getInstance().putInt(Preferences.PrefKey.REPEAT_MODE, 2);
        } else if (Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE, 0) == 2) {
            // Going from 2 back to 0 also starts MusicService with ACTION_TURNOFF_LOOP.
            Preferences.getInstance().putInt(Preferences.PrefKey.REPEAT_MODE, 0);
            Intent loopOffIntent = new Intent(getApplicationContext(), MusicService.class);
            loopOffIntent.setAction(MusicService.ACTION_TURNOFF_LOOP);
            startService(loopOffIntent);
        } else if (Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE, 0) == 3) {
            if (app.isRunning())
                app.getMusicService().clearAbRepeat();
            Preferences.getInstance().putInt(Preferences.PrefKey.REPEAT_MODE, 0);
        }
        updateRepeatIcon();
        Intent uiUpdateIntent = new Intent(getApplicationContext(), MainService.class);
        uiUpdateIntent.setAction("UP_DATE_SV_UI");
        startService(uiUpdateIntent);
    }

    /**
     * Run by seekHideRunnable one second after a drag ends. onStartTrackingTouch makes the
     * indicator visible again for the next drag.
     */
    private void hideSeekIndicator() {
        new ViewScaleAnimation(seekbarIndicatorParent, 300, 0.9f, 0, null).start();
    }

    /**
     * Stops the local countdown and starts MainService with SET_TIME_PAUSE and -1 in
     * INTENT_SET_TIME.
     */
    private void onSleepTimerStop(DialogInterface dialogInterface, int which) {
        handler.removeCallbacks(sleepTimerTick);
        sleepTimerRemaining = 0;
        Intent intent = new Intent(NowActivity.this, MainService.class);
        intent.setAction("SET_TIME_PAUSE");
        intent.putExtra("INTENT_SET_TIME", -1);
        startService(intent);
    }

    /**
     * The dialog seek bar is in minutes, so 15 becomes 900 seconds. The countdown starts at once,
     * and MainService is sent the same seconds under SET_TIME_PAUSE.
     */
    private void onSleepTimerSet(SeekBar seekBar, DialogInterface dialogInterface, int which) {
        sleepTimerRemaining = seekBar.getProgress() * 60;
        handler.post(sleepTimerTick);

        Intent intent = new Intent(NowActivity.this, MainService.class);
        intent.setAction("SET_TIME_PAUSE");
        intent.putExtra("INTENT_SET_TIME", sleepTimerRemaining);
        startService(intent);

        dialogInterface.dismiss();
    }

    /**
     * Acts only when the switch is turned off. It resets NEED_COUNT and REPEAT_MODE to 0, notifies
     * MainService, then fades the panel to alpha 0 over 500 ms and removes it from layout when the
     * fade ends.
     */
    private void onRepeatSwitchChanged(LinearLayout repeatLayout, CompoundButton compoundButton, boolean isChecked) {
        if (!isChecked) {
            // end everything and make everything normal
            Preferences.getInstance().putBoolean(Preferences.PrefKey.NEED_COUNT, false);
            Preferences.getInstance().putInt(Preferences.PrefKey.REPEAT_MODE, 0);
            updateRepeatIcon();
            Intent uiUpdateIntent = new Intent(getApplicationContext(), MainService.class);
            uiUpdateIntent.setAction("UP_DATE_SV_UI");
            startService(uiUpdateIntent);
            repeatLayout.animate().alpha(0f).setDuration(500).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    repeatLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }

    }

    /**
     * Only a NullPointerException is caught, as when the service or its current song is missing,
     * and the icon is then left as it was.
     */
    private void updateFavoriteIcon() {
        try {
            if (app.getMusicLibrary().isFavorite(app.getMusicService().getCurrentSong().id)) {
                favoriteButton.setImageResource(R.drawable.favorite_no);
            } else {
                favoriteButton.setImageResource(R.drawable.favorite_yes);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    /**
     * Stores the service's current song in currentSong while building its album art URI, and loads
     * that URI into the cover view. The second load's callback puts def1 in place when the image
     * fails. It is called only from the receiver's new-track branch, whose catch absorbs a missing
     * service.
     */
    private void loadCoverArt() {
        Uri albumArtUri = MediaUtils.getAlbumArtUri((currentSong = app.getMusicService().getCurrentSong()).albumId);
        Picasso.get().load(albumArtUri).into(songImage);
        try {
            Picasso.get().load(albumArtUri).into(songImage, new Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError(Exception e) {
                    songImage.setImageResource(R.drawable.def1);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Redraws the icons, repeat panel and time labels from Preferences values in ms. A stored
     * total of 215 000 and current of 95 000 give max 215 and progress 95. Runnables posted in
     * onResume run after it returns, so when playing, the progress loop's first tick replaces
     * these stored values with the live position.
     */
    private void refreshAllViews() {
        updateRepeatIcon();
        updateShuffleIcon();
        updateRepeatLayout();
        updateFavoriteIcon();
        totalDurationText.setText(Common.formatDuration(Preferences.getInstance().getInt(Preferences.PrefKey.SONG_TOTAL_SEEK_DURATION, 0)));
        currentDurationText.setText(Common.formatDuration(Preferences.getInstance().getInt(Preferences.PrefKey.SONG_CURRENT_SEEK_DURATION, 0)));
        nowPlayingSeekBar.setMax(Preferences.getInstance().getInt(Preferences.PrefKey.SONG_TOTAL_SEEK_DURATION, 0) / 1000);
        nowPlayingSeekBar.setProgress(Preferences.getInstance().getInt(Preferences.PrefKey.SONG_CURRENT_SEEK_DURATION, 0) / 1000);

    }

    /**
     * Updates the repeat button icon from the stored repeat mode
     */
    public void updateRepeatIcon() {
        // Values 0 to 3 map to none, all, one and A-B. Modes 2 and 3 share one icon, and any other
        // value leaves the icon as it is.
        if (Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE, 0) == 0) { // nope
            repeatButton.setImageResource(R.drawable.now_repeat);
        } else if (Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE, 0) == 1) { // all
            repeatButton.setImageResource(R.drawable.now_repeat_on);
        } else if (Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE, 0) == 2) { // one
            repeatButton.setImageResource(R.drawable.now_repeat_one);
        } else if (Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE, 0) == 3) { // AB
            repeatButton.setImageResource(R.drawable.now_repeat_one);
        }
    }

    // Swaps the current background and updates it with the current album art bitmap
    public void swapBackground() {
        // removeCallbacks before post drops a still-pending run of the same updater, so quick
        // successive swaps do not queue it twice.
        if (showingMainBackground) {
            showingMainBackground = false;
            handler.removeCallbacks(subBackgroundUpdater);
            handler.post(subBackgroundUpdater);
        } else {
            showingMainBackground = true;
            handler.removeCallbacks(mainBackgroundUpdater);
            handler.post(mainBackgroundUpdater);
        }
    }

    /**
     * Uses the static MainService.timerRemaining to choose the dialog. A positive value restarts
     * the local countdown from it and shows a counting dialog with a Stop button. Otherwise a
     * dialog with a minutes seek bar sets a new timer.
     */
    public void showSleepTimerDialog() {
        if (MainService.timerRemaining > 0) {
            // Removing the old tick before posting keeps a single countdown chain running.
            handler.removeCallbacks(sleepTimerTick);
            sleepTimerRemaining = MainService.timerRemaining;
            handler.post(sleepTimerTick);
            View layout = getLayoutInflater().inflate(R.layout.dialog_timer, null);

            layout.findViewById(R.id.settime_layout).setVisibility(View.GONE);
            layout.findViewById(R.id.time_count_layout).setVisibility(View.VISIBLE);
            layout.findViewById(R.id.button_on_service).setVisibility(View.GONE);

            // Kept in the field so sleepTimerTick can redraw the remaining time in this dialog.
            timerText = layout.findViewById(R.id.text_view_timer_dialog);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(layout);

            builder.setPositiveButton(R.string.stop, (dialogInterface, which) -> {
                onSleepTimerStop(dialogInterface, which);
            });
            builder.setNegativeButton(android.R.string.no, (dialogInterface, which) -> {
                dialogInterface.dismiss();
            });
            builder.show();
        } else {
            View layout = getLayoutInflater().inflate(R.layout.dialog_set_timer, null);
            SeekBar seekBar = layout.findViewById(R.id.seekbar_set_time_sleep);
            TextView title = layout.findViewById(R.id.title);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The label follows the seek bar in whole minutes, the unit onSleepTimerSet
                    // multiplies by 60.
                    title.setText("Set time pause: " + progress + " min");
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(layout);

            builder.setPositiveButton(R.string.ok, (dialogInterface, which) -> {
                onSleepTimerSet(seekBar, dialogInterface, which);
            });
            builder.setNegativeButton(android.R.string.cancel, (dialogInterface, which) -> {
                dialogInterface.dismiss();
            });
            builder.show();
        }
    }

    /**
     * Fetches the panel on each call. It is shown only when NEED_COUNT is true and REPEAT_MODE is
     * nonzero, and the title then combines the mode with the stored REPEAT_COUNT.
     */
    public void updateRepeatLayout() {
        LinearLayout repeatLayout = findViewById(R.id.repeat_layout);
        // hide the layout unless a counted repeat is active
        if (!Preferences.getInstance().getBoolean(Preferences.PrefKey.NEED_COUNT, false) || Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE, 0) == 0) {
            repeatLayout.setVisibility(View.GONE);
        } else {
            // Resets alpha because turning the switch off faded the panel to 0, and a later show
            // would otherwise stay invisible.
            repeatLayout.setAlpha(1f);
            repeatLayout.setVisibility(View.VISIBLE);
            TextView repeatTitle = findViewById(R.id.title_repeat);

            if (Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE, 0) == 1) {
                repeatTitle.setText("Repeat playlist: " + Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_COUNT, 0) + "(times)");
            } else if (Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE, 0) == 2) {
                repeatTitle.setText("Repeat one: " + Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_COUNT, 0) + "(times)");
            } else if (Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE, 0) == 3) {
                repeatTitle.setText("Repeat AB: " + Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_COUNT, 0) + "(times)");
            }
            SwitchCompat repeatSwitch = findViewById(R.id.on_off_repeat);
            // setChecked runs before the new listener is attached. Any listener left from an
            // earlier call receives true and does nothing, since onRepeatSwitchChanged acts only
            // on false.
            repeatSwitch.setChecked(true);
            repeatSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                onRepeatSwitchChanged(repeatLayout, buttonView, isChecked);
            });
        }
    }

    @SuppressLint("StaticFieldLeak")
    public void loadCurrentSong() {
        if (app.isRunning()) {
            currentSong = app.getMusicService().getCurrentSong();
            if (currentSong != null) {
                songNameText.setText(currentSong.title);
                artistNameText.setText(currentSong.artist);
            }
            // Keyed on the album id, not the song id: the art and background are loaded
            // again only when the album changes.
            if (currentSong != null && this.lastAlbumId != currentSong.albumId) { // If the album changed

                this.lastAlbumId = currentSong.albumId;

                final int blurRadius = 3;
                final float blurScale = 0.04f;

                // The album art is read from MediaStore and blurred off the UI thread. An album
                // with no art makes getBitmap throw, which yields null and later the solid color
                // background.
                new AsyncTask<Void, Void, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(Void... voids) {
                        try {
                            final Uri artworkUri = MediaUtils.getAlbumArtUri(currentSong.albumId);
                            Bitmap art = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), artworkUri);
                            art = BitmapBlur.blur(art, blurScale, blurRadius);
                            return art;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        super.onPostExecute(bitmap);
                        // onPostExecute runs on the UI thread, so the field write and the swap are
                        // ordered with the handler's runnables.
                        albumArt = bitmap;
                        swapBackground();
                    }
                }.execute();
            }
        } else {
            try {
                new AsyncTask<Void, Void, Bitmap>() {
                    int position;
                    Song song;
                    final int blurRadius = 3;
                    final float blurScale = 0.04f;

                    @Override
                    protected Bitmap doInBackground(Void... voids) {
                        try {

                            // With no running service the song comes from the stored list index in
                            // CURRENT_SONG_POSITION. A bad index is caught and ends with a null
                            // bitmap. Its title and artist are shown in onPostExecute, on the main
                            // thread.
                            songList = app.getMusicLibrary().getQueue();
                            position = Preferences.getInstance().getInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0);
                            currentSong = song = songList.get(position);
                            if (lastAlbumId != currentSong.albumId) {
                                lastAlbumId = currentSong.albumId;
                                Uri artworkUri = MediaUtils.getAlbumArtUri(currentSong.albumId);
                                Bitmap art = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), artworkUri);
                                art = BitmapBlur.blur(art, blurScale, blurRadius);
                                return art;
                            }
                            // Same album as shown: its art stays.
                            return albumArt;

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        super.onPostExecute(bitmap);
                        // song stays null when the lookup failed, and the previous title and
                        // artist then remain.
                        if (song != null) {
                            songNameText.setText(song.title);
                            artistNameText.setText(song.artist);
                        }
                        albumArt = bitmap;
                        swapBackground();
                    }
                }.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onBackPressed() {
        activityHelper.handleBack();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                finish();
                break;
            case R.id.now_list:
                queueSheet = new ArtDialog(albumArt);
                queueSheet.show(getSupportFragmentManager(), "BOTTOM_SHEET");
                break;
        }
    }

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_LAYOUT_NO_LIMITS lets the layout extend under the system bars, and the UI flags ask
        // for immersive, stable layout with a light navigation bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

        setContentView(R.layout.activity_now_ssms);
        app = (Common) getApplicationContext();
        // Created on the UI thread, so the handler uses the main looper.
        handler = new Handler();

        // A running service is told to refresh. Otherwise the library queue is loaded here, and
        // loadCurrentSong later reads it again in the background.
        if (app.isRunning()) {
            app.getMusicService().refresh();
        } else {
            app.getMusicLibrary().getQueue();
        }

        mainBackground = findViewById(R.id.bg_main);
        subBackground = findViewById(R.id.bg_sub);

        songNameText = findViewById(R.id.song_name);
        artistNameText = findViewById(R.id.sub_name);


        ConstraintLayout headerParent = findViewById(R.id.now_playing_controls_header_parent);
        int statusBarHeight = ScreenUtils.getStatusBarHeight(this);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) headerParent.getLayoutParams();
        // The header gets a bottom margin equal to the status bar height.
        params.setMargins(0, 0, 0, statusBarHeight);
        headerParent.setLayoutParams(params);

        // The cover card is square: half the screen height minus 100 dp, capped at screen width
        // minus 100 dp and raised to at least 200 dp. With a 1080 x 2340 px screen and dpToPx
        // giving 275 for 100 and 550 for 200: 1170 - 275 = 895, capped at 805, so the card is 805
        // x 805 px.
        int imgHeight = ScreenUtils.getScreenSize(getApplicationContext()).y / 2 - ScreenUtils.dpToPx(getApplicationContext(), 100);
        int imgWidth = ScreenUtils.getScreenSize(getApplicationContext()).x - ScreenUtils.dpToPx(getApplicationContext(), 100);
        if (imgHeight > imgWidth) {
            imgHeight = imgWidth;
        }
        if(imgHeight<ScreenUtils.dpToPx(getApplicationContext(), 200)){
            imgHeight= ScreenUtils.dpToPx(getApplicationContext(), 200);
        }
        CardView card = findViewById(R.id.card_img);
        ConstraintLayout.LayoutParams cardParam = (ConstraintLayout.LayoutParams) card.getLayoutParams();
        cardParam.width = imgHeight;
        cardParam.height = imgHeight;
        card.setLayoutParams(cardParam);

        songImage = findViewById(R.id.img_song);

        try {
            // The shared-element entry transition waits until Picasso finishes, and both callbacks
            // below resume it, whether with the cover or with the def2 fallback.
            supportPostponeEnterTransition();
            Bundle extras = getIntent().getExtras();
            String imgUri = extras.getString("EXTRA_IMAGE_URI");
            songNameText.setText(extras.getString("EXTRA_SONG_NAME"));
            artistNameText.setText(extras.getString("EXTRA_ARTIST"));

            if (Build.VERSION.SDK_INT
                    >= Build.VERSION_CODES.LOLLIPOP) {
                // Takes the transition name passed by the caller, so the cover view pairs with the
                // caller's image in the shared transition.
                String transitionName = extras.getString("EXTRA_IMAGE_TRANSITION_NAME");
                songImage.setTransitionName(transitionName);
            }
            RequestCreator requestCreator = Picasso.get().load(imgUri);
            // fit() sizes the decoded image to the view's measured bounds, with the cover card
            // sized above.
            requestCreator.fit();
            requestCreator.into(songImage, new Callback() {
                @Override
                public void onSuccess() {
                    supportStartPostponedEnterTransition();
                }

                @Override
                public void onError(Exception e) {
                    RequestCreator resetRequestCreator = Picasso.get().load(R.drawable.def2);
                    resetRequestCreator.fit();
                    resetRequestCreator.into(songImage);
                    supportStartPostponedEnterTransition();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }


        nowListButton = findViewById(R.id.now_list);
        nowListButton.setOnClickListener(this);

        playPauseButton = findViewById(R.id.playPauseButton);
        nextButton = findViewById(R.id.nextButton);
        previousButton = findViewById(R.id.previousButton);

        shuffleButton = findViewById(R.id.shuffleButton);
        repeatButton = findViewById(R.id.repeatButton);

        shuffleButton.setOnClickListener(shuffleClickListener);
        repeatButton.setOnClickListener(repeatClickListener);

        // Next, previous and play/pause are bound through ButtonActions by these action strings,
        // not through this activity's listeners.
        ButtonActions.bindAction(nextButton, this, "next");
        ButtonActions.bindAction(previousButton, this, "previous");
        ButtonActions.bindAction(playPauseButton, this, "playpause");

        seekbarIndicatorParent = findViewById(R.id.seekbarIndicatorParent);
        seekbarIndicatorText = findViewById(R.id.seekbarIndicatorText);

        nowPlayingSeekBar = findViewById(R.id.nowPlayingSeekBar);
        nowPlayingSeekBar.setOnSeekBarChangeListener(seekBarListener);

        currentDurationText = findViewById(R.id.duration_text_now);
        totalDurationText = findViewById(R.id.duration_text_now_sum);


        favoriteButton = findViewById(R.id.favorite_song);
        sleepButton = findViewById(R.id.now_sleep);
        equalizerButton = findViewById(R.id.now_eq);

        // Add animation feedback on the control icons
        attachTouchAnimation(favoriteButton);
        attachTouchAnimation(sleepButton);
        attachTouchAnimation(equalizerButton);

        overflowButton = findViewById(R.id.now_playing_overflow_icon);
        overflowButton.setOnClickListener(overflowClickListener);
        // init menu
        overflowMenu = new PopupMenu(this, overflowButton, Gravity.RIGHT);
        overflowMenu.getMenuInflater().inflate(R.menu.now_playing_overflow_menu, overflowMenu.getMenu());
        overflowMenu.setOnMenuItemClickListener(overflowMenuListener);
        // A swipe check on the set_touch view: if the up point is more than 60 dp from the down
        // point vertically, in either direction, the screen goes back. At 2.75 px per dp, a drag
        // from y 300 to 500 px (200 px > 165 px) closes it. Returning true consumes every touch on
        // this view.
        findViewById(R.id.set_touch).setOnTouchListener(new View.OnTouchListener() {
            float moveY;
            float downY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        moveY = event.getY();
                        if (Math.abs(moveY - downY) > ScreenUtils.dpToPx(getApplicationContext(), 60)) {
                            NowActivity.this.onBackPressed();
                        }
                        break;
                }
                return true;
            }
        });
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the local sleep countdown and the progress updates; the timer in MainService is
        // left running.
        handler.removeCallbacks(sleepTimerTick);
        handler.removeCallbacks(progressUpdater);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadCurrentSong();
        if (app.isRunning()) {
            if (app.getMusicService().isPlaying()) {
                playPauseButton.setImageResource(R.drawable.music_pause);
                handler.post(progressUpdater);
                refreshAllViews();
                return;
            } else {
                playPauseButton.setImageResource(R.drawable.music_play);
                handler.removeCallbacks(progressUpdater);
            }
        } else {
            handler.removeCallbacks((progressUpdater));
            playPauseButton.setImageResource(R.drawable.music_play);
        }

        refreshAllViews();
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MusicService.ACTION_UPDATE_NOW_PLAYING_UI);
        registerReceiver(updateReceiver, intentFilter);
        activityHelper.bindContext(getApplicationContext());

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with the registration in onStart. Unregistering a receiver that was never
        // registered would throw.
        unregisterReceiver(updateReceiver);
    }
}
