/*
 * Shows the current song in a bottom bar with transport buttons, and swaps that bar for a row of
 * edit buttons when other screens broadcast edit-mode changes. A broadcast receiver, registered in
 * onStart and removed in onStop, sends each intent to setEditMode, to enabling rename and edit tag
 * by the selected count, to updatePlayPauseIcon, or to a delayed refreshNowPlaying.
 * refreshNowPlaying takes the song from the music service while it runs, and otherwise from the
 * saved queue and position, which it loads on a worker thread; it then loads the album art with
 * Picasso. Tapping the bar opens NowActivity, and the list button blurs the album art in the
 * background and shows it in a bottom sheet. animateBackground and setBackground share one flag to
 * alternate between two layer pairs, and they repaint three gradient shapes with random colors.
 */
package com.welvirel.tl.ss.main.bottom;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.welvirel.tl.ss.main.now.NowActivity;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.dialogs.ArtDialog;
import com.welvirel.tl.ss.music.edge.model.BitmapBlur;
import com.welvirel.tl.ss.music.edge.model.ButtonActions;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.services.MusicService;
import com.welvirel.tl.ss.music.util.MediaUtils;
import com.welvirel.tl.ss.music.utils.Preferences;
import com.welvirel.tl.sspro.music.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Random;

/**
 * The view fields are assigned in onCreateView and the public methods dereference them, so that
 * must run first; the receiver is only registered from onStart, which the fragment lifecycle runs
 * after the view is created.
 */
public class MainBottomFragment extends Fragment implements View.OnClickListener {

    /**
     * Pool for colorA in animateBackground and setBackground. One of its 13 entries is picked by
     * nextInt(13), an index from 0 to 12. Five entries also appear in colorsB, so both gradient
     * ends can get the same color.
     */
    int[] colorsA = new int[]{
            R.color.color_flashlight,
            R.color.color_off_screen,
            R.color.color_silent,
            R.color.color_auto_rotate,
            R.color.color_hotspot_tool,
            R.color.colorLocation,
            R.color.color6,
            R.color.color7,
            R.color.color8,
            R.color.color101,
            R.color.color12,
            R.color.color21,
            R.color.color31
    };

    /**
     * Pool for colorB, picked by nextInt(9), an index from 0 to 8.
     */
    int[] colorsB = new int[]{
            R.color.color7,
            R.color.color8,
            R.color.color91,
            R.color.color1,
            R.color.av_orange,
            R.color.av_deep_orange,
            R.color.color_silent,
            R.color.color_auto_rotate,
            R.color.color_hotspot_tool
    };
    /**
     * Gets the listener from attachTapListener, so taps on it open NowActivity.
     */
    RelativeLayout touchView;
    RelativeLayout normalLayout;
    RelativeLayout editTagLayout;
    /**
     * Swapped with normalLayout by setEditMode, which fades the outgoing layout to alpha 0 and
     * makes it INVISIBLE before this one fades in.
     */
    LinearLayout editModeLayout;
    RelativeLayout removeLayout;
    RelativeLayout deleteLayout;
    /**
     * Starts GONE, like removeLayout. setEditMode shows it only on the playlist page, and the
     * receiver dims and unbinds it unless exactly one item is counted.
     */
    RelativeLayout renameLayout;
    RelativeLayout playLayout;
    RelativeLayout addLayout;
    RelativeLayout shareLayout;
    /**
     * shapeFull and shapeFullBg are the base pair, and the Sub views are the alternate pair that
     * animateBackground and setBackground show and hide. shapeStart, shapeTop and shapeEnd hold
     * the random gradients, and disableClickView is the overlay toggled by setEditModeAlpha and
     * hidden when edit mode ends.
     */
    private View shapeFull, shapeFullSub, shapeFullBg, shapeFullBgSub, shapeStart, shapeTop, shapeEnd, disableClickView;
    /**
     * True while the Sub pair is hidden, which means the next color goes to it. Each
     * animateBackground or setBackground call flips the flag.
     */
    private boolean subLayersHidden = true;
    private ImageView playPauseButton, nextButton, previousButton, albumArt, nowListButton;
    private View rootView;
    private TextView titleText, artistText;
    /**
     * Set by loadAlbumArt before the image loads, and passed to NowActivity as EXTRA_IMAGE_URI. It
     * stays null until a song has been shown.
     */
    private String artUri;
    private Common app;
    /**
     * Null until refreshNowPlaying finds a song. onClick reads its albumId on a worker thread.
     */
    private Song currentSong;
    private ArtDialog artDialog;
    /**
     * Written on a worker thread in refreshNowPlaying's task and read in that task's
     * onPostExecute. It is null until a queue has been loaded.
     */
    private ArrayList<Song> songList;
    /**
     * Actions are compared ignoring case. An intent that matches none of the three named actions
     * but carries MusicService.EXTRA_PLAY_PAUSE only redraws the play/pause icon. Any other intent
     * that reaches the last branch reloads the song display.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("ACTION_STOP_EDITMODE")) {
                // The page is null here, and the leaving branch of setEditMode never reads it.
                setEditMode(false, null);
            } else {
                if (intent.getAction().equalsIgnoreCase("ACTION_CLICK_ON_EDIT_MODE")) {

                    // Rename and edit tag act on exactly one item. Any other count, including a
                    // missing value read as 0, dims the button to 0.3, turns off focus in touch
                    // mode and unbinds it. Only buttons the current page has made visible are touched.
                    if (intent.hasExtra("UPDATE_COUNT_ITEM_ON_TITLE")) {

                        if (renameLayout.getVisibility() == View.VISIBLE) {
                            if (intent.getIntExtra("UPDATE_COUNT_ITEM_ON_TITLE", 0) != 1) {
                                renameLayout.setAlpha(0.3f);
                                renameLayout.setFocusableInTouchMode(false);
                                renameLayout.setOnClickListener(null);
                            } else {
                                renameLayout.setAlpha(1.0f);
                                ButtonActions.bindAction(renameLayout, getContext(), "bot_rename");
                            }

                        }

                        if (editTagLayout.getVisibility() == View.VISIBLE) {
                            if (intent.getIntExtra("UPDATE_COUNT_ITEM_ON_TITLE", 0) != 1) {
                                editTagLayout.setAlpha(0.3f);
                                editTagLayout.setFocusableInTouchMode(false);
                                editTagLayout.setOnClickListener(null);
                            } else {
                                editTagLayout.setAlpha(1.0f);
                                ButtonActions.bindAction(editTagLayout, getContext(), "bot_edit_tag");
                            }
                        }
                    }

                } else {
                    if (intent.getAction().equalsIgnoreCase("EDIT_MODE")) {
                        String page = intent.getStringExtra("EDIT_MODE_PAGE");
                        // A missing EDIT_MODE extra reads as false, so the bar leaves edit mode.
                        setEditMode(intent.getBooleanExtra("EDIT_MODE", false), page);
                    } else if (intent.hasExtra(MusicService.EXTRA_PLAY_PAUSE)) {
                        updatePlayPauseIcon();
                    } else {
                        // The refresh runs 100 ms later through a Handler on the looper of the
                        // thread calling onReceive. For a receiver registered without a handler
                        // that is the main thread, so the views may be touched there.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                refreshNowPlaying();
                            }
                        }, 100);
                    }
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.main_fragment_bottom_bar, container, false);

        // Requires the application object to be a Common. app must be set here before
        // updatePlayPauseIcon runs below.
        app = (Common) getActivity().getApplicationContext();
        touchView = rootView.findViewById(R.id.simple_one);
        attachTapListener(touchView);
        CardView cardView = rootView.findViewById(R.id.album_art_holder);

        normalLayout = rootView.findViewById(R.id.layout_normal);
        editModeLayout = rootView.findViewById(R.id.layout_editmode);

        renameLayout = rootView.findViewById(R.id.bot_rename);
        // Rename and remove start hidden, and setEditMode decides per page which edit buttons
        // show.
        renameLayout.setVisibility(View.GONE);
        playLayout = rootView.findViewById(R.id.bot_play);
        addLayout = rootView.findViewById(R.id.bot_add);
        shareLayout = rootView.findViewById(R.id.bot_share);
        deleteLayout = rootView.findViewById(R.id.bot_delete);
        removeLayout = rootView.findViewById(R.id.bot_remove);
        removeLayout.setVisibility(View.GONE);
        editTagLayout = rootView.findViewById(R.id.bot_edit_tag);

        // Each edit button is bound under the key that matches its view id name, for example
        // R.id.bot_play with "bot_play". The receiver rebinds rename and edit tag with these same
        // keys after it has unbound them.
        ButtonActions.bindAction(playLayout, getContext(), "bot_play");
        ButtonActions.bindAction(addLayout, getContext(), "bot_add");
        ButtonActions.bindAction(shareLayout, getContext(), "bot_share");
        ButtonActions.bindAction(deleteLayout, getContext(), "bot_delete");
        ButtonActions.bindAction(renameLayout, getContext(), "bot_rename");
        ButtonActions.bindAction(removeLayout, getContext(), "bot_remove");
        ButtonActions.bindAction(editTagLayout, getContext(), "bot_edit_tag");

        nextButton = rootView.findViewById(R.id.main_next);
        playPauseButton = rootView.findViewById(R.id.main_playpause);
        previousButton = rootView.findViewById(R.id.main_previous);
        nowListButton = rootView.findViewById(R.id.now_list);
        nowListButton.setOnClickListener(this);

        // Draws the right icon before any play/pause broadcast arrives.
        updatePlayPauseIcon();

        ButtonActions.bindAction(nextButton, getContext(), "next");
        ButtonActions.bindAction(previousButton, getContext(), "previous");
        ButtonActions.bindAction(playPauseButton, getContext(), "playpause");

        shapeFull = rootView.findViewById(R.id.shape_full);
        shapeFullSub = rootView.findViewById(R.id.shape_full_sub);
        shapeFullBg = rootView.findViewById(R.id.shape_full_bg);
        shapeFullBgSub = rootView.findViewById(R.id.shape_full_bg_sub);

        shapeTop = rootView.findViewById(R.id.shape_top);
        shapeEnd = rootView.findViewById(R.id.shape_end);
        shapeStart = rootView.findViewById(R.id.shape_start);

        titleText = rootView.findViewById(R.id.title_text);
        artistText = rootView.findViewById(R.id.album_text);
        albumArt = rootView.findViewById(R.id.album_art);
        disableClickView = rootView.findViewById(R.id.disable_click_view);
        return rootView;
    }

    /**
     * Resets the fill of the two base shapes, which animateBackground and setBackground recolor,
     * to main_color_ss. The casts require those backgrounds to be GradientDrawables, and the reset
     * has to happen before super.onDestroy while getContext is still available.
     */
    @Override
    public void onDestroy() {
        ((GradientDrawable) shapeFullSub.getBackground()).setColor(getContext().getResources().getColor(R.color.main_color_ss));
        ((GradientDrawable) shapeFull.getBackground()).setColor(getContext().getResources().getColor(R.color.main_color_ss));
        super.onDestroy();
    }

    /**
     * Only nowListButton is given this listener, so only its id is handled.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.now_list) {
            // Loading and blurring the album art bitmap runs on a worker thread, and the result
            // reaches onPostExecute on the main thread. The values scale 0.04 and radius 3 are
            // passed to BitmapBlur.blur unchanged.
            new AsyncTask<Void, Void, Bitmap>() {
                float scale = 0.04f;
                int radius = 3;

                @Override
                protected Bitmap doInBackground(Void... params) {
                    try {

                        // Any exception here, for example when the album has no art or currentSong
                        // is still null, is caught and yields a null bitmap. That null is still
                        // handed to ArtDialog.
                        Uri uri = MediaUtils.getAlbumArtUri(currentSong.albumId);
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), uri);

                        return BitmapBlur.blur(bitmap, scale, radius);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    super.onPostExecute(bitmap);
                    // The screen may have been left while the blur ran; the sheet is then not shown.
                    if (!isAdded() || isStateSaved()) return;
                    artDialog = new ArtDialog(bitmap);
                    // Shown through the activity's fragment manager under the tag "BOTTOM_SHEET".
                    artDialog.show(getActivity().getSupportFragmentManager(), "BOTTOM_SHEET");
                }
            }.execute();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Now-playing broadcasts are missed while the receiver is unregistered, so the display is
        // reloaded whenever the fragment comes back.
        refreshNowPlaying();
        // Play/pause broadcasts are not received while the fragment is stopped.
        updatePlayPauseIcon();
    }

    @Override
    public void onStart() {
        super.onStart();
        // These four actions are exactly those the receiver distinguishes. Registration here must
        // stay paired with the unregister in onStop, since unregistering a receiver that is not
        // registered throws.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MusicService.ACTION_UPDATE_NOW_PLAYING_UI);
        intentFilter.addAction("EDIT_MODE");
        intentFilter.addAction("ACTION_STOP_EDITMODE");
        intentFilter.addAction("ACTION_CLICK_ON_EDIT_MODE");
        // Registered on the activity rather than the fragment, so onStop has to unregister it
        // through the same activity.
        getActivity().registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(receiver);
    }

    /**
     * artUri is stored even if the image fails to load. Picasso's into() loads asynchronously, so
     * the catch only sees exceptions thrown while the request starts, and in that case it clears
     * the image with resource 0.
     */
    private void loadAlbumArt(Song song) {

        artUri = MediaUtils.getAlbumArtUri(song.albumId).toString();

        try {
            Picasso.get().load(artUri).into(albumArt);
        } catch (Exception e) {
            albumArt.setImageResource(0);
        }
    }

    /**
     * When the title text equals the literal "Bluefinch", NowActivity starts with no song extras;
     * otherwise the title, artist and artUri go along. FLAG_ACTIVITY_NEW_TASK is set in both
     * branches. Any exception from starting the activity is printed and the tap does nothing more.
     */
    private void openNowActivity() {

        try {
            Intent intent = new Intent(getContext(), NowActivity.class);

            if (titleText.getText().equals("Bluefinch")) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            } else {
                intent.putExtra("EXTRA_SONG_NAME", titleText.getText());
                intent.putExtra("EXTRA_ARTIST", artistText.getText());
                intent.putExtra("EXTRA_IMAGE_URI", artUri);

                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returning true for every event, ACTION_DOWN included, is what makes the view receive the
     * matching ACTION_UP. The listener's own fields carry the down time and down Y from one event
     * to the other.
     */
    private void attachTapListener(View v) {
        v.setOnTouchListener(new View.OnTouchListener() {
            private float downY;
            private float moveY;
            long downTime;
            long upTime;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        downTime = System.currentTimeMillis();
                        downY = event.getY();
                        break;
                    // Times are in milliseconds and distances in pixels of the view. For example,
                    // an up 150 ms after the down opens the player however far the finger moved.
                    // An up after 400 ms with 10 px of movement does nothing, and an up after 400
                    // ms with 50 px of movement opens it.
                    case MotionEvent.ACTION_UP:
                        upTime = System.currentTimeMillis();
                        moveY = event.getY();

                        // A long press without movement does nothing; a short tap or a swipe opens the player
                        if (upTime - downTime >= 200 && !(Math.abs(moveY - downY) > 30)) {
                            Math.abs(moveY - downY);
                        } else {
                            openNowActivity();
                        }

                        break;
                    default:
                        break;

                }
                return true;
            }
        });
    }


    /**
     * The view becomes VISIBLE when the animation starts, so a view left INVISIBLE by fadeOutThen
     * reappears as its alpha climbs from its current value to 1. animate() returns the view's one
     * ViewPropertyAnimator, so the listener must be replaced on each call; otherwise a listener
     * left by fadeOutThen on this view would fire again when the fade ends.
     */
    private void fadeIn(final View inView) {
        inView.animate().alpha(1f).setInterpolator(new AccelerateInterpolator()).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                inView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * The in view starts fading only from onAnimationEnd, so the two fades run one after the
     * other. At the end the out view becomes INVISIBLE, which keeps its space in the layout.
     */
    private void fadeOutThen(final View outView, final View inView) {

        outView.animate().alpha(0f).setInterpolator(new AccelerateInterpolator()).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                outView.setVisibility(View.INVISIBLE);
                fadeIn(inView);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    @SuppressLint("StaticFieldLeak")
    private void refreshNowPlaying() {

        // While the service runs, its current song is read directly on the calling thread. A null
        // song leaves the old text in place.
        if (app.isRunning()) {
            currentSong = app.getMusicService().getCurrentSong();

            if (currentSong != null) {

                titleText.setText(currentSong.title);
                artistText.setText(currentSong.artist);

                loadAlbumArt(currentSong);

            }

        } else {
            try {
                // executeOnExecutor with THREAD_POOL_EXECUTOR lets this task run in parallel
                // instead of queueing behind other AsyncTasks on the default serial executor.
                new AsyncTask<Void, Void, Void>() {
                    int position;

                    @Override
                    protected Void doInBackground(Void... params) {

                        try {

                            songList = app.getMusicLibrary().getQueue();
                            // The position falls back to 0 when none was saved.
                            position = Preferences.getInstance().getInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        try {

                            // If getQueue threw, songList keeps its earlier value, which is null
                            // on the first run. A null list throws here into the catch below.
                            if (songList.size() > 0) {

                                // For example, a queue of 5 with a saved position of 7 fails this
                                // check and leaves the previous text, while a saved position of 3
                                // shows the fourth song.
                                if (position < songList.size()) {

                                    currentSong = songList.get(position);

                                    titleText.setText(songList.get(position).title);
                                    artistText.setText(songList.get(position).artist);

                                    loadAlbumArt(songList.get(position));

                                }

                            }

                        } catch (Exception e) {
                            e.printStackTrace();

                        }

                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Runs at once, before the background task has filled in the text. The selected state is
        // what lets a TextView set to marquee ellipsizing scroll.
        titleText.setSelected(true);
        artistText.setSelected(true);

    }

    /**
     * Entering edit mode starts from delete and add shown and remove, rename and edit tag hidden,
     * then adjusts the buttons by page. The page is compared ignoring case with localized string
     * resources, and an unknown page keeps the defaults. For example, the playlist page shows add,
     * rename and remove, the favorite page shows only remove, and the track page shows delete, add
     * and edit tag. page must be non-null when editmode is true, because it is dereferenced.
     */
    public void setEditMode(boolean editmode, String page) {
        View outView;
        View inView;

        if (editmode) {

            deleteLayout.setVisibility(View.VISIBLE);
            addLayout.setVisibility(View.VISIBLE);
            removeLayout.setVisibility(View.GONE);
            renameLayout.setVisibility(View.GONE);
            editTagLayout.setVisibility(View.GONE);

            if (page.equalsIgnoreCase(getContext().getResources().getString(R.string.title_alb)) ||
                    page.equalsIgnoreCase(getContext().getResources().getString(R.string.title_artist))) {
                // These pages keep the default buttons
            } else if (page.equalsIgnoreCase(getContext().getResources().getString(R.string.title_playlist))) {

                deleteLayout.setVisibility(View.GONE);
                renameLayout.setVisibility(View.VISIBLE);
                removeLayout.setVisibility(View.VISIBLE);

            } else if (page.equalsIgnoreCase(getContext().getResources().getString(R.string.title_track))) {
                editTagLayout.setVisibility(View.VISIBLE);
            } else if (page.equalsIgnoreCase(getContext().getResources().getString(R.string.title_genres)) ||
                    page.equalsIgnoreCase(getContext().getResources().getString(R.string.title_setting)) ||
                    page.equalsIgnoreCase(getContext().getResources().getString(R.string.title_folder))) {
                // These pages keep the default buttons
            } else if (page.equalsIgnoreCase(getString(R.string.favorite))) {

                deleteLayout.setVisibility(View.GONE);
                addLayout.setVisibility(View.GONE);
                removeLayout.setVisibility(View.VISIBLE);

            } else if (page.equalsIgnoreCase(getContext().getResources().getString(R.string.playlist_child))) {

                deleteLayout.setVisibility(View.GONE);
                removeLayout.setVisibility(View.VISIBLE);

            }

            // fadeIn animates editModeLayout's alpha back to 1, which also undoes any 0.3 left on
            // it by setEditModeAlpha.
            outView = normalLayout;
            inView = editModeLayout;

        } else {

            // Without this, an overlay shown by setEditModeAlpha(true) would still be visible the
            // next time edit mode is entered.
            disableClickView.setVisibility(View.INVISIBLE);
            outView = editModeLayout;
            inView = normalLayout;

        }
        fadeOutThen(outView, inView);
    }


    /**
     * True shows disableClickView, which blocks taps on the edit buttons; false hides it again.
     */
    public void setEditModeAlpha(boolean disableClicks) {

        if (disableClicks) {
            disableClickView.setVisibility(View.VISIBLE);
            // A child's alpha multiplies with this container's. A rename button already dimmed to
            // 0.3 by the receiver therefore draws at about 0.09.
            editModeLayout.setAlpha(0.3f);
        } else {
            disableClickView.setVisibility(View.INVISIBLE);
            editModeLayout.setAlpha(1);
        }
    }


    /**
     * Each call flips subLayersHidden, so calls alternate between two layer pairs. Since subLayersHidden
     * starts true, the first call paints the sub layers with newColor and fades them in over the
     * base. The next call paints the base layers and fades the subs out so the new color shows
     * through.
     */
    public void animateBackground(int newColor) {

        try {
            if (subLayersHidden) {
                subLayersHidden = false;

                shapeFullBgSub.setBackgroundColor(newColor);
                shapeFullBgSub.setVisibility(View.VISIBLE);

                // The same Animation instance is started on both Sub views, so they fade in
                // together.
                Animation fadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_bg_main);
                shapeFullBgSub.startAnimation(fadeIn);

                ((GradientDrawable) shapeFullSub.getBackground()).setColor(newColor);
                shapeFullSub.setVisibility(View.VISIBLE);
                shapeFullSub.startAnimation(fadeIn);

            } else {
                subLayersHidden = true;

                ((GradientDrawable) shapeFull.getBackground()).setColor(newColor);
                shapeFullBg.setBackgroundColor(newColor);

                Animation fadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out_bg_main);

                fadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        shapeFullSub.setVisibility(View.INVISIBLE);
                        shapeFullBgSub.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                shapeFullSub.startAnimation(fadeOut);
                shapeFullBgSub.startAnimation(fadeOut);
            }

            // The gradients are re-randomized on every call and do not depend on newColor. For
            // example, indices 4 and 0 give color_hotspot_tool and color7.
            int randomIndex1 = new Random().nextInt(colorsA.length);
            int colorA = getContext().getResources().getColor(colorsA[randomIndex1]);

            int randomIndex2 = new Random().nextInt(colorsB.length);
            // colorB starts shapeStart and shapeTop, and colorA ends shapeTop and starts shapeEnd.
            // So the top shape runs from colorB to colorA, while each end shape fades one of the
            // two colors to transparent.
            int colorB = getContext().getResources().getColor(colorsB[randomIndex2]);

            // Set the 3 colors of gradient drawable of shapes
            ((GradientDrawable) shapeStart.getBackground()).setColors(new int[]{colorB, Color.TRANSPARENT});
            ((GradientDrawable) shapeTop.getBackground()).setColors(new int[]{colorB, colorA});
            ((GradientDrawable) shapeEnd.getBackground()).setColors(new int[]{colorA, Color.TRANSPARENT});
        } catch (NullPointerException e) {
            // A NullPointerException, whether from views not yet created or from getContext()
            // returning null after the fragment is detached, is printed and ends the call early.
            e.printStackTrace();
        }

    }


    /**
     * Same alternation as animateBackground and shares its subLayersHidden flag, so the two can be
     * mixed. The only difference is that switching to the sub layers shows them at once, without a
     * fade-in.
     */
    public void setBackground(int newColor) {

        try {
            if (subLayersHidden) {

                subLayersHidden = false;
                shapeFullBgSub.setBackgroundColor(newColor);
                shapeFullBgSub.setVisibility(View.VISIBLE);

                ((GradientDrawable) shapeFullSub.getBackground()).setColor(newColor);
                shapeFullSub.setVisibility(View.VISIBLE);

            } else {

                // This branch repeats animateBackground's fade-out exactly, so both methods end
                // the Sub pair the same way.
                subLayersHidden = true;

                ((GradientDrawable) shapeFull.getBackground()).setColor(newColor);
                shapeFullBg.setBackgroundColor(newColor);

                Animation fadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out_bg_main);

                fadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        shapeFullSub.setVisibility(View.INVISIBLE);
                        shapeFullBgSub.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                shapeFullSub.startAnimation(fadeOut);
                shapeFullBgSub.startAnimation(fadeOut);

            }

            // Same pools and the same fresh random picks as animateBackground.
            int randomIndex1 = new Random().nextInt(colorsA.length);
            int colorA = getContext().getResources().getColor(colorsA[randomIndex1]);

            int randomIndex2 = new Random().nextInt(colorsB.length);
            int colorB = getContext().getResources().getColor(colorsB[randomIndex2]);

            // Set the 3 colors of gradient drawable of shapes
            ((GradientDrawable) shapeStart.getBackground()).setColors(new int[]{colorB, Color.TRANSPARENT});
            ((GradientDrawable) shapeTop.getBackground()).setColors(new int[]{colorB, colorA});
            ((GradientDrawable) shapeEnd.getBackground()).setColors(new int[]{colorA, Color.TRANSPARENT});
        } catch (NullPointerException e) {
            // Same handling as in animateBackground: a NullPointerException is printed and the
            // call ends early.
            e.printStackTrace();
        }

    }

    public void updatePlayPauseIcon() {

        // The && short-circuit keeps getMusicService from being called when isRunning is false.
        // The pause icon shows only while the service reports that it is playing.
        if (app.isRunning() && app.getMusicService().isPlaying()) {
            playPauseButton.setImageResource(R.drawable.music_pause);
        } else {
            playPauseButton.setImageResource(R.drawable.music_play);
        }
    }
}
