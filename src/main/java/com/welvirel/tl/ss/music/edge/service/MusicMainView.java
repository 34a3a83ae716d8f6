/*
 * Builds the now-playing panel: song name, album art, seek bar, playback buttons, a two-layer
 * background, dialogs and song/artist/playlist tabs. It keeps them in step with the music service
 * reached through the Context cast to Common, and with values stored in Preferences and
 * SettingsStore. initViews inflates the layout and shows the stored state; outside callers then
 * use the public update methods to refresh icons, the song name, the seek bar and the background.
 * One Handler runs the once-a-second progress ticker and the background runnables. A vertical
 * swipe or an album-art tap runs closePanel, which animates the panel away and switches static
 * views in MainService and ServiceViewPager back to the edge handle.
 */
package com.welvirel.tl.ss.music.edge.service;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import com.welvirel.tl.ss.main.SSmusicActivity;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.DialogWelvirel.SetTimePauseDialog;
import com.welvirel.tl.ss.music.DialogWelvirel.VolumDialog;
import com.welvirel.tl.ss.music.edge.model.ButtonActions;
import com.welvirel.tl.ss.music.edge.model.EaseInterpolator;
import com.welvirel.tl.ss.music.edge.model.visuaeffect.bar.MusicVisualizerCustom;
import com.welvirel.tl.ss.music.edge.provider.SettingsStore;
import com.welvirel.tl.ss.music.edge.service.tabs.ArtistTab;
import com.welvirel.tl.ss.music.edge.service.tabs.PlayListTab;
import com.welvirel.tl.ss.music.edge.service.tabs.SongTab;
import com.welvirel.tl.ss.music.util.MediaUtils;
import com.welvirel.tl.ss.music.utils.Preferences;
import com.welvirel.tl.ss.music.support.screen.ScreenUtils;
import com.welvirel.tl.ss.music.playList.AsyncFetchPlaylist;
import com.welvirel.tl.sspro.music.R;

public class MusicMainView extends RelativeLayout {
    Context context;
    ConstraintLayout mainContainer;
    ConstraintLayout displayContainer;
    View rootView;
    View swipeDownLayout;
    Common common;

    private Handler handler;
    /**
     * Chooses which branch toggleBackground runs next; starting at true makes the first call run
     * showBgRunnable.
     */
    private boolean useSubBg = true;
    /**
     * Stays true until showBgRunnable first runs, so the first bitmap it shows appears without a
     * fade.
     */
    private boolean firstBgFlag = true;
    private ImageView bgMainImage;
    private ImageView bgSubImage;
    /**
     * Latest non-null bitmap passed to setBgPage2, read by both background runnables; while it is
     * null they paint the solid main_color_ss instead.
     */
    private Bitmap bgBitmap;

    TextView artistLabel;
    TextView playlistLabel;
    TextView songLabel;

    VolumDialog volumeDialog;
    SetTimePauseDialog timePauseDialog;

    TextView songNameText;
    ImageView albumArt;
    private SeekBar progressBar;
    private TextView currentTimeText;
    private TextView durationTotalText;

    ImageView repeatButton;
    ImageView previousButton;
    ImageView playPauseButton;
    ImageView nextButton;
    ImageView shuffleButton;
    ImageView favoriteButton;
    ImageView timeSetButton;
    ImageView volumeSetButton;
    MusicVisualizerCustom visualizer;

    SongTab songTab;
    ArtistTab artistTab;
    PlayListTab playListTab;

    // The seek bar works in seconds, the player in milliseconds.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            try {
                // Player position in milliseconds divided down to whole seconds, e.g. 125400 ms
                // gives 125, so the text below always shows whole seconds (125000 ms).
                int progress = common.getMusicService().getMediaPlayer().getCurrentPosition() / 1000;
                progressBar.setProgress(progress);
                currentTimeText.setText(Common.formatDuration(progress * 1000));
                // Reposting itself keeps the ticker alive until stopProgressUpdates or
                // updateSeekBar removes it; an exception above skips this line and ends the loop.
                handler.postDelayed(this, 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            try {
                // The max is reset on every progress change while the player is prepared, e.g. a
                // 215000 ms track gives a max of 215.
                if (common.getMusicService().isPrepared())
                    seekBar.setMax(common.getMusicService().getMediaPlayer().getDuration() / 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        // On release, a running service seeks the player in milliseconds. Otherwise the bar value
        // is stored in milliseconds under SONG_CURRENT_SEEK_DURATION and shown as the current time.
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int progress = seekBar.getProgress();
            if (common.isRunning()) {
                common.getMusicService().getMediaPlayer().seekTo(progress * 1000);
            } else {
                Preferences.getInstance().putInt(Preferences.PrefKey.SONG_CURRENT_SEEK_DURATION, progress * 1000);
                currentTimeText.setText(Common.formatDuration(progressBar.getProgress() * 1000));
            }
        }
    };


    /**
     * Used for inflation from XML; the Context must implement Common, because initViews casts it
     * and every later service query goes through that cast.
     */
    public MusicMainView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    /**
     * The pause icon and the visualizer animation are shown only while the service is running and
     * playing; a stopped service counts as not playing.
     */
    private void updatePlayPauseIcon() {
        if (common.isRunning() && common.getMusicService().isPlaying()) {
            playPauseButton.setImageResource(R.drawable.music_pause);
            visualizer.startAnimation();
        } else {
            playPauseButton.setImageResource(R.drawable.music_play);
            visualizer.stopAnimation();
        }
    }

    private void updateDurationTexts() {
        try {
            // Both stored values are milliseconds and default to 0 when unset, which shows a zero
            // time.
            durationTotalText.setText(Common.formatDuration(Preferences.getInstance()
                    .getInt(Preferences.PrefKey.SONG_TOTAL_SEEK_DURATION, 0)));
            currentTimeText.setText(Common.formatDuration(Preferences.getInstance()
                    .getInt(Preferences.PrefKey.SONG_CURRENT_SEEK_DURATION, 0)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateShuffleIcon() {
        // Mode 0 means off; any other stored value shows the "on" icon.
        if (Preferences.getInstance().getInt(Preferences.PrefKey.SHUFFLE_MODE, 0) == 0)
            shuffleButton.setImageResource(R.drawable.shuff_off);
        else
            shuffleButton.setImageResource(R.drawable.shuff_on);
    }

    private void updateSongInfo() {
        try {
            // Any exception here skips the rest of this block and leaves the later fields
            // unchanged.
            loadAlbumArt(MediaUtils.toUri(SettingsStore.getString(context, "SERVICE_IMAGE_PATH")).toString());
            songNameText.setText(SettingsStore.getString(context, "SERVICE_SONG_NAME"));
            // A stored "true" shows the no_love drawable, matching how the favorite tap and
            // updateFavoriteIcon map a favorite song.
            if (SettingsStore.getString(context, "SERVICE_ISFAVORITE").equalsIgnoreCase("true")) {
                favoriteButton.setImageResource(R.drawable.no_love);
            } else {
                favoriteButton.setImageResource(R.drawable.love);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void closePanel() {
        // The ticker and dialogs are stopped first so nothing on the panel updates or stays open
        // while it animates out.
        stopProgressUpdates();
        hideDialogs();
        Animation animTopBot = AnimationUtils.loadAnimation(getContext(), R.anim.top_to_bot);
        Animation animFadeService = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out_service);
        mainContainer.startAnimation(animFadeService);
        displayContainer.startAnimation(animTopBot);
        // The pager goes back to page 0 only after 600 ms, once the 345 ms hide below has already
        // run, so the page change is not seen.
        new Handler().postDelayed(() -> ServiceViewPager.viewPager.setCurrentItem(0), 600);
        new Handler().postDelayed(() -> {
            MainService.pagerRoot.setVisibility(View.GONE);
            MainService.backgroundView.setVisibility(View.GONE);
            MainService.pagerRoot.setAlpha(0f);
        }, 345);
        // The swipe handle starts transparent, becomes visible at 500 ms and fades to full alpha
        // over 500 ms after a 500 ms delay.
        MainService.swipeRoot.setAlpha(0f);
        MainService.swipeRoot.animate().alpha(1f).setDuration(500).setStartDelay(500);
        new Handler().postDelayed(() -> MainService.swipeRoot.setVisibility(View.VISIBLE), 500);
        // The edge view is pushed a full screen width off screen: to the right when
        // SET_EDGE_DIRECTION is "right", to the left for any other value.
        if (SettingsStore.getString(getContext(), "SET_EDGE_DIRECTION").equalsIgnoreCase("right")) {
            ServiceViewPager.edgeView.setX(MainService.getScreenSize(getContext()).x);
        } else {
            ServiceViewPager.edgeView.setX(-MainService.getScreenSize(getContext()).x);
        }
        ServiceViewPager.backgroundImage.setAlpha(0f);
    }


    /**
     * Order matters: common and the handler must be set and albumArt, songNameText and
     * favoriteButton found before updateSongInfo runs. playPauseButton, repeatButton,
     * shuffleButton and the visualizer must be found before their icon updates.
     */
    private void initViews() {
        rootView = RelativeLayout.inflate(context, R.layout.service_music_main_view, this);
        mainContainer = rootView.findViewById(R.id.main_view_container);
        bgMainImage = rootView.findViewById(R.id.bg_main);
        bgSubImage = rootView.findViewById(R.id.bg_sub);
        displayContainer = rootView.findViewById(R.id.main_view_display);
        favoriteButton = rootView.findViewById(R.id.favorite_sv);
        common = (Common) context;
        handler = new Handler();

        albumArt = rootView.findViewById(R.id.imageView_sv);
        songNameText = rootView.findViewById(R.id.text_song_sv);
        songNameText.setSelected(true);

        swipeDownLayout = rootView.findViewById(R.id.swipe_down_layout);
        attachSwipeToClose(swipeDownLayout);

        progressBar = rootView.findViewById(R.id.nowPlayingSeekBar_sv);
        currentTimeText = rootView.findViewById(R.id.duration_text_sv);
        durationTotalText = rootView.findViewById(R.id.duration_text_sv_sum);

        volumeDialog = rootView.findViewById(R.id.sv_volum_dialog);
        // Both dialogs start hidden and are shown only by taps on the volume and time buttons.
        volumeDialog.hide();
        timePauseDialog = rootView.findViewById(R.id.sv_timeset_dialog);
        timePauseDialog.hide();

        updateSongInfo();
        updateDurationTexts();

        repeatButton = rootView.findViewById(R.id.image_repeat_sv);
        nextButton = rootView.findViewById(R.id.image_next_sv);
        previousButton = rootView.findViewById(R.id.image_back_sv);
        playPauseButton = rootView.findViewById(R.id.image_playpause_sv);
        shuffleButton = rootView.findViewById(R.id.image_nextRandom_sv);
        visualizer = rootView.findViewById(R.id.visualizer);
        updatePlayPauseIcon();
        updateRepeatIcon();
        updateShuffleIcon();

        songLabel = rootView.findViewById(R.id.id_song_sv);
        artistLabel = rootView.findViewById(R.id.id_artist_sv);
        playlistLabel = rootView.findViewById(R.id.id_playlist_sv);
        timeSetButton = rootView.findViewById(R.id.id_time_set);
        volumeSetButton = rootView.findViewById(R.id.id_volume_set);

        songTab = rootView.findViewById(R.id.song_tab);
        artistTab = rootView.findViewById(R.id.artist_tab);
        playListTab = rootView.findViewById(R.id.playlist_tab);

        // The song tab is the one selected at start, so its label starts pink and the other two
        // use the normal font color.
        songLabel.setTextColor(getContext().getResources().getColor(R.color.pink));
        artistLabel.setTextColor(getContext().getResources().getColor(R.color.font_color_main));
        playlistLabel.setTextColor(getContext().getResources().getColor(R.color.font_color_main));

        // The listener stays attached for the view's lifetime; the ticker's setProgress calls also
        // reach onProgressChanged and refresh the max.
        progressBar.setOnSeekBarChangeListener(seekBarListener);

        attachTouchAnimation(albumArt);
        attachTouchAnimation(favoriteButton);
        attachTouchAnimation(artistLabel);
        attachTouchAnimation(playlistLabel);
        attachTouchAnimation(songLabel);
        attachTouchAnimation(timeSetButton);
        attachTouchAnimation(volumeSetButton);

        ButtonActions.bindAction(repeatButton, context, "repeat");
        ButtonActions.bindAction(shuffleButton, context, "shuff");
        ButtonActions.bindAction(nextButton, context, "next");
        ButtonActions.bindAction(previousButton, context, "previous");
        ButtonActions.bindAction(playPauseButton, context, "playpause");
    }

    /**
     * Gives the view a press effect: it scales up to 1.2 in 70 ms on down and back to 1 in 400 ms
     * on up. The view's action runs on ACTION_UP, chosen by view id, wherever the finger is
     * lifted.
     */
    private void attachTouchAnimation(View view) {
        Interpolator interpolator = new EaseInterpolator();
        view.setOnTouchListener(new View.OnTouchListener() {
            long downTime;
            float downX, downY;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downTime = System.currentTimeMillis();
                        downX = event.getX();
                        downY = event.getY();
                        view.animate().scaleX(1.2f).scaleY(1.2f).setDuration(70L).setInterpolator(interpolator);
                        break;

                    case MotionEvent.ACTION_UP:
                        view.animate().scaleX(1f).scaleY(1f).setDuration(400L).setInterpolator(interpolator);
                        // Each tab label makes its own tab visible and the other two INVISIBLE,
                        // which keeps their layout space, and moves the pink color to its own
                        // label.
                        switch (view.getId()) {
                            case R.id.id_song_sv:
                                songLabel.setTextColor(getContext().getResources().getColor(R.color.pink));
                                artistLabel.setTextColor(getContext().getResources().getColor(R.color.font_color_main));
                                playlistLabel.setTextColor(getContext().getResources().getColor(R.color.font_color_main));
                                songTab.setVisibility(VISIBLE);
                                artistTab.setVisibility(INVISIBLE);
                                playListTab.setVisibility(INVISIBLE);
                                break;

                            case R.id.id_artist_sv:
                                artistLabel.setTextColor(getContext().getResources().getColor(R.color.pink));
                                songLabel.setTextColor(getContext().getResources().getColor(R.color.font_color_main));
                                playlistLabel.setTextColor(getContext().getResources().getColor(R.color.font_color_main));
                                songTab.setVisibility(INVISIBLE);
                                artistTab.setVisibility(VISIBLE);
                                playListTab.setVisibility(INVISIBLE);
                                break;

                            case R.id.id_playlist_sv:
                                playlistLabel.setTextColor(getContext().getResources().getColor(R.color.pink));
                                songLabel.setTextColor(getContext().getResources().getColor(R.color.font_color_main));
                                artistLabel.setTextColor(getContext().getResources().getColor(R.color.font_color_main));
                                songTab.setVisibility(INVISIBLE);
                                artistTab.setVisibility(INVISIBLE);
                                playListTab.setVisibility(VISIBLE);
                                break;
                            case R.id.id_volume_set:
                                volumeDialog.show();
                                break;
                            case R.id.id_time_set:
                                timePauseDialog.show();
                                break;
                            // The activity starts 650 ms later, after closePanel's animations;
                            // FLAG_ACTIVITY_NEW_TASK lets startActivity run from a Context that
                            // may not be an Activity.
                            case R.id.imageView_sv:
                                closePanel();
                                Intent startMain = new Intent(getContext(), SSmusicActivity.class);
                                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                new Handler().postDelayed(() -> startIntentActivity(startMain), 650);
                                break;
                            case R.id.favorite_sv:
                                // isLove stays false if any library or service call throws, so the
                                // intents below then report "not favorite".
                                boolean isLove = false;
                                try {
                                    common.getMusicLibrary().toggleFavorite(common.getMusicService().getCurrentSong());
                                    if (common.getMusicLibrary().isFavorite(common.getMusicService().getCurrentSong().id)) {
                                        favoriteButton.setImageResource(R.drawable.no_love);
                                        isLove = true;
                                    } else {
                                        favoriteButton.setImageResource(R.drawable.love);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // The same intent goes both to MainService as a start command and
                                // out as a broadcast, so the service and any registered receivers
                                // both get the new state.
                                Intent favoriteIntent = new Intent(getContext(), MainService.class);
                                favoriteIntent.setAction("UPDATE_FAVORITE_UI");
                                favoriteIntent.putExtra("is_love", isLove);
                                getContext().startService(favoriteIntent);
                                getContext().sendBroadcast(favoriteIntent);
                                break;
                        }
                }
                // Returning true consumes every event, so the view's own click handling never
                // runs; all actions must go through the switch above.
                return true;
            }

            private void startIntentActivity(Intent intent) {
                getContext().startActivity(intent);
            }
        });
    }

    /**
     * Closes the panel when the finger travels more than 30 px vertically between down and up, in
     * either direction; e.g. down at y 100 and up at y 140 gives 40 and closes.
     */
    private void attachSwipeToClose(View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            float downY;
            float moveY;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        moveY = event.getY();
                        if ((Math.abs(moveY - downY)) > 30.0f) {
                            closePanel();
                        }
                        break;
                }
                // Returning false leaves the view's own touch handling in place.
                return false;
            }
        });
    }

    /**
     * Re-reads the repeat and shuffle modes from Preferences, e.g. after they change outside this
     * view.
     */
    public void refreshControls() {
        updateRepeatIcon();
        updateShuffleIcon();
    }

    /**
     * A favorite song shows the no_love drawable, the same mapping updateSongInfo uses.
     */
    public void updateFavoriteIcon(boolean isLove) {
        if (isLove) {
            favoriteButton.setImageResource(R.drawable.no_love);
        } else {
            favoriteButton.setImageResource(R.drawable.love);
        }
    }

    /**
     * The song and artist tabs reload directly; playlists load through an AsyncFetchPlaylist task
     * started here and not awaited.
     */
    public void refreshTabs() {
        songTab.loadSongs();
        artistTab.loadArtists();
        new AsyncFetchPlaylist(getContext()).execute();
    }

    /**
     * Takes the play state from the caller instead of asking the service; a null songName keeps
     * the name already shown.
     */
    public void updatePlayState(boolean isPlaying, String songName) {
        if (isPlaying) {
            playPauseButton.setImageResource(R.drawable.music_pause);
            visualizer.startAnimation();
        } else {
            playPauseButton.setImageResource(R.drawable.music_play);
            visualizer.stopAnimation();
        }
        if (songName != null) {
            songNameText.setText(songName);
        }
    }

    /**
     * isLove is unboxed, so it must be non-null; a null songName keeps the current name, and
     * repeat and shuffle are re-read from Preferences.
     */
    public void updateAllStates(boolean isPlaying, String songName, Boolean isLove) {
        if (isPlaying) {
            visualizer.startAnimation();
            playPauseButton.setImageResource(R.drawable.music_pause);
        } else {
            visualizer.stopAnimation();
            playPauseButton.setImageResource(R.drawable.music_play);
        }
        if (songName != null) {
            songNameText.setText(songName);
        }
        if (isLove) {
            favoriteButton.setImageResource(R.drawable.no_love);
        } else {
            favoriteButton.setImageResource(R.drawable.love);
        }
        updateRepeatIcon();
        updateShuffleIcon();
    }

    /**
     * Same check as updatePlayPauseIcon, but it leaves the play/pause icon as it is.
     */
    public void updateVisualizer() {
        if (common.isRunning() && common.getMusicService().isPlaying()) {
            visualizer.startAnimation();
        } else {
            visualizer.stopAnimation();
        }
    }

    // Modes 2 and 3 share the "repeat once" icon; unknown modes leave the icon as it is.
    public void updateRepeatIcon() {
        // Mode 0 shows "off", mode 1 shows the plain repeat icon.
        if (Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE, 0) == 0) {
            repeatButton.setImageResource(R.drawable.repeat_off);
        } else if (Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE, 0) == 2) {
            repeatButton.setImageResource(R.drawable.repeat_once);
        } else if (Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE, 0) == 1) {
            repeatButton.setImageResource(R.drawable.repeat);
        } else if (Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE, 0) == 3) {
            repeatButton.setImageResource(R.drawable.repeat_once);
        }
    }

    public void hideDialogs() {
        timePauseDialog.hide();
        volumeDialog.hide();
    }

    /**
     * A null bitmap is ignored, keeping the current background; any other bitmap is stored and the
     * background layers are toggled.
     */
    public void setBgPage2(Bitmap bitmap) {
        if (bitmap != null) {
            bgBitmap = bitmap;
            toggleBackground();
        }
    }

    // Alternates between fading the sub background in and fading it out.
    public void toggleBackground() {
        if (useSubBg) {
            useSubBg = false;
            // Removing a pending run before posting keeps at most one queued copy of the runnable
            // when calls come fast.
            handler.removeCallbacks(showBgRunnable);
            handler.post(showBgRunnable);
        } else {
            useSubBg = true;
            handler.removeCallbacks(hideBgRunnable);
            handler.post(hideBgRunnable);
        }
    }

    public void stopProgressUpdates() {
        handler.removeCallbacks(progressUpdater);
    }

    /**
     * ImageLoader loads asynchronously. On success the image is shown rounded with no padding; on
     * failure a placeholder is shown with 12 dp padding on each side. Start and cancel change
     * nothing.
     */
    public void loadAlbumArt(String filePath) {
        ImageLoader.getInstance().displayImage(filePath, albumArt, new ImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                albumArt.setImageBitmap(ScreenUtils.toRoundedBitmap(loadedImage));
                albumArt.setPadding(0, 0, 0, 0);
            }

            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                albumArt.setImageResource(R.drawable.song_image_item);
                int pad = ScreenUtils.dpToPx(getContext(), 12.0f);
                albumArt.setPadding(pad, pad, pad, pad);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });
    }

    /**
     * Fades the sub layer in over the main layer with the new bitmap, or with the solid color when
     * bgBitmap is null. The null branch also clears firstBgFlag, so later bitmaps always fade in.
     */
    Runnable showBgRunnable = new Runnable() {
        @Override
        public void run() {
            if (bgBitmap == null) {
                firstBgFlag = false;
                bgSubImage.setBackgroundColor(getContext().getResources().getColor(R.color.main_color_ss));
                bgSubImage.setImageResource(0);
            } else {
                // The very first bitmap is shown at once and returns before the fade, so the panel
                // does not fade in from nothing on first use.
                if (firstBgFlag) {
                    firstBgFlag = false;
                    bgSubImage.setImageBitmap(bgBitmap);
                    bgSubImage.setVisibility(VISIBLE);
                    return;
                }
                bgSubImage.clearColorFilter();
                bgSubImage.setImageBitmap(bgBitmap);
            }
            bgSubImage.setVisibility(VISIBLE);
            Animation animFadeBg = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_bg_main);
            bgSubImage.startAnimation(animFadeBg);
        }
    };

    /**
     * Puts the new bitmap, or the solid color when none is set, on the main layer under the sub
     * layer. It then fades the sub layer out and hides it when the animation ends, revealing the
     * main layer.
     */
    Runnable hideBgRunnable = new Runnable() {
        @Override
        public void run() {
            Animation animation;
            if (bgBitmap == null) {
                firstBgFlag = false;
                bgMainImage.setBackgroundColor(getContext().getResources().getColor(R.color.main_color_ss));
                bgMainImage.setImageResource(0);
                animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out_bg_main);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        bgSubImage.setVisibility(INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            } else {
                bgMainImage.clearColorFilter();
                bgMainImage.setImageBitmap(bgBitmap);
                animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out_bg_main);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        bgSubImage.setVisibility(INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
            // The fade-out runs on the sub layer, not the main one; that is what uncovers the
            // image just set on bgMainImage.
            bgSubImage.startAnimation(animation);
        }
    };

    /**
     * Sets the bar max in seconds from the stored total, e.g. 183000 ms gives 183. The ticker runs
     * only while the service is running and playing. When the service is stopped, the stored
     * current position is shown instead.
     */
    public void updateSeekBar() {
        progressBar.setMax(Preferences.getInstance().getInt(Preferences.PrefKey.SONG_TOTAL_SEEK_DURATION, 0) / 1000);
        if (common.isRunning()) {
            if (common.getMusicService().isPlaying()) {
                handler.post(progressUpdater);
            } else
                handler.removeCallbacks(progressUpdater);
        } else {
            handler.removeCallbacks(progressUpdater);
            currentTimeText.setText(Common.formatDuration(Preferences.getInstance()
                    .getInt(Preferences.PrefKey.SONG_CURRENT_SEEK_DURATION, 0)));
        }
        durationTotalText.setText(Common.formatDuration(Preferences.getInstance()
                .getInt(Preferences.PrefKey.SONG_TOTAL_SEEK_DURATION, 0)));
    }
}
