/*
 * Shows one album's track list under a blurred backdrop made from the art of the song now playing,
 * with favorite, search, back and menu actions in a header. onCreate reads the album id, name,
 * artist and cover URI from the launching Intent's extras, and onResume queries the album's songs
 * into the adapter and starts an art load. loadAlbumArt decodes and blurs the playing song's album
 * art on a background thread. toggleBackground then alternates between two runnables that
 * cross-fade two stacked image views and tint the bottom fragment with a colour taken from the
 * art. A broadcast receiver, registered in onStart and removed in onStop, refreshes the rows and
 * the backdrop when the playing song changes.
 */
package com.welvirel.tl.ss.music.album;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.main.adapter.AlbumAdapter;
import com.welvirel.tl.ss.main.bottom.MainBottomFragment;
import com.welvirel.tl.ss.main.favorite.FavoriteItem;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.edge.model.BitmapBlur;
import com.welvirel.tl.ss.music.equalizer.EqualizerActivity;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.search.SearchActivity;
import com.welvirel.tl.ss.music.services.MusicService;
import com.welvirel.tl.ss.music.support.activity.helper.ActivityHelper;
import com.welvirel.tl.ss.music.support.screen.ScreenUtils;
import com.welvirel.tl.ss.music.utils.LibraryQuery;
import com.welvirel.tl.ss.music.util.MediaUtils;
import com.welvirel.tl.ss.music.utils.Preferences;
import com.welvirel.tl.ss.music.utils.Preferences.PrefKey;
import com.welvirel.tl.sspro.music.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import org.michaelevans.colorart.library.ColorArt;

import java.io.IOException;
import java.util.ArrayList;

public class AlbumActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Picks which runnable the next toggleBackground posts: true posts showBgRunnable and false
     * posts hideBgRunnable. It starts true, so the first art load is shown through bgSub.
     */
    private boolean isBgMain = true;
    private boolean firstBackground = true;
    private Handler handler;
    private RecyclerView recyclerView;
    private AlbumAdapter adapter;
    MainBottomFragment bottomFragment;
    ArrayList<Song> albumSongs;
    /**
     * Blurred art of the now-playing song, set on the UI thread in onPostExecute. It is null after
     * a failed load, which makes both runnables fall back to the plain main colour.
     */
    private Bitmap albumArt;
    /**
     * Album id of the art last requested, starting at 0. Both branches of loadAlbumArt compare
     * against it so the same album is not decoded and blurred twice in a row.
     */
    private long lastAlbumId;

    public static final String EXTRA_IMAGE_URI = "EXTRA_IMAGE_URI";
    public static final String EXTRA_ALBUM_NAME = "EXTRA_ALBUM_NAME";
    public static final String EXTRA_ALBUM_ARTIST = "EXTRA_ALBUM_ARTIST";
    public static final String EXTRA_ALBUM_ID = "EXTRA_ALBUM_ID";
    private Song currentSong;

    private ActivityHelper activityHelper = new ActivityHelper();
    Dialog menuDialog;
    LinearLayout editMenu, eqMenu, settingMenu, feedbackMenu;

    //region findView
    private ImageView bgMain, bgSub;
    private TextView mainTitle, subTitle;
    private ImageView favoriteButton, settingButton, searchButton, backButton;
    private Common common;
    private ArrayList<Song> songs;
    //endregion

    @Override
    public void onBackPressed() {
        activityHelper.handleBack();
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.setting_option:
                showMenuDialog();
                break;
            case R.id.search:
                activityHelper.openActivity(SearchActivity.class);
                break;
            case R.id.favorite:
                // The favorite item is built from the launch extras rather than from the views,
                // plus a count from albumSongs, which onResume fills before any click can arrive.
                // For 12 songs, numTracks is "12 tracks".
                Intent intent = getIntent();
                String albumName = intent.getStringExtra(EXTRA_ALBUM_NAME);
                String callFromClass = AlbumActivity.class.getSimpleName();
                // A missing id becomes "0".
                String albumIdText = String.valueOf(intent.getLongExtra(EXTRA_ALBUM_ID, 0));
                String imageUri = intent.getStringExtra(EXTRA_IMAGE_URI);
                String numTracks = albumSongs.size() + " tracks";
                String albumArtist = intent.getStringExtra(EXTRA_ALBUM_ARTIST);
                String filter = getResources().getString(R.string.album);

                FavoriteItem favoriteItem = new FavoriteItem(albumName, callFromClass, albumIdText, imageUri, numTracks, albumArtist, filter);

                // The icon is refreshed from the library right after the update, so it follows
                // whatever state toggleFavorite produced.
                common.getMusicLibrary().toggleFavorite(favoriteItem);
                updateFavoriteIcon(albumName);
                break;
            // The menu cases can only be reached from the dialog's rows, so showMenuDialog has
            // already set menuDialog before they run.
            case R.id.menu_eq:
                menuDialog.dismiss();
                startActivity(new Intent(AlbumActivity.this, EqualizerActivity.class));
                break;
            case R.id.menu_setting:
                // Stores 7 under LAST_PAGE_USED before closing this screen.
                Preferences.getInstance().putInt(PrefKey.LAST_PAGE_USED, 7);

                finish();
                // falls through to dismiss the menu
            case R.id.menu_edit:
                menuDialog.dismiss();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the window draw under the status and navigation bars, while the immersive and
        // light-navigation-bar flags go on the decor view.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        setContentView(R.layout.activity_album);

        final View mainFloatBg = findViewById(R.id.main_float_bg);
        View bottomBar = findViewById(R.id.bottom_bar);
        // The bottom bar fragment is looked up by its tag, and both background runnables call into
        // it to colour the bar.
        bottomFragment = (MainBottomFragment) getSupportFragmentManager().findFragmentByTag("bottom_fragment");
        common = (Common) getApplicationContext();
        // A Handler built here binds to the main thread's looper, so the runnables posted by
        // toggleBackground touch views on the UI thread.
        handler = new Handler();

        bgMain = findViewById(R.id.bg_main);
        bgSub = findViewById(R.id.bg_sub);
        mainTitle = findViewById(R.id.main_txt);
        subTitle = findViewById(R.id.sub_txt);
        favoriteButton = findViewById(R.id.favorite);
        settingButton = findViewById(R.id.setting_option);
        searchButton = findViewById(R.id.search);
        backButton = findViewById(R.id.back);
        favoriteButton.setOnClickListener(this);
        settingButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        backButton.setOnClickListener(this);


        int navigationBarHeight = ScreenUtils.getNavigationBarHeight(this);
        // Avoid to overlap by navigation bar
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomBar.getLayoutParams();
        // For a 120 px bar and a 48 px navigation bar, the height becomes 168 px, which keeps the
        // bar's own content above the system bar.
        params.height += navigationBarHeight;
        bottomBar.setLayoutParams(params);

        // Any failure here is caught and printed, such as a launch without extras, where extras is
        // null. In that case the titles stay empty and albumId stays 0, so onResume queries album
        // "0".
        try {
            ImageView albumImage = findViewById(R.id.album_img);
            Bundle extras = getIntent().getExtras();
            albumId = extras.getLong(EXTRA_ALBUM_ID);
            mainTitle.setText(extras.getString(EXTRA_ALBUM_NAME, ""));
            updateFavoriteIcon(extras.getString(EXTRA_ALBUM_NAME, ""));
            subTitle.setText(extras.getString(EXTRA_ALBUM_ARTIST, ""));
            String imageUri = extras.getString(EXTRA_IMAGE_URI);
            RequestCreator creator = Picasso.get().load(imageUri);
            // fit() sizes the decoded image to the view's measured size, so Picasso waits for
            // layout before loading.
            creator.fit();
            creator.into(albumImage, new Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError(Exception exception) {
                    // fall back to the default cover
                    RequestCreator fallback = Picasso.get().load(R.drawable.def1);
                    fallback.fit();
                    fallback.into(albumImage);

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Rows start empty, and onResume fills them.
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new AlbumAdapter(this);
        recyclerView.setAdapter(adapter);

    }


    @Override
    protected void onResume() {
        super.onResume();
        // The helper is attached on every resume, while bindContext runs in onStart with the application
        // context.
        activityHelper.bindActivity(this);
        // loadAlbumArt does nothing more when the playing album matches lastAlbumId. The album
        // query below runs again on every resume, and albumSongs keeps that list for the favorite
        // track count.
        loadAlbumArt();
        ArrayList list = LibraryQuery.query("ALBUMS", String.valueOf(albumId));
        albumSongs = list;
        adapter.updateSongs(list);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Receives now-playing updates and edit-mode actions only between onStart and onStop,
        // where the matching unregisterReceiver sits.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MusicService.ACTION_UPDATE_NOW_PLAYING_UI);
        intentFilter.addAction("ACTION_CLICK_ON_EDIT_MODE");
        intentFilter.addAction("ACTION_STOP_EDITMODE");
        registerReceiver(updateReceiver, intentFilter);
        activityHelper.bindContext(getApplicationContext());
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(updateReceiver);
    }

    BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stop-edit-mode broadcasts are ignored, and edit-mode clicks only test their extras
            // without changing anything. Updates carrying the play/pause extra just redraw the
            // rows. Any other now-playing update also reloads the art, which stops early when the
            // album has not changed.
            if (!intent.getAction().equalsIgnoreCase("ACTION_STOP_EDITMODE")) {
                if (intent.getAction().equalsIgnoreCase("ACTION_CLICK_ON_EDIT_MODE")) {
                    intent.hasExtra("UPDATE_COUNT_ITEM_ON_TITLE");
                    intent.hasExtra("NEED_UPDATE_TITLE");
                    intent.hasExtra("SUM_ITEM");
                } else if (intent.hasExtra(MusicService.EXTRA_PLAY_PAUSE)) {
                    adapter.notifyDataSetChanged();
                } else {
                    adapter.notifyDataSetChanged();
                    loadAlbumArt();
                }
            }
        }
    };

    private void updateFavoriteIcon(String albumName) {
        // Picks the icon from the library's favorite state, using the album name rather than the
        // id as the lookup key.
        if (common.getMusicLibrary().isFavorite(albumName)) {
            favoriteButton.setImageResource(R.drawable.favorite_no);
        } else {
            favoriteButton.setImageResource(R.drawable.favorite_yes);
        }
    }


    private long albumId;

    /**
     * Shows new art on the top layer, bgSub, by placing the bitmap and fading it in over bgMain,
     * then colours the bottom bar from the art. With no art, it fades in the plain main colour
     * instead.
     */
    Runnable showBgRunnable = new Runnable() {
        @Override
        public void run() {
            Bitmap part;
            if (albumArt == null) {
                // Clearing firstBackground here means art that loads later fades in rather than appearing
                // at once.
                firstBackground = false;
                bgSub.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.main_color_ss));
                bgSub.setVisibility(View.VISIBLE);
                Animation fadeIn = AnimationUtils.loadAnimation(getApplicationContext(),
                        R.anim.fade_in_bg_main);
                bgSub.startAnimation(fadeIn);
                bottomFragment.animateBackground(getApplicationContext().getResources().getColor(R.color.main_color_ss));
            } else {
                try {
                    // Samples a strip from the bottom tenth of the art, starting a fifth in from
                    // the left and running to the right edge. For 500x500 art that is x=100,
                    // y=450, 400 wide and 50 tall, and ColorArt picks the bar colour from that
                    // strip.
                    part = Bitmap.createBitmap(albumArt, albumArt.getWidth() / 5, (albumArt.getHeight() - albumArt.getHeight() / 10), albumArt.getWidth() * 4 / 5, albumArt.getHeight() / 10);

                } catch (Exception e) {
                    // Art under 10 px tall gives a strip height of 0, which createBitmap rejects,
                    // so the whole bitmap is sampled instead.
                    part = Bitmap.createBitmap(albumArt, 0, 0, albumArt.getWidth(), albumArt.getHeight());
                    e.printStackTrace();
                }
                ColorArt colorArt = new ColorArt(part);
                int color = colorArt.getBackgroundColor();
                // firstBackground starts true, so the first art shown appears without a fade and sets the
                // bar colour directly. Every later load fades in and animates the colour.
                if (firstBackground) {
                    firstBackground = false;
                    bgSub.setImageBitmap(albumArt);
                    bgSub.setVisibility(View.VISIBLE);
                    bottomFragment.setBackground(color);
                } else {
                    bgSub.clearColorFilter();
                    bgSub.setImageBitmap(albumArt);
                    bgSub.setVisibility(View.VISIBLE);
                    Animation fadeIn = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.fade_in_bg_main);
                    bgSub.startAnimation(fadeIn);
                    bottomFragment.animateBackground(color);
                }
            }
        }
    };
    /**
     * The reverse step puts the new art on the lower layer, bgMain, then fades bgSub out to reveal
     * it. Paired with showBgRunnable, each art change alternates which layer carries it, so the
     * old art fades away over the new.
     */
    Runnable hideBgRunnable = new Runnable() {
        @Override
        public void run() {
            Bitmap part;
            if (albumArt == null) {
                firstBackground = false;
                // With no art, bgMain gets the main colour as its background before bgSub fades
                // out.
                bgMain.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.main_color_ss));
                Animation aniFade = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_bg_main);
                aniFade.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Leaves bgSub invisible after the fade so that bgMain shows;
                        // showBgRunnable makes it visible again.
                        bgSub.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                bgSub.startAnimation(aniFade);
                bottomFragment.animateBackground(getApplicationContext().getResources().getColor(R.color.main_color_ss));
            } else {
                int color;
                bgMain.clearColorFilter();
                bgMain.setImageBitmap(albumArt);
                Animation aniFade = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_bg_main);
                aniFade.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        bgSub.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                try {
                    bgSub.startAnimation(aniFade);
                    // Takes the same bottom-strip sample as showBgRunnable, with the same
                    // whole-bitmap fallback. The colour is always animated here, because
                    // toggleBackground posts showBgRunnable first, so this runnable never draws
                    // the first background.
                    part = Bitmap.createBitmap(albumArt, albumArt.getWidth() / 5, albumArt.getHeight() - albumArt.getHeight() / 10, albumArt.getWidth() * 4 / 5, albumArt.getHeight() / 10);

                } catch (Exception e) {
                    e.printStackTrace();
                    part = Bitmap.createBitmap(albumArt, 0, 0, albumArt.getWidth(), albumArt.getHeight());
                }
                ColorArt colorArt = new ColorArt(part);
                color = colorArt.getBackgroundColor();
                bottomFragment.animateBackground(color);
            }

        }
    };

    @SuppressLint("StaticFieldLeak")
    private void loadAlbumArt() {
        // The playing song comes from one of two sources: the running service's current song, or,
        // when the service is not running, the saved queue and position from Preferences.
        if (common.isRunning()) {
            currentSong = common.getMusicService().getCurrentSong();
            if (currentSong != null) {
                // lastAlbumId is updated before the load, so a failed decode still counts as this
                // album and is not retried until the album changes. An IOException yields null,
                // which onPostExecute passes on as the plain-colour case.
                if (lastAlbumId != currentSong.albumId) {
                    lastAlbumId = currentSong.albumId;
                    new AsyncTask<Void, Void, Bitmap>() {
                        float scale = 0.04f;
                        int radius = 3;

                        @Override
                        protected Bitmap doInBackground(Void... voids) {
                            // Runs off the UI thread, reading the art through the content resolver
                            // at the song's album-art URI and blurring it with the scale and
                            // radius above.
                            Uri albumArtUri = MediaUtils.getAlbumArtUri(currentSong.albumId);
                            try {
                                return BitmapBlur.blur(MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), albumArtUri), scale, radius);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Bitmap bitmap) {
                            super.onPostExecute(bitmap);
                            // Back on the UI thread, stores the result and flips to the other
                            // background layer. A null bitmap still flips, which shows the main
                            // colour.
                            albumArt = bitmap;
                            toggleBackground();
                        }
                    }.execute();
                }
            }
        } else {
            try {
                new AsyncTask<Void, Void, Bitmap>() {
                    float scale = 0.04f;
                    int radius = 3;
                    int position;
                    // Set in doInBackground when the saved song's album equals lastAlbumId.
                    // onPostExecute then returns early, so the shown art and layer state stay as
                    // they are instead of switching to the plain colour for a null result.
                    boolean sameAlbum;

                    @Override
                    protected Bitmap doInBackground(Void... voids) {
                        try {
                            songs = common.getMusicLibrary().getQueue();
                            position = Preferences.getInstance().getInt(PrefKey.CURRENT_SONG_POSITION, 0);
                            // This album check and the lastAlbumId update run on the background
                            // thread. An empty song list or an out-of-range saved position throws
                            // here, is caught, and yields null. An unchanged album keeps the art
                            // already shown.
                            if (lastAlbumId != songs.get(position).albumId) {
                                lastAlbumId = songs.get(position).albumId;
                                Uri albumArtUri = MediaUtils.getAlbumArtUri(songs.get(position).albumId);
                                return BitmapBlur.blur(MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), albumArtUri), scale, radius);
                            } else {
                                sameAlbum = true;
                                return null;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        super.onPostExecute(bitmap);
                        if (sameAlbum) return;
                        albumArt = bitmap;
                        toggleBackground();
                    }
                }.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Alternates on each call: the first call shows art on bgSub, the second on bgMain, and so on.
     * removeCallbacks drops a still-pending post of the same runnable, so it runs only once.
     */
    public void toggleBackground() {
        if (isBgMain) {
            isBgMain = false;
            handler.removeCallbacks(showBgRunnable);
            handler.post(showBgRunnable);
        } else {
            isBgMain = true;
            handler.removeCallbacks(hideBgRunnable);
            handler.post(hideBgRunnable);
        }
    }

    /**
     * Builds a fresh dialog on each open, with the edit and feedback rows hidden, and anchors it
     * to the top-end corner of the screen. Its rows route clicks back to onClick, and a failure
     * while building is printed so that no menu shows.
     */
    private void showMenuDialog() {
        try {
            menuDialog = new Dialog(this);
            menuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            menuDialog.setContentView(R.layout.dialog_menu_ss_ms);
            editMenu = menuDialog.findViewById(R.id.menu_edit);
            editMenu.setOnClickListener(this);
            editMenu.setVisibility(View.GONE);
            eqMenu = menuDialog.findViewById(R.id.menu_eq);
            eqMenu.setOnClickListener(this);
            settingMenu = menuDialog.findViewById(R.id.menu_setting);
            settingMenu.setOnClickListener(this);
            feedbackMenu = menuDialog.findViewById(R.id.menu_feedback);
            feedbackMenu.setVisibility(View.GONE);
            WindowManager.LayoutParams wmlp = menuDialog.getWindow().getAttributes();
            wmlp.gravity = Gravity.END | Gravity.TOP;
            menuDialog.getWindow().setAttributes(wmlp);
            menuDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
