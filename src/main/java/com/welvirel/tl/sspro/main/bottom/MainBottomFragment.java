/*
 * Runs the bottom bar of the main screen. The bar switches between a now-playing strip and an
 * edit-mode action bar, and a layered color gradient is painted behind it. Broadcasts received
 * between onStart and onStop drive the switch, the rename and tag button states, the play/pause
 * icon and delayed now-playing refreshes. Song data comes from the running music service or, when
 * it is not running, from the saved queue and position loaded on a background task. currentSong
 * and imageUri carry data from the refresh path to the queue sheet and to NowActivity.
 */
package com.welvirel.tl.sspro.main.bottom;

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
import androidx.fragment.app.Fragment;
import androidx.cardview.widget.CardView;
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

import com.welvirel.tl.sspro.main.now.NowActivity;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.sspro.music.R;
import com.welvirel.tl.ss.music.edge.model.BitmapBlur;
import com.welvirel.tl.ss.music.edge.model.ButtonActions;
import com.welvirel.tl.sspro.music.dialogs.QueueBottomSheet;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.services.MusicService;
import com.welvirel.tl.ss.music.util.MediaUtils;
import com.welvirel.tl.ss.music.utils.Preferences;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Random;

public class MainBottomFragment extends Fragment implements View.OnClickListener
{
    private ImageView nowListButton;
    private TextView titleText;
    private TextView artistText;
    private ImageView albumArt;
    private ImageView nextButton;
    private ImageView playPauseButton;
    private ImageView previousButton;
    /**
     * Album art URI of the last song passed to loadAlbumArt. It stays null until then, and
     * openNowActivity forwards it to NowActivity.
     */
    private String imageUri;
    /**
     * Song last shown, set by updateNowPlaying on either path. onClick reads its album id to build
     * the blurred bitmap for the queue sheet.
     */
    private Song currentSong;
    private Common application;
    /**
     * Queue snapshot, written only by the background task in updateNowPlaying when the music
     * service is not running.
     */
    private ArrayList<Song> songList;
    private View rootView;
    /**
     * Holds the most recently shown queue sheet; each tap on the queue button replaces it with a
     * new instance.
     */
    private QueueBottomSheet bottomSheet;

    /**
     * The now-playing strip; the touch listener set in onCreateView opens NowActivity from it.
     */
    RelativeLayout simpleLayout;

    CardView albumArtHolder;
    /**
     * normalLayout and the editModeLayout on the next line are the two bars setEditMode
     * cross-fades between.
     */
    RelativeLayout normalLayout, editTagButton;
    LinearLayout editModeLayout;
    RelativeLayout addButton, playButton, removeButton, shareButton, deleteButton, renameButton;
    /*
     * gradient
     */
    private View shapeFull, shapeFullSub, shapeFullBg, shapeFullBgSub, shapeStart, shapeTop, shapeEnd;
    /**
     * Tracks which layer pair holds the current color in the gradient methods. Starting at true
     * makes the first call paint and show the sub layers rather than fade them out.
     */
    private boolean subLayersHidden = true;
    /**
     * Thirteen resource colors from which the gradient methods draw a random end color. The array
     * length bounds the random index, so entries can be added or removed without other changes.
     */
    int colorPalette[] = new int[]{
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
     * Nine resource colors from which the gradient methods draw a random start color. The pick is
     * independent of the end color, so both can land on a resource present in both arrays, such as
     * color7.
     */
    int accentColors[] = new int[]{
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
     * Dispatches on the action first and on extras second, so edit-mode intents never reach the
     * play/pause branch. The only other registered action is the now-playing update. It refreshes
     * just the icon if it carries the play/pause extra, and otherwise refreshes the song text and
     * art.
     */
    BroadcastReceiver editModeReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, android.content.Intent intent)
        {
            if (intent.getAction().equalsIgnoreCase("ACTION_STOP_EDITMODE"))
            {
                // Stopping edit mode passes a null page title, which setEditMode never reads on
                // its deactivate path.
                setEditMode(false, null);
            }
            else if (intent.getAction().equalsIgnoreCase("ACTION_CLICK_ON_EDIT_MODE"))
            {
                // The count extra is acted on only when present. A button that setEditMode has
                // hidden for the current page keeps its state untouched.
                if (intent.hasExtra("UPDATE_COUNT_ITEM_ON_TITLE"))
                {
                    if (renameButton.getVisibility() == View.VISIBLE)
                    {
                        // Rename and tag editing apply to exactly one selected item, so a count of
                        // 0 or of 2 and more dims the button to 0.3 and unbinds it. A count of 1
                        // restores full alpha and binds the control again.
                        if (intent.getIntExtra("UPDATE_COUNT_ITEM_ON_TITLE", 0) != 1)
                        {
                            renameButton.setAlpha(0.3f);
                            renameButton.setFocusableInTouchMode(false);
                            renameButton.setOnClickListener(null);
                        }
                        else
                        {
                            renameButton.setAlpha(1.0f);
                            ButtonActions.bindAction(renameButton, getContext(), "bot_rename");
                        }
                    }
                    // The edit-tag button follows the same one-item rule, read from the same
                    // extra. A count of 1 restores full alpha and rebinds it through
                    // ButtonActions.
                    if (editTagButton.getVisibility() == View.VISIBLE)
                    {
                        if (intent.getIntExtra("UPDATE_COUNT_ITEM_ON_TITLE", 0) != 1)
                        {
                            editTagButton.setAlpha(0.3f);
                            editTagButton.setFocusableInTouchMode(false);
                            editTagButton.setOnClickListener(null);
                        }
                        else
                        {
                            editTagButton.setAlpha(1.0f);
                            ButtonActions.bindAction(editTagButton, getContext(), "bot_edit_tag");
                        }
                    }
                }


            }
            else if (intent.getAction().equalsIgnoreCase("EDIT_MODE"))
            {
                // The page title decides which action buttons setEditMode shows. A missing
                // EDIT_MODE extra reads as false and returns to the normal bar.
                final String pageTitle = intent.getStringExtra("EDIT_MODE_PAGE");
                final boolean editMode = intent.getBooleanExtra("EDIT_MODE", false);
                setEditMode(editMode, pageTitle);
            }
            else if (intent.hasExtra(MusicService.EXTRA_PLAY_PAUSE))
            {
                // Only the icon is refreshed here; title, artist and art are left as they are.
                updatePlayPauseIcon();
            }
            else
            {
                // The refresh is posted 100 ms later on a Handler of the thread running onReceive,
                // rather than done inside onReceive.
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        updateNowPlaying();
                    }
                }, 100);
            }
        }
    };

    /**
     * Broadcasts are not received while the fragment is stopped, so resuming redraws the song and
     * icon from current state.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        updateNowPlaying();
        updatePlayPauseIcon();
    }

    /**
     * Pausing resets both full shape fills to the main color, so they show it until the next
     * gradient update paints them.
     */
    @Override
    public void onPause()
    {
        ((GradientDrawable) shapeFullSub.getBackground()).setColor(getContext().getResources().getColor(R.color.main_color_ss));
        ((GradientDrawable) shapeFull.getBackground()).setColor(getContext().getResources().getColor(R.color.main_color_ss));
        super.onPause();
    }

    /**
     * Create the fragment and the views contained
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Order matters here. application must be set before updatePlayPauseIcon below reads it.
        // Every view field must be found here, because the receiver registered in onStart and the
        // public methods use them directly.
        rootView = inflater.inflate(R.layout.main_fragment_bottom_bar, container, false);
        application =  ( Common) getActivity().getApplicationContext();

        //  Locate simple layout
        simpleLayout = rootView.findViewById(R.id.simple_one);

        setupTouchListener(simpleLayout);
        albumArtHolder = rootView.findViewById(R.id.album_art_holder);

        normalLayout = rootView.findViewById(R.id.layout_normal);
        editModeLayout = rootView.findViewById(R.id.layout_editmode);
        renameButton = rootView.findViewById(R.id.bot_rename);
        // Rename and remove start hidden; setEditMode shows them per page.
        renameButton.setVisibility(View.GONE);
        playButton = rootView.findViewById(R.id.bot_play);
        addButton = rootView.findViewById(R.id.bot_add);
        shareButton = rootView.findViewById(R.id.bot_share);

        deleteButton = rootView.findViewById(R.id.bot_delete);
        removeButton = rootView.findViewById(R.id.bot_remove);
        removeButton.setVisibility(View.GONE);
        editTagButton = rootView.findViewById(R.id.bot_edit_tag);

        // Each edit bar button gets its action by name once. Only rename and edit-tag are later
        // unbound and rebound, by the selection count broadcast.
        ButtonActions.bindAction(playButton, getContext(), "bot_play");
        ButtonActions.bindAction(addButton, getContext(), "bot_add");
        ButtonActions.bindAction(shareButton, getContext(), "bot_share");
        ButtonActions.bindAction(deleteButton, getContext(), "bot_delete");
        ButtonActions.bindAction(renameButton, getContext(), "bot_rename");
        ButtonActions.bindAction(removeButton, getContext(), "bot_remove");
        ButtonActions.bindAction(editTagButton, getContext(), "bot_edit_tag");

        nextButton = rootView.findViewById(R.id.main_next);
        playPauseButton = rootView.findViewById(R.id.main_playpause);
        previousButton = rootView.findViewById(R.id.main_previous);
        nowListButton = rootView.findViewById(R.id.now_list);

        nowListButton.setOnClickListener(this);
        // The icon is set now from service state, and onResume refreshes it again.
        updatePlayPauseIcon();
        ButtonActions.bindAction(nextButton, getContext(), "next");
        ButtonActions.bindAction(previousButton, getContext(), "previous");
        ButtonActions.bindAction(playPauseButton, getContext(), "playpause");

        /*
         * color gradient
         */
        shapeFull = rootView.findViewById(R.id.shape_full);
        // The full and full-bg views form a base pair and the two sub views a top pair. The
        // gradient methods alternate which pair receives a new color.
        shapeFullSub = rootView.findViewById(R.id.shape_full_sub);
        shapeFullBg = rootView.findViewById(R.id.shape_full_bg);
        shapeFullBgSub = rootView.findViewById(R.id.shape_full_bg_sub);

        // Start, top and end shapes get fresh random two-color gradients on every gradient update;
        // start and end fade to transparent.
        shapeTop = rootView.findViewById(R.id.shape_top);
        shapeEnd = rootView.findViewById(R.id.shape_end);
        shapeStart = rootView.findViewById(R.id.shape_start);

        /**
         * title and artist text.
         */
        titleText = rootView.findViewById(R.id.title_text);
        artistText = rootView.findViewById(R.id.album_text);

        albumArt = rootView.findViewById(R.id.album_art);

        // Overlay view that setDisableClick shows and that leaving edit mode hides again.
        disableClickView = rootView.findViewById(R.id.disable_click_view);

        return rootView;
    }


    private View disableClickView;

    /**
     * True shows the overlay and dims the edit bar to 0.3 alpha. False hides the overlay as
     * INVISIBLE and restores full alpha. Button listeners are not touched either way.
     */
    public void setDisableClick(boolean isDisable)
    {
        if (isDisable)
        {
            disableClickView.setVisibility(View.VISIBLE);
            editModeLayout.setAlpha(0.3f);
        }
        else
        {
            disableClickView.setVisibility(View.INVISIBLE);
            editModeLayout.setAlpha(1.0f);
        }
    }

    /**
     * Picks the from and to bars, sets button visibility for the page, then cross-fades. On
     * activation pageTitle must be non-null, since it is compared with equalsIgnoreCase against
     * localized string resources. A title matching none of them keeps the defaults: delete and add
     * shown; remove, rename and edit-tag hidden. Play and share are never changed here.
     */
    public void setEditMode(boolean isActive, final String pageTitle)
    {
        final ViewGroup fromView, toView;
        if (isActive)
        {
            fromView = normalLayout;
            toView = editModeLayout;

            // Defaults are reset on every activation, so buttons shown for a previous page do not
            // carry over to the next one.
            deleteButton.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.VISIBLE);
            removeButton.setVisibility(View.GONE);
            renameButton.setVisibility(View.GONE);
            editTagButton.setVisibility(View.GONE);

            // Album and artist pages, like genres, settings and folder below, keep the defaults;
            // the empty branches only stop the later checks.
            if (pageTitle.equalsIgnoreCase(getContext().getResources().getString(R.string.title_alb)) || pageTitle.equalsIgnoreCase(getContext().getResources().getString(R.string.title_artist)))
            {
            }
            else if (pageTitle.equalsIgnoreCase(getContext().getResources().getString(R.string.title_playlist)))
            {
                // Playlists swap delete for rename and remove and keep add. Rename is then enabled
                // or dimmed by the selection count broadcast.
                deleteButton.setVisibility(View.GONE);
                renameButton.setVisibility(View.VISIBLE);
                removeButton.setVisibility(View.VISIBLE);
            }
            else if (pageTitle.equalsIgnoreCase(getContext().getResources().getString(R.string.title_track)))
            {
                // Tracks add edit-tag next to delete and add.
                editTagButton.setVisibility(View.VISIBLE);
            }
            else if (pageTitle.equalsIgnoreCase(getContext().getResources().getString(R.string.title_genres)))
            {
            }
            else if (pageTitle.equalsIgnoreCase(getContext().getResources().getString(R.string.title_setting)))
            {
            }
            else if (pageTitle.equalsIgnoreCase(getContext().getResources().getString(R.string.title_folder)))
            {
            }
            else if (pageTitle.equalsIgnoreCase(getString(R.string.favorite)))
            {
                // Favorites show remove as the only list action. This title alone is read through
                // getString rather than the context resources.
                deleteButton.setVisibility(View.GONE);
                addButton.setVisibility(View.GONE);
                removeButton.setVisibility(View.VISIBLE);
            }
            else if (pageTitle.equalsIgnoreCase(getContext().getResources().getString(R.string.playlist_child)))
            {
                // A playlist's contents swap delete for remove and keep add.
                deleteButton.setVisibility(View.GONE);
                removeButton.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            fromView = editModeLayout;
            toView = normalLayout;
            // Leaving edit mode hides the overlay; the edit bar's 0.3 dim from setDisableClick is
            // then replaced by the fade to 0.
            disableClickView.setVisibility(View.INVISIBLE);
        }
        // Example: activating on a playlist page fades the normal bar to 0 and hides it, then
        // fades the edit bar to 1 with rename and remove visible.
        fadeOutAndShow(fromView, toView);
    }

    /**
     * Runs the two fades one after another, not together. The second starts from the first's end
     * callback, so the two bars are never shown at once. Each call sets a new listener on that
     * view's animator.
     */
    private void fadeOutAndShow(final View fadeOutView, final View fadeInView)
    {
        fadeOutView.animate()
                .alpha(0.0f)
                .setInterpolator(new AccelerateInterpolator())
                .setListener(new Animator.AnimatorListener()
                {
                    @Override
                    public void onAnimationStart(Animator animation)
                    {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        // Hiding the faded view after it reaches 0 keeps it from taking touches,
                        // which a view at alpha 0 that is still VISIBLE would receive.
                        fadeOutView.setVisibility(View.INVISIBLE);
                        fadeInView(fadeInView);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation)
                    {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation)
                    {
                    }
                });
    }

    private void fadeInView(final View fadeInView)
    {
        fadeInView.animate()
                .alpha(1.0f)
                .setInterpolator(new AccelerateInterpolator())
                .setListener(new Animator.AnimatorListener()
                {
                    @Override
                    public void onAnimationStart(Animator animation)
                    {
                        // Visibility is set when the fade starts, so the view animates up from the
                        // alpha 0 left by an earlier fade out.
                        fadeInView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                    }

                    @Override
                    public void onAnimationCancel(Animator animation)
                    {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation)
                    {
                    }
                });
    }

    /**
     * Tracks one gesture per down/up pair in fields on the listener. Returning true consumes every
     * event, so the view's own click handling does not run.
     */
    private void setupTouchListener(View view)
    {
        view.setOnTouchListener(new View.OnTouchListener()
        {
            long downTime, upTime;
            private float downX, downY, upX, upY;

            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        downTime = System.currentTimeMillis();
                        downX = event.getX();
                        downY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        upTime = System.currentTimeMillis();
                        upX = event.getX();
                        upY = event.getY();
                        // a short tap or a vertical swipe opens the now playing screen
                        if (upTime - downTime < 200 || (Math.abs(upY - downY) > 30))
                        {
                            // Example: down at 0 ms and up at 150 ms opens the screen. A 500 ms
                            // press that moves 40 px vertically also opens it, while a 500 ms
                            // press moving 10 px does not. Horizontal movement alone never
                            // triggers it.
                            openNowActivity();
                        }
                        break;
                }
                return true;
            }
        });
    }

    /**
     * With the service running, the song is read synchronously on the main thread. Otherwise the
     * saved queue and position are loaded on the thread pool and applied in onPostExecute. A null
     * current song from the service leaves the text and art unchanged.
     */
    @SuppressLint("StaticFieldLeak")
    private void updateNowPlaying()
    {
        if (  application.isRunning())
        {
            currentSong = application.getMusicService().getCurrentSong();
            if (currentSong != null)
            {
                titleText.setText(currentSong.title);
                artistText.setText(currentSong.artist);
                loadAlbumArt(currentSong);
            }

        }
        else
        {

            try
            {
                new AsyncTask<Void, Void, Void>()
                {
                    int position;

                    @Override
                    protected Void doInBackground(Void... voids)
                    {
                        try
                        {
                            // A failure here leaves songList and position at their previous
                            // values, and songList may still be null. The catch in onPostExecute
                            // covers that null case.
                            songList = application.getMusicLibrary().getQueue();
                            position = Preferences.getInstance().getInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0);
                        }
                        catch (Exception ep)
                        {
                            ep.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid)
                    {
                        super.onPostExecute(aVoid);
                        try
                        {
                            // Example: a queue of 5 with saved position 3 shows the fourth song. A
                            // position of 5 or more, or an empty queue, leaves the bar unchanged.
                            if (songList.size() > 0 && position < songList.size())
                            {
                                currentSong = songList.get(position);
                                titleText.setText(songList.get(position).title);
                                artistText.setText(songList.get(position).artist);
                                loadAlbumArt(songList.get(position));
                            }
                        }
                        catch (Exception ep)
                        {
                            ep.printStackTrace();
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            catch (Exception ep)
            {
                ep.printStackTrace();
            }
        }
        // Selection is set right away, before any background load finishes. Marquee ellipsizing
        // scrolls only selected TextViews.
        titleText.setSelected(true);
        artistText.setSelected(true);
    }

    /**
     * Launches NowActivity in a new task; any exception while building or starting the intent is
     * printed, not thrown.
     */
    private void openNowActivity()
    {
        try
        {
            Intent nowIntent = new Intent(getContext(), NowActivity.class);
            // When the title equals this literal, no song extras are sent. Otherwise title, artist
            // and the last loaded art URI go along, and the URI extra is null if no art was loaded
            // yet.
            if (titleText.getText().equals("Tunelark"))
            {
                nowIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(nowIntent);

            }
            else
            {
                nowIntent.putExtra("EXTRA_SONG_NAME", titleText.getText());
                nowIntent.putExtra("EXTRA_ARTIST", artistText.getText());
                nowIntent.putExtra("EXTRA_IMAGE_URI", imageUri);
                nowIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(nowIntent);
            }
        }
        catch (Exception ep)
        {
            ep.printStackTrace();
        }
    }

    /**
     * Load album art for a particular song
     */
    private void loadAlbumArt(Song song)
    {

        // The URI is kept in imageUri before loading, so NowActivity receives it even if loading
        // fails. Picasso loads asynchronously, so the catch covers only errors raised by this
        // call; it clears the image with resource 0.
        imageUri = MediaUtils.getAlbumArtUri(song.albumId).toString();
        try {
            Picasso.get().load(imageUri).into(albumArt);
        } catch (Exception e) {
            albumArt.setImageResource(0);
        }
    }

    /**
     * Update the play pause icon from the application state
     */
    public void updatePlayPauseIcon()
    {
        // Short-circuit && means the service is queried only once isRunning is true; otherwise the
        // play icon is shown.
        if ((  application.isRunning()) && (  application.getMusicService().isPlaying()))
        {
            playPauseButton.setImageResource(R.drawable.music_pause);
        }
        else
        {
            playPauseButton.setImageResource(R.drawable.music_play);
        }
    }

    /**
     * Update the background gradient colors
     */
    public void updateGradientColors(int color)
    {
        // When the sub pair is hidden, the new color goes onto it and it appears at once over the
        // base pair. Otherwise the base pair takes the color, and the sub pair fades out to reveal
        // it and hides at the end. Example: red, then blue, then green. Red shows on the sub pair;
        // blue is painted on the base while red fades away; green then appears on the sub pair
        // over blue.
        try
        {

            if (subLayersHidden)
            {
                subLayersHidden = false;

                shapeFullBgSub.setBackgroundColor(color);
                shapeFullBgSub.setVisibility(View.VISIBLE);
                ((GradientDrawable) shapeFullSub.getBackground()).setColor(color);
                shapeFullSub.setVisibility(View.VISIBLE);


            }
            else
            {
                subLayersHidden = true;

                //fade out sub background
                ((GradientDrawable) shapeFull.getBackground()).setColor(color);
                // The base takes the new color before the fade starts, so what the fade reveals is
                // already the new color.
                shapeFullBg.setBackgroundColor(color);
                Animation animFadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out_bg_main);
                animFadeOut.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        shapeFullSub.setVisibility(View.INVISIBLE);
                        shapeFullBgSub.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {

                    }
                });
                // One Animation instance runs on both sub views, and its end listener hides both.
                shapeFullSub.startAnimation(animFadeOut);
                shapeFullBgSub.startAnimation(animFadeOut);

            }

            /*
             * color gradient
             */
            int index = new Random().nextInt(colorPalette.length);
            // Start and end colors are drawn independently on each call, from 13 × 9 = 117 index
            // pairs. Only NullPointerException is caught, for example from a null context once the
            // fragment is detached.
            int colorEnd = getContext().getResources().getColor(colorPalette[index]);
            index = new Random().nextInt(accentColors.length);
            int colorBegin = getContext().getResources().getColor(accentColors[index]);
            ((GradientDrawable) shapeStart.getBackground()).setColors(new int[]{colorBegin, Color.TRANSPARENT});
            ((GradientDrawable) shapeTop.getBackground()).setColors(new int[]{colorBegin, colorEnd});
            ((GradientDrawable) shapeEnd.getBackground()).setColors(new int[]{colorEnd, Color.TRANSPARENT});
        }
        catch (NullPointerException exp)
        {
            exp.printStackTrace();
        }
    }

    /**
     * Update the background gradient colors
     */
    public void updateGradientColorsAnimated(int color)
    {
        // Same alternation as updateGradientColors, except that showing the sub pair also starts
        // the fade-in animation on it. A new color then blends in instead of appearing at once.
        try
        {

            if (subLayersHidden)
            {
                subLayersHidden = false;

                shapeFullBgSub.setBackgroundColor(color);
                shapeFullBgSub.setVisibility(View.VISIBLE);
                Animation animFadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_bg_main);
                // One fade-in instance is started on both sub views.
                shapeFullBgSub.startAnimation(animFadeIn);


                ((GradientDrawable) shapeFullSub.getBackground()).setColor(color);
                shapeFullSub.setVisibility(View.VISIBLE);
                shapeFullSub.startAnimation(animFadeIn);
            }
            else
            {
                subLayersHidden = true;

                //fade out sub background
                ((GradientDrawable) shapeFull.getBackground()).setColor(color);
                shapeFullBg.setBackgroundColor(color);
                Animation animFadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out_bg_main);
                animFadeOut.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        shapeFullSub.setVisibility(View.INVISIBLE);
                        shapeFullBgSub.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {

                    }
                });
                shapeFullSub.startAnimation(animFadeOut);
                shapeFullBgSub.startAnimation(animFadeOut);

            }

            /*
             * color gradient
             */
            int index = new Random().nextInt(colorPalette.length);
            // This random gradient step matches the one in updateGradientColors.
            int colorEnd = getContext().getResources().getColor(colorPalette[index]);
            index = new Random().nextInt(accentColors.length);
            int colorBegin = getContext().getResources().getColor(accentColors[index]);
            ((GradientDrawable) shapeStart.getBackground()).setColors(new int[]{colorBegin, Color.TRANSPARENT});
            ((GradientDrawable) shapeTop.getBackground()).setColors(new int[]{colorBegin, colorEnd});
            ((GradientDrawable) shapeEnd.getBackground()).setColors(new int[]{colorEnd, Color.TRANSPARENT});
        }
        catch (NullPointerException exp)
        {
            exp.printStackTrace();
        }
    }

    /**
     * Register to receive updates from the music player
     */
    @Override
    public void onStart()
    {
        // Registers on the activity for the now-playing update plus the three edit-mode actions.
        // Each registration here pairs with the unregister in onStop, so broadcasts sent while
        // stopped are missed and onResume catches up.
        super.onStart();
        final IntentFilter filter = new IntentFilter();
        filter.addAction(MusicService.ACTION_UPDATE_NOW_PLAYING_UI);
        filter.addAction("EDIT_MODE");
        filter.addAction("ACTION_STOP_EDITMODE");
        filter.addAction("ACTION_CLICK_ON_EDIT_MODE");
        getActivity().registerReceiver(editModeReceiver, filter);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        getActivity().unregisterReceiver(editModeReceiver);
    }

    /**
     * Only the queue button is handled. The album art of currentSong is loaded and blurred in the
     * background at scale 0.04 and radius 3, and the queue sheet is then built with that bitmap.
     * Any failure, including a null currentSong, yields a null bitmap, and the sheet is still
     * shown.
     */
    @Override
    public void onClick(View view)
    {
        if (view.getId() == R.id.now_list)
        {
            // execute() uses AsyncTask's serial executor, unlike the thread pool used in
            // updateNowPlaying, so blurs from repeated taps run one after another.
            new AsyncTask<Void, Void, Bitmap>()
            {
                int radius = 3;
                float scale = 0.04f;

                @Override
                protected Bitmap doInBackground(Void... aVoid)
                {
                    try
                    {
                        Uri fileUri = MediaUtils.getAlbumArtUri(currentSong.albumId);
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), fileUri);
                        return BitmapBlur.blur(bitmap, scale, radius);
                    }
                    catch (Exception exp)
                    {
                        exp.printStackTrace();
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(Bitmap bitmap)
                {
                    super.onPostExecute(bitmap);
                    // The screen may have been left while the blur ran; the sheet is then not shown.
                    if (!isAdded() || isStateSaved()) return;
                    // Every completed blur builds and shows a new sheet under the same tag.
                    bottomSheet = new QueueBottomSheet(bitmap);
                    bottomSheet.show(getActivity().getSupportFragmentManager(), "BOTTOM_SHEET");

                }
            }.execute();


        }

    }
}
