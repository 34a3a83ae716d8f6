/*
 * Drives a full-screen now-playing screen: a pager with one page per queued song, transport
 * buttons, a seek bar with a floating time indicator, a wave visualizer, a sleep timer and
 * option-menu dialogs. Every view is filled from one of two sources: when common.isRunning() it
 * asks the live music service, otherwise it reads saved preferences such as the current position,
 * durations, and repeat and shuffle modes. A broadcast receiver, registered in onStart and removed
 * in onStop, moves the pager and resets the seek bar and icons when the service announces a
 * change. The uiHandler runs progressUpdater and sleepTimerTask once a second. Song changes reach
 * the service through the pager: code sets the pager's current item, and onPageScrolled then asks
 * the service to play that index.
 */
package com.welvirel.tl.ss.music.nowPlaying;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.ViewPager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.appbar.AppBarLayout;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.activities.SongListFragment;
import com.welvirel.tl.ss.music.animations.ViewScaleAnimation;
import com.welvirel.tl.ss.music.dialogs.ArtDialog;
import com.welvirel.tl.ss.music.edge.model.visuaeffect.wave.MusicVisualizerWave;
import com.welvirel.tl.ss.music.edge.provider.SettingsStore;
import com.welvirel.tl.ss.music.edge.service.MainService;
import com.welvirel.tl.ss.music.support.activity.helper.ActivityHelper;
import com.welvirel.tl.ss.music.helpers.screen.BackgroundImageTask;
import com.welvirel.tl.ss.music.support.screen.ScreenUtils;
import com.welvirel.tl.ss.music.launcherActivity.MainActivity;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.services.MusicService;
import com.welvirel.tl.ss.music.util.MediaUtils;
import com.welvirel.tl.ss.music.utils.Preferences;
import com.welvirel.tl.sspro.music.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class NowPlayingActivity extends AppCompatActivity {

    private ImageButton nextButton;
    private ImageButton previousButton;
    private ImageButton shuffleButton;
    private ImageButton repeatButton;
    private ImageView playPauseButton;
    private SeekBar seekBar;
    /**
     * Created in setupPlaylistPager and handed back to the pager whenever the queue changes, so
     * the pager rebuilds its pages; set to null in onDestroy.
     */
    public PlaylistPagerAdapter playlistAdapter;
    /**
     * Dim layer over the background image; applyBackground sets its alpha to 0.6 or to a stored
     * percentage.
     */
    View backgroundView;
    ImageView backgroundImage;
    private TextView currentTimeText, sleepTimerText, totalTimeText, seekBarIndicatorText;
    private Toolbar toolbar;
    private Context context;
    private AppBarLayout appBarLayout;
    private ConstraintLayout controlsHeaderLayout;
    private CardView seekBarIndicatorParent;
    /**
     * Opened from the search menu item. onBackPressed dismisses it before anything else, and the
     * receiver refreshes its list while it is non-null.
     */
    private ArtDialog bottomSheet;
    /**
     * Seconds left on the sleep timer. A value above 0 means a countdown is running;
     * sleepTimerTask lowers it and Stop sets it to 0.
     */
    private int sleepTimerRemaining;
    /**
     * Mirrors the fragments added by pushDrawerFragment, with the newest last; onBackPressed
     * closes and removes the last one while the back stack is not empty.
     */
    private ArrayList<Fragment> drawerFragments;
    /**
     * Swiping is turned off in onCreate, so this pager moves only through setCurrentItem calls
     * from the buttons, the receiver and the refresh methods.
     */
    private NotScrollViewPager playlistPager;

    /**
     * Created in onCreate on the main thread. progressUpdater, sleepTimerTask,
     * hideSeekIndicatorTask and the delayed playSongAt calls all run on it.
     */
    private Handler uiHandler;
    /**
     * The application object, cast in onCreate; its isRunning() decides whether values come from
     * the live service or from saved preferences.
     */
    private Common common;
    private ActivityHelper activityHelper = new ActivityHelper();
    /**
     * Snapshot of the play queue, taken from the service when it runs and from the music library
     * otherwise; replaced by the shuffle task and by refreshQueue.
     */
    public ArrayList<Song> queueSongs;
    private MusicVisualizerWave waveVisualizer;
    /**
     * Time of the last accepted Next tap, from SystemClock.elapsedRealtime(); it starts at 0.
     */
    private long lastSkipTime;


    /**
     * Swaps the button image to the pause icon mid-animation. The button first shrinks to nothing
     * in 150 ms with acceleration, then grows back in 150 ms with deceleration, 300 ms in all.
     * Both scales pivot on the button centre, which is half its width and height in integer
     * pixels, so a 48 px button pivots at 24.
     */
    private void animateToPauseIcon() {
        ScaleAnimation scaleOut = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, playPauseButton.getWidth() / 2, playPauseButton.getHeight() / 2);
        scaleOut.setDuration(150);
        scaleOut.setInterpolator(new AccelerateInterpolator());


        final ScaleAnimation scaleIn = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, playPauseButton.getWidth() / 2, playPauseButton.getHeight() / 2);
        scaleIn.setDuration(150);
        scaleIn.setInterpolator(new DecelerateInterpolator());


        scaleOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The image is changed only once the button is scaled to zero, so the icon swap is
                // never seen at partial size.
                playPauseButton.setImageResource(R.drawable.music_pause);


                // Chains the grow-back half from inside the shrink listener, so the two halves
                // always run in order.
                playPauseButton.startAnimation(scaleIn);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        scaleIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @SuppressLint("ResourceType")
            @Override
            public void onAnimationEnd(Animation animation) {
                playPauseButton.setId(R.drawable.music_pause);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });


        playPauseButton.startAnimation(scaleOut);

    }


    /**
     * Picks the background in a fixed order once a stored alpha exists: a drawable resource id
     * above 0, then a non-empty image URI loaded by Picasso, then stored bitmap bytes, and last
     * the image made by BackgroundImageTask. It runs from onResume, so a setting changed elsewhere
     * shows when the screen returns.
     */
    private void applyBackground() {

        // Custom backgrounds apply only when "welvirel_prover" is "true". Every other path uses
        // alpha 0.6 and BackgroundImageTask.
        if (SettingsStore.getString(NowPlayingActivity.this, "welvirel_prover").equalsIgnoreCase("true")) {


            try {
                // Values at or below NOT_SET fall back to the default alpha. Otherwise the stored
                // int is a percentage: 75 gives alpha 0.75.
                if (SettingsStore.getInt(this, "ALPHA_NOW_LAYOUT") > SettingsStore.NOT_SET) {
                    backgroundView.setAlpha((float) SettingsStore.getInt(this, "ALPHA_NOW_LAYOUT") / 100);
                    if (SettingsStore.getInt(this, "IMAGE_NOW_LAYOUT") > 0) {

                        // The stored int is passed straight to setImageResource as a drawable id.
                        backgroundImage.setImageResource(SettingsStore.getInt(this, "IMAGE_NOW_LAYOUT"));
                    } else if (!SettingsStore.getString(NowPlayingActivity.this, "IMAGE_NOW_LAYOUT_URI").equalsIgnoreCase("")) {
                        Uri uri = Uri.parse(SettingsStore.getString(NowPlayingActivity.this, "IMAGE_NOW_LAYOUT_URI"));
                        Picasso.get().load(uri).into(backgroundImage);
                    } else if (SettingsStore.getBytes(this, "IMAGE_NOW_LAYOUT_BITMAP") != null) {


                        // ScreenUtils.toBitmap turns the stored bytes back into a bitmap for the
                        // view.
                        backgroundImage.setImageBitmap(ScreenUtils.toBitmap(SettingsStore.getBytes(this, "IMAGE_NOW_LAYOUT_BITMAP")));
                    } else {
                        new BackgroundImageTask(NowPlayingActivity.this, backgroundImage).execute();
                    }
                } else {
                    backgroundView.setAlpha(0.6f);
                    new BackgroundImageTask(NowPlayingActivity.this, backgroundImage).execute();
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Any exception in the custom path ends here, with the same 0.6 alpha and
                // generated image as the plain path.
                backgroundView.setAlpha(0.6f);
                new BackgroundImageTask(NowPlayingActivity.this, backgroundImage).execute();
            }
        } else {


            backgroundView.setAlpha(0.6f);
            new BackgroundImageTask(NowPlayingActivity.this, backgroundImage).execute();
        }
    }


    /**
     * Mode 0 shows the off icon; every other stored value shows the on icon.
     */
    private void updateShuffleIcon() {

        if (Preferences.getInstance().getInt(Preferences.PrefKey.SHUFFLE_MODE, 0) == 0)
            shuffleButton.setImageResource(R.drawable.shuff_off);
        else
            shuffleButton.setImageResource(R.drawable.shuff_on);
    }

    /**
     * Builds the pager adapter and jumps to the current song without animation. The pager is set
     * INVISIBLE and then a 600 ms ViewScaleAnimation scales it from 0 to full size. The offscreen
     * limit starts at 1, so only the current page and one neighbour on each side are built at
     * first; one second later it rises to 5.
     */
    private void setupPlaylistPager() {
        try {
            playlistPager.setVisibility(View.INVISIBLE);
            playlistAdapter = new PlaylistPagerAdapter(this, getSupportFragmentManager());
            playlistPager.setAdapter(playlistAdapter);
            playlistPager.setOffscreenPageLimit(1);
            playlistPager.addOnPageChangeListener(pageChangeListener);
            if (common.isRunning()) {

                // The live service's index is used while it runs, so the page matches the song
                // actually loaded.
                playlistPager.setCurrentItem(common.getMusicService().getCurrentSongIndex(), false);
            } else {

                // Without a running service, the last saved position chooses the page, with 0 when
                // none was saved.
                int nowPlayingPosition = Preferences.getInstance().getInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0);
                playlistPager.setCurrentItem(nowPlayingPosition, false);

            }

            new ViewScaleAnimation(playlistPager, 600, 0f, 1.0f, new DecelerateInterpolator(2.0f)).start();
        } catch (Exception e) {
            // Failures are only printed; the page-limit raise below is still scheduled.
            e.printStackTrace();
        }


        // Runs one second later even if the setup above threw.
        new Handler().postDelayed(() -> raisePageLimit(), 1000);

    }

    /**
     * Keeps up to five built pages on each side of the current one.
     */
    private void raisePageLimit() {
        playlistPager.setOffscreenPageLimit(5);

    }

    /**
     * Cycles REPEAT_MODE 0 to 1 to 2 and back to 0; mode 3 goes straight to 0. Modes 0, 1 and 2
     * show the off, repeat and repeat-once icons. The count panel is hidden before the mode
     * changes, and MainService is told to refresh its own UI after every change.
     */
    private void onRepeatClicked(View v) {

        // updateRepeatInfo shows the count panel only while NEED_COUNT is true, so clearing it
        // first hides the panel on any tap.
        Preferences.getInstance().putBoolean(Preferences.PrefKey.NEED_COUNT, false);
        updateRepeatInfo();
        // loop through the various repeat modes
        if (Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE, 0) == 0) {
            Preferences.getInstance().putInt(Preferences.PrefKey.REPEAT_MODE, 1);
        } else if (Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE, 0) == 1) {
            Preferences.getInstance().putInt(Preferences.PrefKey.REPEAT_MODE, 2);


        } else if (Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE, 0) == 2) {
            Preferences.getInstance().putInt(Preferences.PrefKey.REPEAT_MODE, 0);

            // Leaving repeat-one also sends ACTION_TURNOFF_LOOP to MusicService, so the service
            // stops looping the current track.
            Intent intent = new Intent(getApplicationContext(), MusicService.class);
            intent.setAction(MusicService.ACTION_TURNOFF_LOOP);
            this.startService(intent);


        } else if (Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE, 0) == 3) {

            // The A-B range is held by the service and is cleared there before the mode returns to
            // 0.
            common.getMusicService().clearAbRepeat();

            Preferences.getInstance().putInt(Preferences.PrefKey.REPEAT_MODE, 0);
        }


        // repeat button image


        updateRepeatIcon();

        // Every mode change ends with the UP_DATE_SV_UI action sent to MainService.
        Intent intent = new Intent(getApplicationContext(), MainService.class);
        intent.setAction("UP_DATE_SV_UI");
        startService(intent);

    }

    /**
     * Updates the icon from the state before the toggle runs: if playing, it shows the play icon
     * and stops progress updates; if paused or not running, it shows the pause icon and starts
     * progress updates after 500 ms or 1500 ms. The toggle itself then runs on a background
     * AsyncTask. If progressUpdater throws when it first runs, the loop ends, because its repost
     * comes after the reads.
     */
    private void onPlayPauseClicked(View v) {

        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);


        if (common.isRunning()) {
            if (common.getMusicService().isPlaying()) {
                animateToPlayIcon();
                uiHandler.removeCallbacks(progressUpdater);

            } else {
                animateToPauseIcon();
                uiHandler.postDelayed(progressUpdater, 500);

            }
        } else {
            animateToPauseIcon();
            uiHandler.postDelayed(progressUpdater, 1500);
        }


        // togglePlayback runs off the main thread; by then the icon has already changed.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                common.getAppCache().togglePlayback();
                return null;
            }
        }.execute();

    }

    /**
     * Moves the pager one page forward and lets onPageScrolled start the song. With 10 songs and
     * page 9 current, next is 10, which is not below the count of 10, so repeat mode 1 wraps to
     * page 0 without animation and any other mode shows a toast.
     */
    private void onNextClicked(View v) {



        // Ignore repeated taps within 1.5 seconds.
        if (SystemClock.elapsedRealtime() - lastSkipTime < 1500) return;
        // The timestamp is updated only for taps that pass, so the 1.5 s window counts from the
        // last accepted tap.
        lastSkipTime = SystemClock.elapsedRealtime();


        int next = playlistPager.getCurrentItem() + 1;
        if (next < playlistAdapter.getCount()) {
            playlistPager.setCurrentItem(next, true);

        } else if (Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE, 0) == 1) {
            playlistPager.setCurrentItem(0, false);

        } else {
            Toast.makeText(context, R.string.no_songs_to_skip_to, Toast.LENGTH_SHORT).show();
        }

    }


    /**
     * Shrinks the seek-time indicator from 0.9 to 0 over 300 ms; it runs through
     * hideSeekIndicatorTask one second after a drag ends.
     */
    private void hideSeekIndicator() {
        new ViewScaleAnimation(seekBarIndicatorParent, 300, 0.9f, 0.0f, null).start();
    }


    /**
     * The toolbar arrow goes through onBackPressed, so it follows the same order of closing steps
     * as the back key.
     */
    private void onNavigationClicked(View v) {
        onBackPressed();
    }


    /**
     * Removing the callback drops the pending tick, and the 0 makes the next dialog open in
     * set-time mode.
     */
    private void onSleepTimerStopClicked(DialogInterface dialogInterface, int which) {
        uiHandler.removeCallbacks(sleepTimerTask);
        sleepTimerRemaining = 0;
    }


    /**
     * Acts only when the switch turns off; turning it on does nothing here. Off clears NEED_COUNT,
     * sets REPEAT_MODE to 0, updates the icon and MainService, and fades the panel to alpha 0 over
     * 500 ms.
     */
    private void onRepeatSwitchChanged(LinearLayout linearLayout, CompoundButton compoundButton, boolean isChecked) {
        if (!isChecked) {
            Preferences.getInstance().putBoolean(Preferences.PrefKey.NEED_COUNT, false);
            Preferences.getInstance().putInt(Preferences.PrefKey.REPEAT_MODE, 0);

            updateRepeatIcon();

            Intent intent = new Intent(getApplicationContext(), MainService.class);
            intent.setAction("UP_DATE_SV_UI");
            startService(intent);
            linearLayout.animate().alpha(0f).setDuration(500).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // GONE is set only when the fade ends, so the panel fades out before it leaves
                    // the layout.
                    linearLayout.setVisibility(View.GONE);

                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });


        }
    }

    View.OnClickListener repeatClickListener = (View v) -> onRepeatClicked(v);
    /**
     * Shows a style picker with a preview. The radio button preselected depends on two stored
     * settings. Row clicks change only the radio buttons and the preview image.
     */
    private void showStyleDialog() {
        View alertLayout = View.inflate(this, R.layout.dialog_style_now, null);
        LinearLayout styleCircle = alertLayout.findViewById(R.id.style_circle);
        LinearLayout styleFull = alertLayout.findViewById(R.id.style_full);

        RadioButton radioFull = alertLayout.findViewById(R.id.radio_full);
        RadioButton radioCircle = alertLayout.findViewById(R.id.radio_circle);


        TextView textNext = alertLayout.findViewById(R.id.next_button);

        ImageView previewImage = alertLayout.findViewById(R.id.preview_layout1);
        textNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Next finishes the whole activity, not just the dialog.
                finish();

            }
        });


        // Full style is preselected only when "welvirel_prover" is "true" and STYLE_NOW is 1.
        // Otherwise circle style is shown.
        if (SettingsStore.getString(NowPlayingActivity.this, "welvirel_prover").equalsIgnoreCase("true") && SettingsStore.getInt(getApplicationContext(), "STYLE_NOW") == 1) {
            radioFull.setChecked(true);
            previewImage.setImageResource(R.drawable.def3);
        } else {
            radioCircle.setChecked(true);
            previewImage.setImageResource(R.drawable.def2);

        }
        styleFull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The radio buttons are set by hand from the row clicks, so exactly one stays
                // checked and matches its preview: def3 for full and def2 for circle.
                radioFull.setChecked(true);
                radioCircle.setChecked(false);
                previewImage.setImageResource(R.drawable.def3);

            }
        });
        styleCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                radioFull.setChecked(false);
                radioCircle.setChecked(true);
                previewImage.setImageResource(R.drawable.def2);

            }
        });


        // No dialog buttons are added; the layout's Next text is the only action.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(alertLayout);

        builder.show();
    }


    /**
     * Flips SHUFFLE_MODE between 0 and 1. The preference is written whether or not the service
     * runs, but the queue is only reordered, through shuffleSongs or unshuffleSongs, while it
     * runs. Since the page order changes, the queue is then reloaded off the main thread and the
     * pager is rebuilt on it.
     */
    View.OnClickListener shuffleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (Preferences.getInstance().getInt(Preferences.PrefKey.SHUFFLE_MODE, 0) == 0) {

                if (common.isRunning()) {
                    common.getMusicService().shuffleSongs();
                }

                Preferences.getInstance().putInt(Preferences.PrefKey.SHUFFLE_MODE, 1);


            } else {
                if (common.isRunning()) {
                    common.getMusicService().unshuffleSongs();
                }

                Preferences.getInstance().putInt(Preferences.PrefKey.SHUFFLE_MODE, 0);
            }

            // update the ImageButton
            updateShuffleIcon();
            // doInBackground only fetches the queue; the view work is kept in onPostExecute, which
            // runs on the main thread.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    if (common.isRunning()) {
                        // Displayed playlist
                        queueSongs = common.getMusicService().getQueue();
                    } else {
                        queueSongs = common.getMusicLibrary().getQueue();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);


                    // Setting the adapter again makes the pager drop and rebuild its pages. The
                    // jump that follows lands on the service's own index, so onPageScrolled sees
                    // no difference and does not start another song.
                    playlistPager.setAdapter(playlistAdapter);
                    if (common.isRunning()) {
                        playlistPager.setCurrentItem(common.getMusicService().getCurrentSongIndex(), false);
                    } else {

                        int nowPlayingPosition = Preferences.getInstance().getInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0);
                        playlistPager.setCurrentItem(nowPlayingPosition, false);

                    }


                }
            }.execute();
            // MainService gets UP_DATE_SV_UI right away, without waiting for the queue reload.
            Intent intent = new Intent(getApplicationContext(), MainService.class);
            intent.setAction("UP_DATE_SV_UI");
            startService(intent);

        }
    };


    /**
     * Copies the player position to the screen and reposts itself every second. The seek bar works
     * in whole seconds and the text in milliseconds: 83,500 ms gives progress 83 and text
     * formatted from 83,500. Any exception ends the loop, because the repost is never reached.
     */
    public Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            //update seekbar here
            try {
                int currentPosition = common.getMusicService().getMediaPlayer().getCurrentPosition();
                Log.d("currentPosition", " = " + currentPosition);
                seekBar.setProgress(currentPosition / 1000);

                currentTimeText.setText(Common.formatDuration(currentPosition));

                uiHandler.postDelayed(this, 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @SuppressLint("StaticFieldLeak")
    View.OnClickListener playPauseClickListener = (View v) -> onPlayPauseClicked(v);

    /**
     * Unlike Next, there is no debounce and no wrap to the end, even in repeat mode 1; on page 0
     * the pager simply stays on 0.
     */
    View.OnClickListener previousClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Show previous song from queue.


            int previous = playlistPager.getCurrentItem() - 1;
            //means we havent reached the start of the que yet
            if (previous > -1) {
                playlistPager.setCurrentItem(previous, true);
            } else {
                //Go back to the start of the queue
                playlistPager.setCurrentItem(0, false);
            }


        }
    };

    View.OnClickListener nextClickListener = (View v) -> onNextClicked(v);

    /**
     * Handles four extras, checked in order, so only the first one present acts. JUST_UPDATE_UI
     * marks a new song, EXTRA_PLAY_PAUSE matches the icon, progress loop and visualizer to the
     * real play state, UP_DATE_NOWACTIVITY_UI refreshes the repeat and shuffle controls, and
     * CHANGE_LIST_SONG rebuilds the queue pages.
     */
    BroadcastReceiver playbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.hasExtra("JUST_UPDATE_UI")) {
                try {
                    int nowPlayingPosition = common.getMusicService().getCurrentSongIndex();

                    // The pager moves to the service's own index, so onPageScrolled finds it equal
                    // to the current song and does not replay it.
                    playlistPager.setCurrentItem(nowPlayingPosition, true);

                    // Duration is in milliseconds and the bar in seconds: 245,900 ms gives a
                    // maximum of 245.
                    seekBar.setMax(common.getMusicService().getMediaPlayer().getDuration() / 1000);
                    seekBar.setProgress(0);
                    totalTimeText.setText(Common.formatDuration(common.getMusicService().getMediaPlayer().getDuration()));

                    if (bottomSheet != null) {
                        bottomSheet.getAdapter().notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs even when the block above threw, as do the icon change and the seek to 0
                // below.
                uiHandler.post(progressUpdater);

                playPauseButton.setImageResource(R.drawable.music_pause);
                // With a running service, each JUST_UPDATE_UI sets the player back to the start of
                // the track.
                if (common.isRunning()) common.getMusicService().getMediaPlayer().seekTo(0);


            } else if (intent.hasExtra(MusicService.EXTRA_PLAY_PAUSE)) {
                if (common.isRunning()) {
                    if (common.getMusicService().isPlaying()) {
                        playPauseButton.setImageResource(R.drawable.music_pause);
                        uiHandler.post(progressUpdater);
                        waveVisualizer.start();


                    } else {
                        playPauseButton.setImageResource(R.drawable.music_play);
                        uiHandler.removeCallbacks(progressUpdater);

                        waveVisualizer.stop();

                    }

                }


            } else if (intent.hasExtra("UP_DATE_NOWACTIVITY_UI")) {
                updateRepeatIcon();
                updateShuffleIcon();
                updateRepeatInfo();

            } else if (intent.hasExtra("CHANGE_LIST_SONG")) {
                refreshQueue();
            }
        }
    };

    /**
     * The queue is reloaded only while the service runs; otherwise the existing queueSongs is
     * kept. The adapter is then notified and set again, and the page is restored without
     * animation.
     */
    public void refreshQueue() {
        if (common.isRunning()) {
            // Displayed playlist
            queueSongs = common.getMusicService().getQueue();
        }
        playlistAdapter.notifyDataSetChanged();
        playlistPager.setAdapter(playlistAdapter);
        if (common.isRunning()) {
            playlistPager.setCurrentItem(common.getMusicService().getCurrentSongIndex(), false);
        } else {

            int nowPlayingPosition = Preferences.getInstance().getInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0);
            playlistPager.setCurrentItem(nowPlayingPosition, false);

        }
    }

    /**
     * Turns settled page moves into playback. When scrolling stops (offset 0) on a page other than
     * the service's current index, and the queue does not hold exactly one song, playSongAt is
     * posted for 200 ms later. With current index 3, Next scrolls to 4; at rest 4 differs from 3,
     * so song 4 is played.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(final int position, float positionOffset, int positionOffsetPixels) {
            if (common.isRunning() && common.getMusicService().getQueue().size() != 1) {
                if (positionOffset == 0 && position != common.getMusicService().getCurrentSongIndex()) {
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            common.getMusicService().playSongAt(position);
                        }
                    }, 200);
                }

            }


        }

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }


    };

    /**
     * Removed when a new drag starts, so the indicator stays up while the user is still seeking.
     */
    private Runnable hideSeekIndicatorTask = () -> hideSeekIndicator();

    /**
     * While the service reports it is prepared, every progress change resets the maximum from the
     * track duration, and a drag by the user shows the target time: progress 75 is shown as 75,000
     * ms formatted. Any exception is printed and ignored.
     */
    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            try {

                if (common.getMusicService().isPrepared()) {
                    seekBar.setMax(common.getMusicService().getMediaPlayer().getDuration() / 1000);
                    if (fromUser) {
                        // Display the time at which the user has dragged the handle into the textview
                        seekBarIndicatorText.setText(Common.formatDuration(seekBar.getProgress() * 1000));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Remove the runnable from being called while seeking
            uiHandler.removeCallbacks(hideSeekIndicatorTask);
            // Reveal the circular indicator for the seek time
            seekBarIndicatorParent.setVisibility(View.VISIBLE);
        }

        @Override
        public void onStopTrackingTouch(final SeekBar seekBar) {

            int progress = seekBar.getProgress();
            // Progress is in seconds and the player seeks in milliseconds: 90 becomes 90,000.
            // Without a running service the value is only persisted, in milliseconds, and shown.
            if (common.isRunning()) {
                common.getMusicService().getMediaPlayer().seekTo(progress * 1000);
            } else {
                Preferences.getInstance().putInt(Preferences.PrefKey.SONG_CURRENT_SEEK_DURATION,(progress * 1000));
                currentTimeText.setText(Common.formatDuration(seekBar.getProgress() * 1000));

            }
            // The indicator hides one second after release; a new touch within that second cancels
            // the hide.
            uiHandler.postDelayed(hideSeekIndicatorTask, 1000);
        }
    };

    /**
     * Counts down once a second. The text changes only after sleepTimerText has been bound by
     * opening the dialog while a countdown runs. onPause removes only progressUpdater, so the
     * countdown keeps going while the activity is paused.
     */
    private Runnable sleepTimerTask = new Runnable() {
        @Override
        public void run() {
            sleepTimerRemaining--;
            if (sleepTimerText != null)
                sleepTimerText.setText(MediaUtils.formatTime(context, sleepTimerRemaining));
            // The next tick is posted before the zero check; removeCallbacks below then drops it,
            // so nothing is left pending at 0.
            uiHandler.postDelayed(this, 1000);

            // At zero playback pauses if the service runs, a toast is shown and the ticking ends. A
            // time of 0 ends on the first tick.
            if (sleepTimerRemaining <= 0) {
                if (common.isRunning()) common.getAppCache().pause();
                Toast.makeText(context, R.string.paused_by_timer, Toast.LENGTH_SHORT).show();
                uiHandler.removeCallbacks(this);
            }
        }
    };


    /**
     * Used by onResume when nothing is playing. It rebuilds the pages through refreshQueue and
     * fills the times and seek bar from saved millisecond values: a total of 200,000 gives a
     * maximum of 200, and a current value of 61,000 gives progress 61.
     */
    private void refreshAllViews() {

        updateRepeatIcon();
        updateShuffleIcon();
        refreshQueue();
        updateRepeatInfo();
        totalTimeText.setText(Common.formatDuration(Preferences.getInstance().getInt(Preferences.PrefKey.SONG_TOTAL_SEEK_DURATION, 0)));
        currentTimeText.setText(Common.formatDuration(Preferences.getInstance().getInt(Preferences.PrefKey.SONG_CURRENT_SEEK_DURATION, 0)));
        seekBar.setMax(Preferences.getInstance().getInt(Preferences.PrefKey.SONG_TOTAL_SEEK_DURATION, 0)  / 1000);
        seekBar.setProgress(Preferences.getInstance().getInt(Preferences.PrefKey.SONG_CURRENT_SEEK_DURATION, 0) / 1000);

    }

    /**
     * Used by onResume while playing. It only repositions the pager and does not rebuild it.
     * progressUpdater is posted before this runs and executes after onResume returns, so the saved
     * current time shown here is soon replaced with the player's position.
     */
    private void refreshPlayerState() {
        updateRepeatIcon();
        updateShuffleIcon();
        updateRepeatInfo();
        if (common.isRunning()) {

            playlistPager.setCurrentItem(common.getMusicService().getCurrentSongIndex(), false);
        } else {

            int nowPlayingPosition = Preferences.getInstance().getInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0);
            playlistPager.setCurrentItem(nowPlayingPosition, false);

        }
        totalTimeText.setText(Common.formatDuration(Preferences.getInstance().getInt(Preferences.PrefKey.SONG_TOTAL_SEEK_DURATION, 0)));
        currentTimeText.setText(Common.formatDuration(Preferences.getInstance().getInt(Preferences.PrefKey.SONG_CURRENT_SEEK_DURATION, 0)));
        seekBar.setMax(Preferences.getInstance().getInt(Preferences.PrefKey.SONG_TOTAL_SEEK_DURATION, 0)  / 1000);
        seekBar.setProgress(Preferences.getInstance().getInt(Preferences.PrefKey.SONG_CURRENT_SEEK_DURATION, 0)  / 1000);
    }

    /**
     * Mirror of animateToPauseIcon: the same 150 ms shrink and grow around the button centre,
     * ending on the play icon.
     */
    private void animateToPlayIcon() {
        ScaleAnimation scaleOut = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, playPauseButton.getWidth() / 2, playPauseButton.getHeight() / 2);
        scaleOut.setDuration(150);
        scaleOut.setInterpolator(new AccelerateInterpolator());


        final ScaleAnimation scaleIn = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, playPauseButton.getWidth() / 2, playPauseButton.getHeight() / 2);
        scaleIn.setDuration(150);
        scaleIn.setInterpolator(new DecelerateInterpolator());


        scaleOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                playPauseButton.setImageResource(R.drawable.music_play);

                playPauseButton.startAnimation(scaleIn);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        scaleIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @SuppressLint("ResourceType")
            @Override
            public void onAnimationEnd(Animation animation) {
                playPauseButton.setId(R.drawable.music_play);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        playPauseButton.startAnimation(scaleOut);
    }

    /**
     * Modes 2 and 3 share the repeat-once icon; a value outside 0 to 3 leaves the icon as it is.
     */
    public void updateRepeatIcon() {

        if (Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE, 0) == 0)
            repeatButton.setImageResource(R.drawable.repeat_off);
        else if (Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE, 0) == 2)
            repeatButton.setImageResource(R.drawable.repeat_once);
        else if (Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE, 0) == 1)
            repeatButton.setImageResource(R.drawable.repeat);
        else if (Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE, 0) == 3)
            repeatButton.setImageResource(R.drawable.repeat_once);
    }

    public void showSleepTimerDialog() {
        // While a countdown is active the dialog shows it, and Stop clears both the pending tick
        // and the remaining time. Otherwise the dialog sets a countdown in minutes.
        if (sleepTimerRemaining > 0) {
            View alertLayout = getLayoutInflater().inflate(R.layout.dialog_timer, null);

            LinearLayout setTimeLayout = alertLayout.findViewById(R.id.settime_layout);
            setTimeLayout.setVisibility(View.GONE);
            LinearLayout timeLayout = alertLayout.findViewById(R.id.time_count_layout);
            timeLayout.setVisibility(View.VISIBLE);
            LinearLayout serviceLayout = alertLayout.findViewById(R.id.button_on_service);
            serviceLayout.setVisibility(View.GONE);
            // Binding sleepTimerText here makes each sleepTimerTask tick write the remaining time
            // into this open dialog.
            sleepTimerText = alertLayout.findViewById(R.id.text_view_timer_dialog);

            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setView(alertLayout);
            dialog.setPositiveButton(R.string.stop, (dialogInterface, which) -> onSleepTimerStopClicked(dialogInterface, which));
            dialog.setNegativeButton(android.R.string.no, (dialogInterface, which) -> {

            });
            dialog.show();

        } else {
            // Minutes become the seconds of the countdown.
            MediaUtils.showSetTimerDialog(this, minutes -> {
                sleepTimerRemaining = minutes * 60;
                // The first tick runs right away and subtracts at once: 15 minutes give 900, shown
                // as 899 after that tick, and the pause comes on the 900th tick.
                uiHandler.post(sleepTimerTask);
            });
        }
    }

    /**
     * Shows the repeat-count panel only when NEED_COUNT is true and REPEAT_MODE is not 0;
     * otherwise it is GONE. The title shows REPEAT_COUNT for modes 1 to 3, and any other mode
     * leaves it unchanged.
     */
    public void updateRepeatInfo() {
        LinearLayout linearLayout = findViewById(R.id.repeat_layout);
        if (Preferences.getInstance().getBoolean(Preferences.PrefKey.NEED_COUNT, false))
            if (Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE, 0) != 0) {

                // Alpha goes back to 1 because onRepeatSwitchChanged fades the panel to 0 before
                // hiding it.
                linearLayout.setAlpha(1);
                linearLayout.setVisibility(View.VISIBLE);

                TextView titleRepeat = findViewById(R.id.title_repeat);

                int repeatMode = Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE, 0);
                int count = Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_COUNT, 0);

                if (repeatMode == 1)
                    titleRepeat.setText("Repeat playlist: " + count + "(times)");
                else if (repeatMode == 2)
                    titleRepeat.setText("Repeat one: " + count + "(times)");
                else if (repeatMode == 3)
                    titleRepeat.setText("Repeat AB: " + count + "(times)");

                final SwitchCompat switchRepeat = findViewById(R.id.on_off_repeat);
                // setChecked runs before the new listener is attached, and the old listener
                // ignores true, so showing the panel again does not turn repeat off.
                switchRepeat.setChecked(true);
                switchRepeat.setOnCheckedChangeListener((compoundButton, isChecked) -> onRepeatSwitchChanged(linearLayout, compoundButton, isChecked));
            } else
                linearLayout.setVisibility(View.GONE);

        else {
            linearLayout.setVisibility(View.GONE);
        }

    }


    /**
     * Closes in a fixed order, one step per press: an open bottom sheet first, then the newest
     * drawer fragment while the back stack has entries, and only then the activity itself with a
     * fade and slide transition.
     */
    @Override
    public void onBackPressed() {
        if (bottomSheet != null && bottomSheet.isAdded()) {
            bottomSheet.dismiss();
            bottomSheet = null;
            return;
        }
        try {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                // Takes the newest entry of drawerFragments. closeFragment is called only for
                // SongListFragment and NowPlayingFragment, but every fragment type is removed from
                // the list.
                Fragment fragment = drawerFragments.get(drawerFragments.size() - 1);

                if (fragment instanceof SongListFragment) {
                    ((SongListFragment) fragment).closeFragment();
                }
                if (fragment instanceof NowPlayingFragment) {
                    ((NowPlayingFragment) fragment).closeFragment();
                }

                drawerFragments.remove(fragment);
                return;
            }
        } catch (Exception e) {
            // An empty drawerFragments list makes get(-1) throw; the press then falls through to
            // finishing the activity.
            e.printStackTrace();
        }
        activityHelper.detach();


        // MainActivity is started before finishing only when the launching intent carries
        // LAUNCHED_FROM_NOTIFICATION as true.
        if (getIntent().getBooleanExtra("LAUNCHED_FROM_NOTIFICATION", false)) {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.slide_to_left);

    }

    /**
     * The order matters: common and queueSongs are set before setupPlaylistPager reads them,
     * uiHandler and playlistPager exist before it runs, and every control is found before its
     * listener is attached.
     */
    @SuppressLint("RestrictedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityHelper.bindActivity(this);
        setContentView(R.layout.activity_now_playing_2);
        backgroundView = findViewById(R.id.view_bg);
        backgroundImage = findViewById(R.id.image_bg);
        drawerFragments = new ArrayList<>();
        context = getApplicationContext();
        // The application context is cast to Common, the object that knows whether the service
        // runs and holds the library and cache.
        common = ((Common) context);
        if (common.isRunning()) {

            // Display this queue
            queueSongs = common.getMusicService().getQueue();
        } else {
            queueSongs = common.getMusicLibrary().getQueue();
        }
        uiHandler = new Handler();
        playlistPager = findViewById(R.id.nowPlayingPlaylistPager);
        playlistPager.setPagingEnabled(false); // disable swiping through the playlist


        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener((View v) -> onNavigationClicked(v));

        appBarLayout = findViewById(R.id.id_toolbar_container);
        seekBarIndicatorParent = findViewById(R.id.seekbarIndicatorParent);
        seekBarIndicatorText = findViewById(R.id.seekbarIndicatorText);
        seekBar = findViewById(R.id.nowPlayingSeekBar);
        currentTimeText = findViewById(R.id.duration_text_now);
        totalTimeText = findViewById(R.id.duration_text_now_sum);

        // Pushes the toolbar below the status bar, since onResume makes the window fullscreen.
        int verticalMargin = Common.getStatusBarHeight(this);
        RelativeLayout.LayoutParams appBarLayoutParams = (RelativeLayout.LayoutParams) appBarLayout.getLayoutParams();
        appBarLayoutParams.topMargin = verticalMargin;
        appBarLayoutParams.bottomMargin = 0;
        appBarLayout.setLayoutParams(appBarLayoutParams);

        playPauseButton = findViewById(R.id.playPauseButton);
        nextButton = findViewById(R.id.nextButton);
        previousButton = findViewById(R.id.previousButton);
        shuffleButton = findViewById(R.id.shuffleButton);
        repeatButton = findViewById(R.id.repeatButton);

        controlsHeaderLayout = findViewById(R.id.now_playing_controls_header_parent);

        controlsHeaderLayout.setVisibility(View.VISIBLE);

        // When a navigation bar height is returned, the controls get that height as a bottom
        // margin.
        int navigationBarHeight = ScreenUtils.getNavigationBarHeight(this);
        if (navigationBarHeight != 0) {
            // Lift the control buttons by the returned height.
            RelativeLayout.LayoutParams controlsHeaderParams = (RelativeLayout.LayoutParams) controlsHeaderLayout.getLayoutParams();
            controlsHeaderParams.setMargins(0, 0, 0, navigationBarHeight);
            controlsHeaderLayout.setLayoutParams(controlsHeaderParams);
        }
        setupPlaylistPager();
        waveVisualizer = findViewById(R.id.wave_visua_wave);

        seekBar.setOnSeekBarChangeListener(seekBarListener);
        playPauseButton.setOnClickListener(playPauseClickListener);
        nextButton.setOnClickListener(nextClickListener);
        previousButton.setOnClickListener(previousClickListener);
        shuffleButton.setOnClickListener(shuffleClickListener);
        repeatButton.setOnClickListener(repeatClickListener);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {


        getMenuInflater().inflate(R.menu.menu_now_playing, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Dropped here; the receiver is removed in onStop and the progress loop in onPause.
        playlistAdapter = null;
        if (waveVisualizer != null)
            waveVisualizer.stop();

        super.onDestroy();
        Log.d("DESTROYED", "DESTROYED");
    }

    /**
     * Handles four menu items. Any other item, or an exception in one of them, goes to the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        try {
            switch (item.getItemId()) {
                case R.id.action_search:
                    // A new ArtDialog is made on each tap and kept so that onBackPressed and the
                    // receiver can reach it.
                    bottomSheet = new ArtDialog();
                    bottomSheet.show(getSupportFragmentManager(), "BOTTOM_SHEET");
                    return true;


                case R.id.action_sleep:

                    showSleepTimerDialog();
                    return true;
                case R.id.action_volume:

                    // Volume dialog for the music stream. The bar runs from 0 to the stream
                    // maximum, and its starting value is set before the listener is attached, so
                    // opening the dialog does not change the volume.
                    View alertLayout = View.inflate(getApplicationContext(), R.layout.volume_dialog, null);
                    final AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                    int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    SeekBar volumeSeekBar = alertLayout.findViewById(R.id.volume_seekbar_sv);
                    volumeSeekBar.setMax(maxVolume);

                    volumeSeekBar.setProgress(currentVolume);

                    volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Each progress change writes the volume straight away; flags 0 means
                            // no system volume panel and no sound.
                            audioManager.setStreamVolume(
                                    AudioManager.STREAM_MUSIC,
                                    progress,
                                    0);
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }
                    });


                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setView(alertLayout);

                    builder.show();


                    return true;
                 case R.id.action_style:
                    showStyleDialog();
                    return true;

            }
        } catch (Exception e) {
            e.printStackTrace();

        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Only the progress loop stops here; the sleep timer keeps ticking.
        uiHandler.removeCallbacks(progressUpdater);
    }

    /**
     * Runs on every return to the screen. It sets immersive fullscreen, reapplies the background
     * and visualizer colour, and syncs the play state. While playing it refreshes without
     * rebuilding the pager and returns early; otherwise it stops the loop and visualizer and
     * rebuilds everything through refreshAllViews.
     */
    @Override
    protected void onResume() {
        super.onResume();


        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);


        try {
            applyBackground();
            // Any value other than "false", compared ignoring case, keeps the visualizer shown.
            if (!SettingsStore.getString(getApplicationContext(), "EFFECT_ENABLE").equalsIgnoreCase("false")) {

                // NOT_SET selects the default colour; any other stored int is used as the colour.
                if (SettingsStore.getInt(getApplicationContext(), "COLOR_EFFECT_INT") != SettingsStore.NOT_SET)
                    waveVisualizer.setColor(SettingsStore.getInt(getApplicationContext(), "COLOR_EFFECT_INT"));
                else
                    waveVisualizer.setColor(getResources().getColor(R.color.color51));




                waveVisualizer.setVisibility(View.VISIBLE);
            } else {
                waveVisualizer.setVisibility(View.GONE);
            }



            if (common.isRunning()) {


                if (common.getMusicService().isPlaying()) {
                    playPauseButton.setImageResource(R.drawable.music_pause);
                    uiHandler.post(progressUpdater);
                    waveVisualizer.start();
                    // The early return skips refreshAllViews, so the pager is not rebuilt while
                    // music plays.
                    refreshPlayerState();
                    return;

                } else {
                    playPauseButton.setImageResource(R.drawable.music_play);
                    uiHandler.removeCallbacks(progressUpdater);

                    waveVisualizer.stop();
                }
            } else {
                uiHandler.removeCallbacks(progressUpdater);
                playPauseButton.setImageResource(R.drawable.music_play);

                waveVisualizer.stop();
            }
            refreshAllViews();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MusicService.ACTION_UPDATE_NOW_PLAYING_UI);
        // Paired with onStop, so broadcasts reach the receiver only between onStart and onStop.
        registerReceiver(playbackReceiver, intentFilter);


    }

    @Override
    protected void onStop() {
        super.onStop();

        unregisterReceiver(playbackReceiver);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The same immersive flags as onResume, applied again whenever the window regains focus,
        // for example after a dialog closes.
        if (hasFocus)
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Adds the fragment over the drawer frame with a back stack entry and records it in
     * drawerFragments for onBackPressed. commit() is scheduled for later, while the list is
     * updated at once.
     */
    public void pushDrawerFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.now_playing_drawer_frame_root, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
        drawerFragments.add(fragment);

    }
}
