/*
 * Builds one page of the now-playing pager for the queue entry at the "POSITION" argument, using
 * the hosting NowPlayingActivity's queueSongs list. onCreateView picks a layout from the pro flag
 * and style settings and loads a SongInfoHolder for that entry. It then shows the cover, either
 * through the image loader or from image bytes kept in settings, and reads title and artist tags
 * from the audio file on a background thread, falling back to the holder's values. The favorite
 * button toggles the current song in the library and tells MainService to update its UI, while the
 * overflow menu opens an A-B custom repeat dialog when playback is running.
 */
package com.welvirel.tl.sspro.music.nowPlaying;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.sspro.music.R;
import com.welvirel.tl.sspro.music.DialogWelvirel.CustomRepeatDialog;
import com.welvirel.tl.sspro.music.activities.AlbumDetailFragment;
import com.welvirel.tl.ss.music.support.screen.ScreenUtils;
import com.welvirel.tl.ss.music.edge.model.EaseInterpolator;
import com.welvirel.tl.ss.music.edge.provider.SettingsStore;
import com.welvirel.tl.ss.music.edge.service.MainService;
import com.welvirel.tl.ss.music.nowPlaying.NowPlayingActivity;
import com.welvirel.tl.ss.main.artist.ArtistSongsFragment;
import com.welvirel.tl.ss.music.utils.FontLoader;
import com.welvirel.tl.ss.music.util.MediaUtils;

import java.io.File;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

/**
 * One instance per queue position; every view field below is assigned in onCreateView and used
 * afterwards by listeners and async callbacks.
 */
public class NowPlayingFragment extends Fragment {

    private Context appContext;
    private ImageView coverView,defaultCoverView;
    private View rootView;
    private TextView songNameView, artistView;
    /**
     * Index into the activity's queueSongs, read from the arguments in onCreateView and reused by
     * the album and artist menu handler.
     */
    private int position;
    /**
     * 1 means the fragment_playlist_pager_fill layout and 2 the pro layout; it decides whether a
     * loaded cover is rounded at 500x500 or shown as is, and which default drawable appears.
     */
    int layoutStyle;
    /**
     * Filled in onCreateView and then read by the image loader callbacks and the tag-reading task,
     * so those must not run before it is loaded.
     */
    private SongInfoHolder songInfo;
    private Common app;
    /**
     * Set only when the "welvirel_prover" setting equals "true" ignoring case; it selects the
     * settings-driven cover path instead of always using the image loader.
     */
    boolean proEnabled = false;


    private ImageButton overflowButton;
    /**
     * Built and inflated in onCreateView before overflowClickListener is attached, so show() is
     * never called on a null menu.
     */
    private PopupMenu overflowMenu;

    private View.OnClickListener overflowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            overflowMenu.show();
        }
    };

    private PopupMenu.OnMenuItemClickListener goToMenuListener = item -> onNowPlayingMenuItem(item);

    private ImageView favoriteButton;
    /**
     * Uses a raw touch listener so the button gets a press animation as well as the toggle; it
     * handles only ACTION_DOWN and ACTION_UP.
     */
    private void setupFavoriteTouch(final View button) {
        final Interpolator touchInterpolator = new EaseInterpolator();
        button.setOnTouchListener(new View.OnTouchListener() {
            private float touchX, touchY; long touchStartTime;
            @Override public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchStartTime = System.currentTimeMillis();
                        touchX = event.getX();
                        touchY = event.getY();
                        // Press grows the view to 120% in 70 ms; release below returns it to 100%
                        // over 400 ms with the same ease curve.
                        view.animate().scaleX(1.2f).scaleY(1.2f).setDuration(70).setInterpolator(touchInterpolator);
                        break;
                    case MotionEvent.ACTION_UP:
                        view.animate().scaleX(1f).scaleY(1f).setDuration(400).setInterpolator(touchInterpolator);
                        if ( view.getId() == R.id.favorite_song ) {
                            try {
                                boolean isLove = true;
                                // The state is re-queried after toggling, and the resulting state
                                // picks both the icon and the extra: favorite gives favorite_no
                                // with is_love true, otherwise favorite_yes with is_love false.
                                app.getMusicLibrary().toggleFavorite(app.getMusicService().getCurrentSong());
                                if ( app.getMusicLibrary().isFavorite(app.getMusicService().getCurrentSong().id)) {
                                    favoriteButton.setImageResource(R.drawable.favorite_no);
                                }
                                else {
                                    favoriteButton.setImageResource(R.drawable.favorite_yes);
                                    isLove = false;
                                }
                                // Sends the new state to MainService as action
                                // "UPDATE_FAVORITE_UI" with the boolean "is_love", so its own
                                // favorite display follows this button.
                                Intent intent = new Intent(getContext(), MainService.class);
                                intent.setAction("UPDATE_FAVORITE_UI");
                                intent.putExtra("is_love", isLove);
                                getActivity().startService(intent);
                            } catch (Exception e) {
                                // Any failure in the toggle, the lookup or the service start is
                                // only printed, and nothing is rolled back.
                                e.printStackTrace();
                            }
                        }

                        break;
                }
                // Every action is consumed, including moves and cancels, so no click listener on
                // this view ever fires.
                return true;
            }
        });
    }

    /**
     * Opens album details or the artist's songs for the song at this page's position by pushing a
     * new fragment into the activity's drawer. The album case sends album name as title, artist as
     * subtitle and albumId as selection; the artist case swaps title and subtitle, sends artistId,
     * and adds the album art URI as COVER_PATH. It returns false in every case.
     */
    private boolean onNowPlayingMenuItem(MenuItem item) {
        Fragment fragment;
        Bundle bundle = new Bundle();
        // The cast requires the host to be a NowPlayingActivity, and position must still be a
        // valid index into its queueSongs.
        NowPlayingActivity activity = (NowPlayingActivity)getActivity();
        switch (item.getItemId()) {
            case R.id.go_to_this_album:
                fragment = new AlbumDetailFragment();
                bundle.putString("HEADER_TITLE", activity.queueSongs.get(position).albumName);
                bundle.putString("HEADER_SUB_TITLE", activity.queueSongs.get(position).artist);
                bundle.putString("FROM_WHERE", "ALBUMS");
                bundle.putLong("SELECTION_VALUE", activity.queueSongs.get(position).albumId);
                break;

            case R.id.go_to_this_artist:
                fragment = new ArtistSongsFragment();
                bundle.putString("HEADER_TITLE", activity.queueSongs.get(position).artist);
                bundle.putString("HEADER_SUB_TITLE", activity.queueSongs.get(position).albumName);
                bundle.putString("FROM_WHERE", "ARTIST");
                bundle.putLong("SELECTION_VALUE", activity.queueSongs.get(position).artistId);
                bundle.putString("COVER_PATH", MediaUtils.getAlbumArtUri(activity.queueSongs.get(position).albumId).toString());
                break;
            default:
                // Unknown item ids return before any fragment is built or pushed.
                return false;
        }

        fragment.setArguments(bundle);
        activity.pushDrawerFragment(fragment);

        return false;
    }

    @SuppressLint("StaticFieldLeak") @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //  inflater rootView to all components
        app = (Common)getActivity().getApplicationContext();
        // Any case of "true" turns on pro mode; then STYLE_NOW 1 picks the fill layout and any
        // other value the pro layout, while without pro the pro layout is always used with style
        // 2.
        String prover = SettingsStore.getString(getContext(), "welvirel_prover");
        if ( prover.equalsIgnoreCase("true"))
        {
            proEnabled = true;

                int style = SettingsStore.getInt(getContext(), "STYLE_NOW");
                if (style == 1) {
                    rootView = inflater.inflate(R.layout.fragment_playlist_pager_fill, container, false);
                    layoutStyle = 1;
                }
                else {
                    rootView = inflater.inflate(R.layout.fragment_playlist_pager_fill_pro, container, false);
                    layoutStyle = 2;
                }

        }
        else {
            rootView = inflater.inflate(R.layout.fragment_playlist_pager_fill_pro, container, false);
            layoutStyle = 2;
        }


        // Lifts the song info block above the navigation bar with a bottom margin; a zero height
        // leaves the layout params untouched. The cast assumes the block sits in a
        // ConstraintLayout.
        RelativeLayout songInfoLayout = rootView.findViewById(R.id.songInfoLayout);
        int navBarHeight = ScreenUtils.getNavigationBarHeight(getActivity());
        if (navBarHeight != 0) {
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) songInfoLayout.getLayoutParams();
            lp.setMargins(0,0,0, navBarHeight);
            songInfoLayout.setLayoutParams(lp);
        }

        appContext = getActivity().getApplicationContext();
        position  = getArguments().getInt("POSITION");
        songNameView = rootView.findViewById(R.id.songName);
        artistView = rootView.findViewById(R.id.artistAlbumName);

        favoriteButton = rootView.findViewById(R.id.favorite_song);
        setupFavoriteTouch(favoriteButton);

        coverView = rootView.findViewById(R.id.coverArt);
        defaultCoverView = rootView.findViewById(R.id.image_def);
        songNameView.setTypeface(FontLoader.getTypeface(appContext,"Futura-Bold-Font"));
        artistView.setTypeface(FontLoader.getTypeface(appContext,"Futura-Book-Font"));

        overflowButton = rootView.findViewById(R.id.now_playing_overflow_icon);
        // The popup is anchored to the overflow icon, so it opens next to it.
        overflowMenu = new PopupMenu(getActivity(), overflowButton);
        overflowMenu.getMenuInflater().inflate(R.menu.now_playing_overflow_menu, overflowMenu.getMenu());

        try {
            // Item clicks go to menuItemListener, which reacts only to custom_repeat.
            overflowMenu.setOnMenuItemClickListener(menuItemListener);

            // Fetch all values of current playing song..
            songInfo = new SongInfoHolder();
            // Snapshot of the queue entry at this position; the favorite check, cover URI, file
            // path and fallback texts all come from it.
            songInfo.load(getContext(), ((NowPlayingActivity)getActivity()).queueSongs, position);

            // Same icon mapping as the toggle: a favorite shows favorite_no, a non-favorite shows
            // favorite_yes.
            if ( app.getMusicLibrary().isFavorite(songInfo.getId())) {
                favoriteButton.setImageResource(R.drawable.favorite_no);
            } else {
                favoriteButton.setImageResource(R.drawable.favorite_yes);
            }

            if ( proEnabled == false )
            {
                // Loads the cover asynchronously from the holder's URI; the callbacks below run
                // later and hide or show the default image view.
                ImageLoader.getInstance().displayImage(songInfo.getCoverUri(), coverView, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {}

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // On failure the placeholder view shows def2 for style 2, def4 otherwise,
                        // and becomes visible over the empty cover.
                        if ( layoutStyle == 2) {
                            defaultCoverView.setImageResource(R.drawable.def2);
                        }
                        else {
                            defaultCoverView.setImageResource(R.drawable.def4);
                        }
                        defaultCoverView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // Keeps the bitmap on the holder, hides the placeholder, and for style 2
                        // scales to 500x500 without filtering before rounding it into a circle.
                        songInfo.setCoverBitmap(loadedImage);
                        defaultCoverView.setVisibility(View.GONE);
                        if ( layoutStyle == 2)
                        {
                            coverView.setImageBitmap(ScreenUtils.toRoundedBitmap(Bitmap.createScaledBitmap(loadedImage, 500, 500, false)));
                        } else {
                            coverView.setImageBitmap(loadedImage);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {}
                });

            }
            else {
                // A value of 2 means the cover comes from image bytes stored in settings instead
                // of the song; any other value falls back to the image loader below.
                int currentImage = SettingsStore.getInt(getContext(), "STYLE_NOW_IMAGE_DEFAULT");
                if ( currentImage == 2) {
                    try {
                        if ( layoutStyle == 2 ) {
                            // Style 2 uses the circle bytes and rounds them; style 1 uses the full
                            // bytes unchanged. A null bitmap shows the placeholder view.
                            Bitmap circleImage = ScreenUtils.toRoundedBitmap(ScreenUtils.toBitmap(SettingsStore.getBytes(getContext(), "NOW_IMMAGE_CIRCLE_BYTE")));
                            if ( circleImage != null) {
                                defaultCoverView.setVisibility(View.GONE);
                                coverView.setImageBitmap(circleImage);
                            } else {
                                defaultCoverView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            Bitmap fullImage = ScreenUtils.toBitmap(SettingsStore.getBytes(getContext(), "NOW_IMMAGE_FULL_BYTE"));
                            if (fullImage != null) {
                                defaultCoverView.setVisibility(View.GONE);
                                coverView.setImageBitmap(fullImage);
                            } else {
                                defaultCoverView.setVisibility(View.VISIBLE);
                            }
                        }

                    } catch (Exception e) {
                        // A failure while decoding or rounding the stored bytes also just shows
                        // the placeholder view.
                        defaultCoverView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    // Same loading flow as the non-pro path, except that on failure def2 is shown
                    // for both styles.
                    ImageLoader.getInstance().displayImage(songInfo.getCoverUri(), coverView, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            if (layoutStyle == 2) {
                                defaultCoverView.setImageResource(R.drawable.def2);
                            } else {
                                defaultCoverView.setImageResource(R.drawable.def2);
                            }
                            defaultCoverView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            songInfo.setCoverBitmap(loadedImage);
                            defaultCoverView.setVisibility(View.GONE);
                            if (layoutStyle == 2) {
                                coverView.setImageBitmap(ScreenUtils.toRoundedBitmap(Bitmap.createScaledBitmap(loadedImage, 500, 500, false)));
                            } else {
                                coverView.setImageBitmap(loadedImage);
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                        }
                    });

                }
            }

            // read title and artist tags in a background thread
            new AsyncTask<Void, Void, Void>() {

                // Empty by default; written on the background thread and read in onPostExecute,
                // which runs on the main thread after doInBackground returns.
                String title = "";
                String artist = "";

                // Reads the file's tag with jaudiotagger; getTagOrCreateAndSetDefault yields a tag
                // even when the file has none, and any read error leaves both strings empty.
                protected Void doInBackground(Void... voids) {

                    File file = new File(songInfo.getPath());

                    try {
                        Tag tag = AudioFileIO.read(file).getTagOrCreateAndSetDefault();
                        title = tag.getFirst(FieldKey.TITLE);
                        artist= tag.getFirst(FieldKey.ARTIST);


                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    return null;
                }


                //assign extracted value to view components
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    try {
                        // An empty tag title selects the holder's data, shown as "Artist - Album";
                        // otherwise the tag title and tag artist are used, and the album is not
                        // shown.
                        if (title.equalsIgnoreCase("")) {
                        try {
                            songNameView.setText(songInfo.getTitle());
                        } catch ( Exception e) {
                            e.printStackTrace();
                            // Placeholder title used only when reading the holder's title throws.
                            songNameView.setText("UnknownSong");
                        }
                        artistView.setText(songInfo.getArtist() + " - " + songInfo.getAlbum());
                        } else {
                            songNameView.setText(title);
                        artistView.setText(artist);
                        }
                        // Selecting the views lets TextViews set up for marquee scroll long text.
                        songNameView.setSelected(true);
                    artistView.setSelected(true);

                    }catch (Exception e) {
                        // Last resort if setting the texts failed: the holder's title and "Artist
                        // - Album" line.
                        songNameView.setText(songInfo.getTitle());
                        artistView.setText(songInfo.getArtist() + " - " + songInfo.getAlbum());
                        e.printStackTrace();
                    }

                }

            }.execute();

        }
        catch (Exception e) {
            // A failure anywhere from menu setup to starting the task is only printed; the view is
            // still returned with whatever was already set.
            e.printStackTrace();
        }


        // Selected immediately as well, so scrolling can start before the background task delivers
        // the texts.
        songNameView.setSelected(true);
        artistView.setSelected(true);

            // Tapping the icon shows the popup built above.
            overflowButton.setOnClickListener(overflowClickListener);


        return rootView;
    }

    /**
     * Handles the overflow menu: custom_repeat shows CustomRepeatDialog when app.isRunning() is
     * true, otherwise a short toast, and other items do nothing. It returns false in every case.
     */
    private PopupMenu.OnMenuItemClickListener menuItemListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {

            try {
                switch (item.getItemId()) {
                    case R.id.custom_repeat:
                        try {
                            if ( app.isRunning() ) {
                                // show() with a fresh transaction adds the dialog under the tag
                                // "repeatCustomDialog" and commits it.
                                new CustomRepeatDialog().show(getActivity().getSupportFragmentManager().beginTransaction(), "repeatCustomDialog");
                            }
                            else {
                                // Uses the application context saved in onCreateView for the
                                // toast.
                                Toast.makeText(appContext, R.string.start_playback_to_activate_ab_repeat,
                                        Toast.LENGTH_SHORT).show();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    };


}
