/*
 * Builds a music-control strip shown along one screen edge. It inflates a layout, picks the left
 * or right side from a stored setting, fills the song image, title and favorite state from
 * SettingsStore, and binds each control to a named action through ButtonActions. Callers push
 * later changes through updateState, updatePlayState, refreshIcons, applyTheme and setBgEdge,
 * while the repeat and shuffle icons are read from Preferences. The edge background cross-fades
 * between two stacked image views, bgEdge and bgEdgeSub, through two runnables that
 * toggleBgAnimation posts in turn on a Handler; both read the shared bgBitmap and firstFrame
 * fields.
 */
package com.welvirel.tl.ss.music.edge.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.edge.model.ButtonActions;
import com.welvirel.tl.ss.music.edge.model.ThemeInfo;
import com.welvirel.tl.ss.music.edge.provider.SettingsStore;
import com.welvirel.tl.ss.music.util.MediaUtils;
import com.welvirel.tl.ss.music.utils.Preferences;
import com.welvirel.tl.ss.music.utils.Preferences.PrefKey;
import com.welvirel.tl.ss.music.support.screen.ScreenUtils;
import com.welvirel.tl.sspro.music.R;

/**
 * The constructing Context must be a Common, since initViews casts it. Views are looked up once
 * and kept in fields, so the public methods assume initViews has already run.
 */
public class MusicEdgeView extends RelativeLayout implements View.OnClickListener {

    View rootView;
    View bgLeft;
    View bgRight;
    Common common;
    ImageView bgEdge;
    ImageView bgEdgeSub;
    ImageView edgeLineRight ;
    ImageView edgeLineLeft ;
    View leftView1;
    View leftView2;
    View rightView1;
    View rightView2;
    public ImageView nextButton;
    public ImageView playPauseButton;
    public ImageView previousButton;
    public ImageView shuffleButton;
    public ImageView repeatButton;
    public ImageView songImage;
    public TextView songText;
    public ImageView favoriteButton;
    /**
     * Created with no Looper argument, so it posts to the looper of the thread that builds the
     * view, and both background runnables run there.
     */
    private Handler handler = new Handler();
    /**
     * Picks which runnable the next toggleBgAnimation posts; starting at true means the first
     * background change fades the sub layer in.
     */
    private boolean useSubBg = true;
    private Bitmap bgBitmap;
    /**
     * Stays true until the first background is shown, so the very first bitmap appears on the sub
     * layer without a fade-in.
     */
    private boolean firstFrame = true;
    Context context;

    /**
     * Shows bgBitmap, or the main color when there is none, on the upper sub layer and fades it in
     * over bgEdge. On the first frame that has a bitmap it only sets the image and makes it
     * visible, with no animation.
     */
    Runnable subBgRunnable = new Runnable() {
        public void run() {
            if (bgBitmap == null) {
                firstFrame = false;
                bgEdgeSub.setBackgroundColor(MusicEdgeView.this.getContext().getResources().getColor(R.color.main_color_ss));
                bgEdgeSub.setImageResource(0);
            } else {
                if (firstFrame) {
                    firstFrame = false;
                    bgEdgeSub.setImageBitmap(bgBitmap);
                    bgEdgeSub.setVisibility(VISIBLE);
                    return;
                }
                bgEdgeSub.clearColorFilter();
                bgEdgeSub.setImageBitmap(bgBitmap);
            }
            bgEdgeSub.setVisibility(VISIBLE);
            Animation fadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_bg_main);
            bgEdgeSub.startAnimation(fadeIn);

        }
    };

    /**
     * Puts the new background, or the main color, on the lower bgEdge layer and then fades the sub
     * layer out so that bgEdge shows through. The sub layer is hidden only when the fade ends, so
     * it stays visible while the animation runs.
     */
    Runnable mainBgRunnable = new Runnable() {
        public void run() {
            Animation fadeOut;
            if (bgBitmap == null) {
                firstFrame = false;
                bgEdge.setBackgroundColor(MusicEdgeView.this.getContext().getResources().getColor(R.color.main_color_ss));
                bgEdge.setImageResource(0);
                fadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out_bg_main);
                fadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        bgEdgeSub.setVisibility(INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            } else {
                bgEdge.clearColorFilter();
                bgEdge.setImageBitmap(bgBitmap);
                fadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out_bg_main);
                fadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        bgEdgeSub.setVisibility(INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }

            // The fade-out runs on bgEdgeSub, not bgEdge, because bgEdge already holds the new
            // content underneath.
            bgEdgeSub.startAnimation(fadeOut);

        }
    };
    public MusicEdgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        initViews();
    }
    /**
     * Shows pause only while Common reports it is running and its service is playing; the
     * short-circuit keeps getMusicService from being called when it is not running.
     */
    private void updatePlayPauseIcon() {
        playPauseButton.setImageResource(
                common.isRunning() && common.getMusicService().isPlaying()
                        ? R.drawable.music_pause : R.drawable.music_play);
    }
    /**
     * Shuffle mode 0, which is also the default when unset, shows the off icon; any other value
     * shows the on icon.
     */
    private void updateShuffleIcon() {
        shuffleButton.setImageResource(Preferences.getInstance().getInt(PrefKey.SHUFFLE_MODE,0) == 0
                ? R.drawable.shuff_off : R.drawable.shuff_on);
    }
    /**
     * Each step runs in order inside one try, so if one throws, the later steps are skipped and
     * the stack trace is printed; for example, a failure on the image path leaves the title and
     * favorite icon as they were. A stored favorite flag equal to "true" in any letter case maps
     * to no_love_edge, and anything else maps to love_edge.
     */
    private void updateSongInfo() {
        try {
            loadSongImage(MediaUtils.toUri(SettingsStore.getString(context, "SERVICE_IMAGE_PATH")).toString());
            songText.setText(SettingsStore.getString(context,"SERVICE_SONG_NAME"));
            if (SettingsStore.getString(getContext(), "SERVICE_ISFAVORITE").equalsIgnoreCase("true"))
                favoriteButton.setImageResource(R.drawable.no_love_edge);
           else
               favoriteButton.setImageResource(R.drawable.love_edge);
        } catch (Exception e) {
          e.printStackTrace();
        }

    }
    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
         // Inflates into this view itself, so rootView is this layout; the cast below requires the
         // constructing Context to be a Common.
         rootView = inflate(getContext(), R.layout.service_music_edge, this);
         common=(Common)context;
        bgEdge = rootView.findViewById(R.id.bg_edge);
        bgEdgeSub = rootView.findViewById(R.id.bg_edge_sub);
        bgLeft = rootView.findViewById(R.id.bg_left);
        bgRight = rootView.findViewById(R.id.bg_right);
        edgeLineRight = rootView.findViewById(R.id.edge_line_right);
        edgeLineLeft = rootView.findViewById(R.id.edge_line_left);
        leftView1 = rootView.findViewById(R.id.left1);
        leftView2 = rootView.findViewById(R.id.left2);
        rightView1 = rootView.findViewById(R.id.right1);
        rightView2 = rootView.findViewById(R.id.right2);
        // Only the text right, ignoring case, picks the right side. Any other stored value takes
        // the left branch, which hides the right views and leaves left1 and left2 as the layout
        // declares them.
        if (SettingsStore.getString(context, "SET_EDGE_DIRECTION").equalsIgnoreCase("right")){
            edgeLineRight.setVisibility(View.VISIBLE);
            edgeLineLeft.setVisibility(View.GONE);
            leftView1.setVisibility(View.GONE);
            leftView2.setVisibility(View.GONE);
        }
        else {
            edgeLineRight.setVisibility(View.GONE);
            rightView1.setVisibility(View.GONE);
            rightView2.setVisibility(View.GONE);
            edgeLineLeft.setVisibility(View.VISIBLE);
        }
        favoriteButton= rootView.findViewById(R.id.image_favorite);
        songImage = rootView.findViewById(R.id.image_song);
        songText = rootView.findViewById(R.id.text_song_edg);
        // Runs here because it touches only the three views assigned just above; the control
        // buttons are looked up after it.
        updateSongInfo();
        nextButton = rootView.findViewById(R.id.image_next);
        playPauseButton = rootView.findViewById(R.id.image_playpause);
        previousButton =rootView.findViewById( R.id.image_back);
        repeatButton = rootView.findViewById(R.id.image_repeat);
        shuffleButton =rootView.findViewById(R.id.image_nextRandom);

        if (Common.isRegularScreen()) {
            // On regular screens the title box gets a width and a height both equal to the
            // screen's y size minus 390dp; for example, a y of 2400px at 3x density gives 2400 -
            // 1170 = 1230px.
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) songText.getLayoutParams();
            lp.width = MainService.getScreenSize(getContext()).y - ScreenUtils.dpToPx(getContext(), 390);
            lp.height = MainService.getScreenSize(getContext()).y - ScreenUtils.dpToPx(getContext(), 390);
            songText.setLayoutParams(lp);

        }
        // Icons are set only after all the buttons are found, since each update writes to them.
        updatePlayPauseIcon();
        updateShuffleIcon();
        updateRepeatIcon();

        // Being selected is what lets a marquee-ellipsized TextView scroll; the touch listener
        // pauses it while a finger is down and resumes it on release.
        songText.setSelected(true);
        songText.setOnTouchListener((v, event) -> {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    v.setSelected(false);
                    break;
                case MotionEvent.ACTION_UP:
                    v.setSelected(true);
                    break;
            }
            return false; // Allow parent to handle the event
        });
        // Each control is wired to an action name through ButtonActions rather than to this view's
        // onClick.
        ButtonActions.bindAction(favoriteButton, context,"addfavorite");
        ButtonActions.bindAction(repeatButton, context,"repeat");
        ButtonActions.bindAction(shuffleButton, context,"shuff");
        ButtonActions.bindAction(nextButton, context,"next");
        ButtonActions.bindAction(previousButton, context, "previous");
        ButtonActions.bindAction(playPauseButton, context,"playpause");
        ButtonActions.bindAction(songImage, context,"openactivity");
    }

    /**
     * Repeat mode 0 shows off, 1 shows repeat, and both 2 and 3 show repeat_once; any other value
     * leaves the current icon unchanged. The preference is read again for each test.
     */
    public void updateRepeatIcon() {
        if (Preferences.getInstance().getInt(PrefKey.REPEAT_MODE,0) ==0) {
            repeatButton.setImageResource(R.drawable.repeat_off);
        } else if (Preferences.getInstance().getInt(PrefKey.REPEAT_MODE,0)==2) {
            repeatButton.setImageResource(R.drawable.repeat_once);
        } else if (Preferences.getInstance().getInt(PrefKey.REPEAT_MODE,0)==1) {
            repeatButton.setImageResource(R.drawable.repeat);
        } else if (Preferences.getInstance().getInt(PrefKey.REPEAT_MODE,0)==3) {
            repeatButton.setImageResource(R.drawable.repeat_once);
        }
    }

    /**
     * Takes a percentage, so 60 becomes 0.6; only the two side backgrounds change, not the
     * controls.
     */
    public void setBgAlpha(int alpha) {
        bgLeft.setAlpha(alpha / 100f);
        bgRight.setAlpha(alpha / 100f);
    }

    /**
     * Both side backgrounds must be GradientDrawable, or the casts throw. Four light bar styles
     * get the light-theme next and previous icons and every other style gets the default ones; the
     * play, repeat and shuffle icons are not touched here.
     */
    public void applyTheme(String theme) {
        ThemeInfo themeInfo = new ThemeInfo(getContext(), ScreenUtils.parseTheme(theme));
        ((GradientDrawable) bgLeft.getBackground()).setColor(themeInfo.getColor());
        ((GradientDrawable) bgRight.getBackground()).setColor(themeInfo.getColor());
        songText.setTextColor(themeInfo.getTextColor());

        if (themeInfo.getStyle() == R.style.BarLight || themeInfo.getStyle() == R.style.BarLime || themeInfo.getStyle() == R.style.BarYellow || themeInfo.getStyle() == R.style.BarAmber) {
            nextButton.setImageResource(R.drawable.music_next_theme_light);
            previousButton.setImageResource(R.drawable.music_previous_theme_light);
        } else {
            nextButton.setImageResource(R.drawable.music_next);
           previousButton.setImageResource(R.drawable.music_previous);
        }
    }

    /**
     * Alternates between the two runnables, so successive calls fade the sub layer in, then out,
     * and so on. Calling removeCallbacks first keeps at most one pending copy of that runnable in
     * the queue.
     */
    public void toggleBgAnimation() {
        if (useSubBg) {
            useSubBg = false;
            handler.removeCallbacks(subBgRunnable);
            handler.post(subBgRunnable);
        } else {
            useSubBg = true;
            handler.removeCallbacks(mainBgRunnable);
            handler.post(mainBgRunnable);
        }
    }

    /**
     * Loads asynchronously through the shared ImageLoader. On success it shows a rounded copy and
     * clears the padding, undoing the 12dp a failure may have set; on failure it shows the
     * placeholder inset by 12dp. The start and cancel callbacks leave the view alone.
     */
    public void loadSongImage(String path) {
        ImageLoader.getInstance().displayImage(path, songImage, new ImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                songImage.setImageBitmap(ScreenUtils.toRoundedBitmap(loadedImage));
                songImage.setPadding(0, 0, 0, 0);
            }

            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                songImage.setImageResource(R.drawable.song_image_item);
                int padding = ScreenUtils.dpToPx(getContext(), 12);
                songImage.setPadding(padding, padding, padding, padding);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }

    /**
     * Rereads the repeat and shuffle modes from Preferences; the play state and favorite icon are
     * left as they are.
     */
    public void refreshIcons() {
        updateRepeatIcon();
        updateShuffleIcon();
    }

    /**
     * Shows the right-side line and views and hides the left ones only when right is true and the
     * layout is inflated; otherwise it shows the left side and hides the right.
     */
    public void setRightSide(boolean right) {
        if (right && rootView != null) {
            edgeLineRight.setVisibility(VISIBLE);
            rightView1.setVisibility(VISIBLE);
            rightView2.setVisibility(VISIBLE);
            edgeLineLeft.setVisibility(GONE);
            leftView1.setVisibility(GONE);
            leftView2.setVisibility(GONE);

        } else {
            edgeLineRight.setVisibility(GONE);
            rightView1.setVisibility(GONE);
            rightView2.setVisibility(GONE);
            edgeLineLeft.setVisibility(VISIBLE);
            leftView1.setVisibility(VISIBLE);
            leftView2.setVisibility(VISIBLE);
        }
    }


    @Override
    public void onClick(View v) {
        // The player is opened by sending OPEN_ACTIVITY to MainService rather than by starting an
        // activity here.
        switch (v.getId()){
            case R.id.image_song:
                Intent intent = new Intent(getContext(), MainService.class);
                intent.setAction("OPEN_ACTIVITY");
                getContext().startService(intent);
                break;
            case R.id.image_repeat:
                // Cycles 0 -> 1 -> 2 -> 0. Mode 3 clears the A-B repeat and then drops to 0. Any
                // other value is left as is, and the icon is refreshed in every case.
                if (Preferences.getInstance().getInt(PrefKey.REPEAT_MODE,0) == 0) {
                    Preferences.getInstance().putInt(PrefKey.REPEAT_MODE,1);
                } else if (Preferences.getInstance().getInt(PrefKey.REPEAT_MODE,0)==1) {
                    Preferences.getInstance().putInt(PrefKey.REPEAT_MODE,2);
                } else if (Preferences.getInstance().getInt(PrefKey.REPEAT_MODE,0)==2) {
                    Preferences.getInstance().putInt(PrefKey.REPEAT_MODE,0);
                } else if (Preferences.getInstance().getInt(PrefKey.REPEAT_MODE,0)==3) {
                    common.getMusicService().clearAbRepeat();
                    Preferences.getInstance().putInt(PrefKey.REPEAT_MODE,0);
                }
                updateRepeatIcon();
                break;
        }
    }
    /**
     * True maps to no_love_edge and false to love_edge, the same mapping updateSongInfo uses for
     * the stored flag.
     */
    public void updateFavoriteIcon(boolean isFavorite) {
        if (isFavorite) {
            favoriteButton.setImageResource(R.drawable.no_love_edge);
        } else {
            favoriteButton.setImageResource(R.drawable.love_edge);
        }
    }


    /**
     * A null songName keeps the current title, so callers can update only the play icon.
     */
    public void updatePlayState(boolean isPlaying, String songName) {
        if (isPlaying) {
            playPauseButton.setImageResource(R.drawable.music_pause);
        } else {
            playPauseButton.setImageResource( R.drawable.music_play);
        }
        if (songName != null) songText.setText(songName);
    }

    /**
     * Does a full refresh: the play icon, the title unless it is null, the favorite icon, then
     * repeat and shuffle from Preferences. The favorite argument is unboxed, so it must not be
     * null.
     */
    public void updateState(boolean isPlaying, String currentSongName, Boolean favorite) {
        if (isPlaying) {
            playPauseButton.setImageResource(R.drawable.music_pause);
        } else {
            playPauseButton.setImageResource( R.drawable.music_play);
        }
        if (currentSongName != null) songText.setText(currentSongName);
        if (favorite) {
            favoriteButton.setImageResource(R.drawable.no_love_edge);
        } else {
            favoriteButton.setImageResource(R.drawable.love_edge);
        }
        updateRepeatIcon();
        updateShuffleIcon();
    }

    /**
     * bgBitmap is set before the toggle because the posted runnable reads it when it runs, not
     * when it is posted. The edge lines get the bitmap at once, with no fade.
     */
    public void setBgEdge(Bitmap bitmap) {
        bgBitmap = bitmap;
        toggleBgAnimation();
        edgeLineRight.setImageBitmap(bitmap);
        edgeLineLeft.setImageBitmap(bitmap);
    }
}
