/*
 * Runs a search screen that looks up songs, albums, artists and genres as the user types and shows
 * them in a two-column grid, with a blurred copy of the current song's artwork as a crossfading
 * background. Text changes pass through a debounced Rx stream into search, which rebuilds
 * resultItems and hands it to SearchAdapter. onResume and broadcasts from the music service call
 * loadCurrentArt, which loads and blurs artwork off the main thread, stores it in backgroundBitmap
 * and calls swapBackground, which alternately posts a fade-in or a fade-out runnable that also
 * recolors the bottom fragment. The receiver is registered in onStart and unregistered in onStop,
 * and the last query is saved in onPause and restored in onCreate.
 */
package com.welvirel.tl.ss.music.search;

import android.annotation.SuppressLint;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.main.bottom.MainBottomFragment;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.activities.SongListFragment;
import com.welvirel.tl.ss.music.interfaces.SongListener;
import com.welvirel.tl.ss.music.models.Album;
import com.welvirel.tl.ss.music.models.ArtistModel;
import com.welvirel.tl.ss.music.models.Genre;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.nowPlaying.NowPlayingFragment;
import com.welvirel.tl.ss.music.services.MusicService;
import com.welvirel.tl.ss.music.utils.LibraryQuery;
import com.welvirel.tl.ss.music.utils.Logger;
import com.welvirel.tl.ss.music.util.MediaUtils;
import com.welvirel.tl.ss.music.utils.Preferences;
import com.welvirel.tl.ss.music.utils.FontLoader;
import com.welvirel.tl.ss.music.support.screen.ScreenUtils;
import com.welvirel.tl.ss.music.edge.model.BitmapBlur;
import com.welvirel.tl.sspro.music.R;

import com.jakewharton.rxbinding2.widget.RxTextView;
import com.jakewharton.rxbinding2.widget.TextViewTextChangeEvent;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;

import org.michaelevans.colorart.library.ColorArt;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SearchActivity extends AppCompatActivity implements SongListener {
    /**
     * Application object cast to Common, which gives access to the music library, the music
     * service and whether that service is running.
     */
    private Common app;
    private Song currentSong;
    private Context context;
    private ArrayList<Song> playQueue;

    /**
     * Raw list that mixes String headers with Song, Album, ArtistModel and Genre items, in the
     * order the adapter shows them; shareSelection reads it by selectedIndex.
     */
    private List resultItems;
    /**
     * Fragments added over the screen by addFragment, newest last, so onBackPressed can close the
     * top one before finishing the activity.
     */
    private ArrayList<Fragment> fragmentStack;
    private InputMethodManager inputMethodManager;
    private RelativeLayout bestMatchesLayout;
    /**
     * Id of the song whose artwork was last requested, starting at 0; when the current song has
     * the same id, loadCurrentArt skips the reload.
     */
    private long lastSongId;
    private ImageView clearButton;
    private EditText searchEditText;
    private ImageButton backButton;
    private SearchAdapter searchAdapter;
    private RecyclerView recyclerView;
    /**
     * Last query that search ran; it starts null, so the first query never matches it and always
     * runs.
     */
    private String searchQuery;
    /**
     * Never assigned in this class; shareSelection uses it as an index into resultItems.
     */
    int selectedIndex;
    private Handler handler;
    private MainBottomFragment bottomFragment;
    /**
     * Blurred artwork from the last load, or null when loading failed; both background runnables
     * branch on it.
     */
    private Bitmap backgroundBitmap;
    private ImageView mainBackground, subBackground;
    /**
     * Chooses which runnable swapBackground posts next and is flipped on every call.
     */
    private boolean showingMain = true;
    /**
     * Stays true until the first background runnable runs, so the very first artwork appears
     * without a fade.
     */
    private boolean firstBackground = true;

    /**
     * Processes new search queries and updates the result list
     */
    private DisposableObserver<TextViewTextChangeEvent> createQueryObserver() {

        return new DisposableObserver<TextViewTextChangeEvent>() {
            @Override
            public void onComplete() {}
            @Override
            public void onError(Throwable e) {}

            @Override
            public void onNext(TextViewTextChangeEvent searchViewQueryTextEvent) {
                // Trimmed text, so a field holding only spaces hides the clear button and reaches
                // search as an empty query.
                String query = searchViewQueryTextEvent.text().toString().trim();
                if (query.length() == 0)
                    clearButton.setVisibility(View.INVISIBLE);
                else
                    clearButton.setVisibility(View.VISIBLE);

                search(query);
            }
        };
    }

    /**
     * Registered in onStart for the now-playing update and two edit-mode actions; only the
     * now-playing branch does any work.
     */
    BroadcastReceiver updateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("ACTION_STOP_EDITMODE")) {
                // Nothing to update when edit mode ends
            } else if (intent.getAction().equalsIgnoreCase("ACTION_CLICK_ON_EDIT_MODE")) {
                intent.hasExtra("UPDATE_COUNT_ITEM_ON_TITLE");
                intent.hasExtra("NEED_UPDATE_TITLE");
                intent.hasExtra("SUM_ITEM");
            } else {
                // A play/pause update does not change the song, so artwork is reloaded only for
                // other now-playing updates, and loadCurrentArt itself skips songs whose id has
                // not changed.
                if (intent.hasExtra(MusicService.EXTRA_PLAY_PAUSE)) {
                    // Play/pause keeps the current artwork
                } else
                    loadCurrentArt();
            }
        }
    };

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // Every touch on the screen hides the keyboard and clears focus before the touch is
        // dispatched as usual.
        hideKeyboard();
        return super.dispatchTouchEvent(motionEvent);
    }
    @SuppressLint("CheckResult")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.search_title);
        // Lets the layout draw under the status and navigation bars, which is why the best-matches
        // block gets a status-bar-height top margin and the bottom bar gets taller below.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_IMMERSIVE |
                View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        setContentView(R.layout.activity_search);


        // Requires the application class to be Common, otherwise this cast throws.
        app = (Common) getApplicationContext();
        handler = new Handler();
        mainBackground = findViewById(R.id.bg_main);
        subBackground = findViewById(R.id.bg_sub);
        context = getApplicationContext();
        resultItems = new ArrayList<>();
        clearButton = findViewById(R.id.image_button_cross);
        backButton = findViewById(R.id.image_back_button);
        backButton.setOnClickListener(this::onBackButtonClick);
        fragmentStack = new ArrayList<>();
        bestMatchesLayout = findViewById(R.id.best_matches);
        RelativeLayout.LayoutParams bestMatchesParams = (RelativeLayout.LayoutParams) bestMatchesLayout.getLayoutParams();
        bestMatchesParams.topMargin = Common.getStatusBarHeight(this);
        bestMatchesLayout.setLayoutParams(bestMatchesParams);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        searchEditText = findViewById(R.id.edit_text_search);
        searchEditText.setTypeface(FontLoader.getTypeface(getApplicationContext(),
                "Futura-Book-Font"));
        clearButton.setOnClickListener(this::onClearButtonClick);
        recyclerView = findViewById(R.id.recyclerview);
        // Two spans per row; the lookup below decides whether an item uses one or both.
        final GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                Logger.log("" + searchAdapter.getItemViewType(position));
                // Headers and songs fill both grid columns; every other type takes one column, so
                // two of them share a row.
                if (searchAdapter.getItemViewType(position) == SearchAdapter.TYPE_HEADER || searchAdapter.getItemViewType(position) == SearchAdapter.TYPE_SONG) {
                    return 2;
                } else {
                    // other view types take a single column
                    return 1;
                }
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        // The span lookup reads searchAdapter during layout, which only happens after this
        // assignment, so it never sees a null adapter.
        searchAdapter = new SearchAdapter(this);
        recyclerView.setAdapter(searchAdapter);
        // Each text change must be followed by 175 ms of quiet before it reaches the observer, so
        // typing "abc" quickly runs one search for "abc"; observeOn brings onNext back to the main
        // thread, where it touches views and the adapter. The subscription is not stored, so it is
        // never disposed here.
        RxTextView
                .textChangeEvents(searchEditText)
                .debounce(175, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(createQueryObserver());
        // Restores the query saved in onPause; setting the text emits a change event, so the
        // restored query is searched once the debounce delay has passed.
        final String text = Preferences.getInstance().getString(Preferences.PrefKey.RECENT_SEARCH, "");
        searchEditText.setText(text);
        searchEditText.setSelection(text.length());
        View bottomBar = findViewById(R.id.bottom_bar);
        int navigationBarHeight = ScreenUtils.getNavigationBarHeight(this);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomBar.getLayoutParams();
        // The bottom bar grows by the navigation bar height so its content stays above the bar
        // drawn over the layout.
        params.height += navigationBarHeight;
        bottomBar.setLayoutParams(params);
        // Found by tag, and both background runnables call it with no null check, so the layout
        // must provide a fragment with this tag.
        bottomFragment =(MainBottomFragment) getSupportFragmentManager().findFragmentByTag("bottom_fragment");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the trimmed text under RECENT_SEARCH for onCreate to restore.
        Preferences.getInstance().putString(Preferences.PrefKey.RECENT_SEARCH, searchEditText.getText().toString().trim());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checks the current song each time the screen returns; an unchanged song id keeps the
        // current background.
        loadCurrentArt();
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MusicService.ACTION_UPDATE_NOW_PLAYING_UI);
        intentFilter.addAction("ACTION_CLICK_ON_EDIT_MODE");
        intentFilter.addAction("ACTION_STOP_EDITMODE");
        // Paired with the unregister in onStop, so the receiver is only active while the activity
        // is started.
        registerReceiver(updateReceiver, intentFilter);
    }
    public void hideKeyboard() {
        if (searchEditText != null) {
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
            }
            // Clearing focus removes the caret along with the keyboard.
            searchEditText.clearFocus();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterReceiver(updateReceiver);
    }

    /**
     * Adds the fragment on top of main_parent without replacing anything or using the fragment
     * back stack; the list records it so the back key can close it. commitAllowingStateLoss lets
     * this commit after state is saved, but the change may then be lost on restore.
     */
    public void addFragment(Fragment songListFragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.main_parent, songListFragment);
        transaction.commitAllowingStateLoss();
        fragmentStack.add(songListFragment);
    }

    @Override
    public void onBackPressed() {
        // Back closes only the top tracked fragment: a SongListFragment closes itself, a
        // NowPlayingFragment refreshes, and any other type is just dropped from the list; the
        // activity finishes only when the list is empty.
        if (fragmentStack.size() > 0) {
            Fragment frag = fragmentStack.get(fragmentStack.size() - 1);
            if (frag instanceof SongListFragment) {
                ((SongListFragment) frag).closeFragment();
            }
            if (frag instanceof NowPlayingFragment) {
                ((NowPlayingFragment) frag).refreshNowPlaying();
            }
            fragmentStack.remove(frag);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onSongsShared() {

    }

    /**
     * back click
     */
    private void onBackButtonClick(View view) {
        finish();
    }

    /**
     * Search Item
     */

    public boolean search(String query) {
        // A query equal to the last one returns at once, so repeated events with the same text do
        // not run the library queries again.
        if (query.equals(searchQuery))
            return true;

        searchQuery = query;
        // A non-blank query builds a fresh list in which each non-empty group follows its String
        // header; for example, 2 songs and 1 genre give ["Songs", s1, s2, "Genres", g1], where the
        // header and song rows use two spans and the genre uses one.
        if (!query.trim().equals("")) {
            resultItems = new ArrayList<>();
            // Songs come from MediaUtils, albums from LibraryQuery and artists and genres from the
            // app's library; all four lookups run on the main thread, because onNext is observed
            // there.
            ArrayList<Song> songList = MediaUtils.searchSongs(this, searchQuery);
            ArrayList<Album> albumList = LibraryQuery.searchAlbums(context, searchQuery);
            ArrayList<ArtistModel> artistList = app.getMusicLibrary().searchArtists(searchQuery);
            ArrayList<Genre> genreList = app.getMusicLibrary().searchGenres(searchQuery);
            if (!songList.isEmpty()) {
                resultItems.add("Songs");
                resultItems.addAll(songList);
            }
            if (!albumList.isEmpty()) {
                resultItems.add("Albums");
                resultItems.addAll(albumList);
            }
            if (!artistList.isEmpty()) {
                resultItems.add("Artists");
                resultItems.addAll(artistList);
            }
            if (!genreList.isEmpty()) {
                resultItems.add("Genres");
                resultItems.addAll(genreList);
            }
        } else {
            // A blank query empties the current list in place, leaving an empty grid.
            resultItems.clear();
            searchAdapter.setData(resultItems);
            searchAdapter.notifyDataSetChanged();
        }
        // In both cases the adapter is given the list and redraws all of it.
        searchAdapter.setData(resultItems);
        searchAdapter.notifyDataSetChanged();
        return true;
    }

    /**
     * clear button
     */
    private void onClearButtonClick(View view) {
        // The empty text emits a change event, which hides the clear button and empties the
        // results through search("").
        searchEditText.setText("");
    }

    /*
     *
     * Swap background
     * */
    Runnable fadeInBackground = new Runnable() {
        @Override
        public void run() {
            // With no bitmap, from missing artwork or a failed load, the sub layer is filled with
            // the theme color and fades in, and the bottom fragment animates to the same color.
            if (backgroundBitmap == null) {
                firstBackground = false;
                subBackground.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.main_color_ss));
                subBackground.setVisibility(View.VISIBLE);
                Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in_bg_main);
                subBackground.startAnimation(anim);
                bottomFragment.animateBackground(getApplicationContext().getResources().getColor(R.color.main_color_ss));
            } else {
                Bitmap smallerImage = null;
                try {
                    // Crops the lower strip for color picking: x starts at width/5, y at height
                    // minus height/10, with width 4*width/5 and height height/10; for a 100x200
                    // bitmap that is x=20, y=180, 80x20. A bitmap under 10 pixels tall gives a
                    // strip height of 0, createBitmap throws, and the whole bitmap is used
                    // instead.
                    smallerImage = Bitmap.createBitmap(backgroundBitmap, backgroundBitmap.getWidth() / 5, backgroundBitmap.getHeight() - backgroundBitmap.getHeight() / 10, 4 * backgroundBitmap.getWidth() / 5, backgroundBitmap.getHeight() / 10);
                } catch (Exception ex) {
                    smallerImage = Bitmap.createBitmap(backgroundBitmap, 0, 0, backgroundBitmap.getWidth(), backgroundBitmap.getHeight());
                    ex.printStackTrace();
                }
                ColorArt palette = new ColorArt(smallerImage);
                int accentColor = palette.getBackgroundColor();
                // The first artwork is shown at once and the bottom color is set directly; later
                // artwork clears any color filter, fades in and animates the bottom color.
                if (firstBackground) {
                    firstBackground = false;
                    subBackground.setImageBitmap(backgroundBitmap);
                    subBackground.setVisibility(View.VISIBLE);
                    bottomFragment.setBackground(accentColor);
                } else {
                    subBackground.clearColorFilter();
                    subBackground.setImageBitmap(backgroundBitmap);
                    subBackground.setVisibility(View.VISIBLE);
                    Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in_bg_main);
                    subBackground.startAnimation(anim);
                    bottomFragment.animateBackground(accentColor);
                }
            }
        }
    };

    Runnable fadeOutBackground = new Runnable() {
        @Override
        public void run() {
            // Other half of the swap: the main layer gets the theme color and the sub layer fades
            // out to show it, then is hidden so the next fade-in starts from invisible.
            if (backgroundBitmap == null) {
                firstBackground = false;
                mainBackground.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.main_color_ss));
                Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_bg_main);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        subBackground.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }
                });
                subBackground.startAnimation(anim);
                bottomFragment.animateBackground(getApplicationContext().getResources().getColor(R.color.main_color_ss));
            } else {
                // The new bitmap is placed on the main layer under the sub layer, so fading the
                // sub layer out shows it.
                mainBackground.clearColorFilter();
                mainBackground.setImageBitmap(backgroundBitmap);
                Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_bg_main);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        subBackground.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }
                });
                Bitmap smallerImage = null;
                try {
                    // The fade starts before the crop, so a crop that throws still lets the
                    // animation run, and the fallback uses the whole bitmap.
                    subBackground.startAnimation(anim);
                    smallerImage = Bitmap.createBitmap(backgroundBitmap, backgroundBitmap.getWidth() / 5, backgroundBitmap.getHeight() - backgroundBitmap.getHeight() / 10, 4 * backgroundBitmap.getWidth() / 5, backgroundBitmap.getHeight() / 10);
                } catch (Exception e) {
                    e.printStackTrace();
                    smallerImage = Bitmap.createBitmap(backgroundBitmap, 0, 0, backgroundBitmap.getWidth(), backgroundBitmap.getHeight());
                }


                ColorArt palette = new ColorArt(smallerImage);
                int accentColor = palette.getBackgroundColor();
                // Unlike the fade-in, this path always animates the bottom color, with no
                // first-background shortcut.
                bottomFragment.animateBackground(accentColor);
            }
        }
    };

    public void swapBackground() {
        // Alternates the two runnables: the fade-in shows the sub layer and the fade-out reveals
        // the main layer. removeCallbacks drops a post of the same runnable that has not run yet,
        // so it is never queued twice.
        if (showingMain) {
            showingMain = false;
            handler.removeCallbacks(fadeInBackground);
            handler.post(fadeInBackground);
        } else {
            showingMain = true;
            handler.removeCallbacks(fadeOutBackground);
            handler.post(fadeOutBackground);
        }
    }
    @SuppressLint("StaticFieldLeak")
    private void loadCurrentArt() {
        // While the service is running, the current song comes from it; otherwise it comes from
        // the saved queue and position.
        if (app.isRunning()) {
            currentSong = app.getMusicService().getCurrentSong();
            if (currentSong != null) {
                if (lastSongId != currentSong.id) {
                    // lastSongId is updated before the load starts, so a second call during the
                    // load does not start another task for the same song.
                    lastSongId = currentSong.id;
                    new AsyncTask<Void, Void, Bitmap>() {
                        // Blur settings passed to BitmapBlur.blur along with the loaded artwork.
                        float scale = 0.04f;
                        int radius = 3;

                        @Override
                        protected Bitmap doInBackground(Void... voids) {
                            Bitmap artWork = null;
                            Uri uri = MediaUtils.getArtworkUri(currentSong.id);
                            try {
                                artWork = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), uri);
                                return BitmapBlur.blur(artWork, scale, radius);
                            } catch (Exception exception) {
                                exception.printStackTrace();
                                // A failed load yields null, which the runnables show as the theme
                                // color.
                                return null;
                            }
                        }

                        @Override
                        protected void onPostExecute(Bitmap artWork) {
                            super.onPostExecute(artWork);
                            backgroundBitmap = artWork;
                            swapBackground();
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
                    boolean sameSong;

                    @Override
                    protected Bitmap doInBackground(Void... voids) {
                        Bitmap artWork = null;
                        try {
                            // Runs in the background, so playQueue and lastSongId are written off
                            // the main thread here.
                            playQueue = app.getMusicLibrary().getQueue();
                            position = Preferences.getInstance().getInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0);
                            // An empty play queue or a stored position past its end throws here.
                            // The catch then returns null, and the background falls back to the
                            // theme color. An unchanged song keeps the artwork already shown.
                            if (lastSongId != playQueue.get(position).id) {
                                lastSongId = playQueue.get(position).id;
                                Uri uri = MediaUtils.getArtworkUri(playQueue.get(position).id);
                                artWork = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), uri);
                                return BitmapBlur.blur(artWork, scale, radius);
                            }
                            // Marks that the song is unchanged, so onPostExecute keeps the current
                            // background; an exception leaves it false, and the null result then
                            // switches to the theme color.
                            sameSong = true;
                            return null;
                        } catch (Exception exception) {
                            exception.printStackTrace();
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(Bitmap artWork) {
                        super.onPostExecute(artWork);
                        if (sameSong) return;
                        backgroundBitmap = artWork;
                        swapBackground();
                    }
                }.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request code 29 with a successful result, the granted read and write access to the
        // returned URI is persisted, and then the selection is shared.
        if (requestCode == 29 && resultCode == RESULT_OK) {
            // Persist access to the granted URI
            app.getContentResolver().takePersistableUriPermission(data.getData(),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION |
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            shareSelection();
        }
    }

    /**
     * Collects the songs for the item at selectedIndex: a Song is shared on its own, while an
     * Album, ArtistModel or Genre is expanded through LibraryQuery using its id as a string; a
     * String header gives an empty list.
     */
    void shareSelection() {
        ArrayList<Song> songs = new ArrayList<>();

        if (resultItems.get(selectedIndex) instanceof Song) {
            songs.add((Song) resultItems.get(selectedIndex));
        }
        if (resultItems.get(selectedIndex) instanceof Album) {
            songs.addAll(LibraryQuery.query("ALBUMS", "" + ((Album) resultItems.get(selectedIndex)).id));
        }
        if (resultItems.get(selectedIndex) instanceof ArtistModel) {
            songs.addAll(LibraryQuery.query("ARTIST", "" + ((ArtistModel) resultItems.get(selectedIndex)).id));
        }
        if (resultItems.get(selectedIndex) instanceof Genre) {
            songs.addAll(LibraryQuery.query("GENRES", "" + ((Genre) resultItems.get(selectedIndex)).id));
        }
        // Errors from sharing are caught and printed, so they do not end the activity.
        try {
            MediaUtils.shareSongs(this, songs, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
