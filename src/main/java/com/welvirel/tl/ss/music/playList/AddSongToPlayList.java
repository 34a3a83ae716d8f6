/*
 * Lets the user pick songs from the device library and add them to a playlist or to favorites,
 * shown over a blurred backdrop of the current song's artwork. onCreate sets up the toolbar, list
 * and fast scroller, and, when storage permission is granted, loadSongs fills the adapter off the
 * main thread. Submitting a search replaces the list with the search results. onResume calls
 * loadBackgroundArtwork, which blurs the artwork in the background; swapBackground then alternates
 * between two stacked image views by posting one of two runnables. The OK menu item writes the
 * adapter's selected songs and closes the screen.
 */
package com.welvirel.tl.ss.music.playList;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.database.DatabaseHelper;
import com.welvirel.tl.ss.music.edge.model.BitmapBlur;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.songCutter.Ringdroid.SongQuery;
import com.welvirel.tl.ss.music.songCutter.Views.FastScroller;
import com.welvirel.tl.ss.music.support.screen.ScreenUtils;
import com.welvirel.tl.ss.music.utils.LibraryQuery;
import com.welvirel.tl.ss.music.util.MediaUtils;
import com.welvirel.tl.ss.music.utils.Preferences;
import com.welvirel.tl.sspro.music.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;

public class AddSongToPlayList extends AppCompatActivity implements SearchView.OnQueryTextListener {

    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private CompositeDisposable disposables;
    private FastScroller fastScroller;
    /**
     * Target playlist, read from the ID_PLAYLIST extra and 0 when that extra is absent; the value
     * -2 selects favorites instead of a MediaStore playlist.
     */
    long playlistId;
    private SearchView searchView;
    private ArrayList<Song> songs;
    private SongsPlayListAdapter adapter;
    private LinearLayout emptyLayout;
    private Song currentSong;
    private ArrayList<Song> queueSongs;
    /**
     * Id of the song whose artwork was last requested. It starts at 0, and a matching id skips the
     * reload, so resuming with the same song keeps the current backdrop.
     */
    private long lastSongId;
    /**
     * Two stacked backdrops: new artwork either fades in on bgSubView, or is set on bgMainView
     * while bgSubView fades out above it.
     */
    private ImageView bgMainView;
    private ImageView bgSubView;
    /**
     * Decides which runnable the next swapBackground posts; it flips on every call.
     */
    private boolean primaryBgActive = true;
    private Handler handler;
    /**
     * Blurred artwork handed from the loading task to the runnables; null makes them paint the
     * fallback color instead.
     */
    private Bitmap artwork;
    /**
     * True until the first swap with artwork, which sets the image with no animation.
     */
    private boolean firstBgLoad = true;
    private Common app;

    /**
     * Picks the song whose artwork is shown: the service's current song while the service is
     * running, otherwise the queue entry at the saved position. Decoding and blurring run in
     * doInBackground, and onPostExecute delivers the result to swapBackground on the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    private void loadBackgroundArtwork() {
        if (app.isRunning()) {
            currentSong = app.getMusicService().getCurrentSong();
        if (currentSong != null) {
            if (lastSongId != currentSong.id) {
                lastSongId = currentSong.id;

                new AsyncTask<Void, Void, Bitmap>() {
                    float scale = 0.04F;
                    int radius = 3;

                    @Override
                    protected Bitmap doInBackground(Void... voids) {
                        Uri artworkUri = MediaUtils.getArtworkUri(currentSong.id);
                        try {
                            // A failed read returns null, which still swaps the backdrop, but to
                            // the fallback color.
                            return BitmapBlur.blur(
                                    MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), artworkUri),
                                    scale, radius);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        super.onPostExecute(bitmap);
                        artwork = bitmap;
                        swapBackground();
                    }
                }.execute();
            }
        }
        }else {
                try {

                    new AsyncTask<Void, Void, Bitmap>() {
                        float scale = 0.04F;
                        int radius = 3;
                        int position;
                        boolean sameSong;

                        @Override
                        protected Bitmap doInBackground(Void... voids) {
                            try {

                                // The queue and the saved position are read off the main thread.
                                // An empty queue or a position past its end throws; the exception
                                // is caught below and null is returned, so the fallback color is
                                // shown.
                                queueSongs = app.getMusicLibrary().getQueue();
                                position = Preferences.getInstance().getInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0);

                                // An unchanged song keeps the artwork already shown: no swap runs.
                                if (lastSongId != queueSongs.get(position).id) {
                                    // The id is recorded before decoding, so a decode failure
                                    // still marks this song as loaded and later resumes do not
                                    // retry it.
                                    lastSongId = queueSongs.get(position).id;
                                    Uri artworkUri = MediaUtils.getArtworkUri(queueSongs.get(position).id);
                                    return BitmapBlur.blur(MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), artworkUri),
                                            scale, radius);
                                }
                                sameSong = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Bitmap bitmap) {
                            super.onPostExecute(bitmap);
                            // sameSong is set only after the ids matched without error, so a
                            // caught exception still falls through to the fallback color.
                            if (sameSong) return;
                            artwork = bitmap;
                            swapBackground();
                        }
                    }.execute();
                } catch (Exception e) {
                    e.printStackTrace();

                }


            }
    }

    private void onNavigationClick(View view) {
        onBackPressed();
    }

    /**
     * Runs the SONGS library query on an io thread and delivers the result on the main thread.
     * There the list is cleared and refilled in place, so the adapter is handed the same list
     * instance each time. Adding the observer to disposables lets onDestroy cancel a query that is
     * still running.
     */
    private void loadSongs() {
        Observable<ArrayList<Song>> songsObservable = Observable.fromCallable(() -> LibraryQuery.query("SONGS", ""))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        DisposableObserver<ArrayList<Song>> observer = new DisposableObserver<ArrayList<Song>>() {
                    @Override
                    public void onNext(ArrayList<Song> item) {
                        songs.clear();
                        songs.addAll(item);

                        adapter.setSongs(songs);
                    }

                    @Override
                    public void onError(Throwable t) {
                    }

                    @Override
                    public void onComplete() {
                    }
                };
        songsObservable.subscribe(observer);
        disposables.add(observer);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing cancels pending queries, so no result reaches the adapter of a destroyed
        // activity.
        disposables.dispose();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Replaces the shown list with the search results on submit; returning false lets the
        // SearchView run its default submit handling.
        adapter.setSongs(SongQuery.search(query));
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Typing does not filter; the list changes only when a query is submitted.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the window draw under the system bars, which is why the list gets a bottom margin
        // for the navigation bar at the end of onCreate.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE
                        // Set the content to appear under the system bars so that the
                        // content doesn't resize when the system bars hide and show.
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);


        setContentView(R.layout.add_song_layout);
        app = (Common) getApplicationContext();
        handler = new Handler();

        bgMainView = findViewById(R.id.bg_main);
        bgSubView = findViewById(R.id.bg_sub);
        playlistId = getIntent().getLongExtra("ID_PLAYLIST",0);
        songs = new ArrayList<>();
        disposables = new CompositeDisposable();

        toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        getSupportActionBar().setTitle("Choose songs");
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationOnClickListener(view -> onNavigationClick(view));

        recyclerView = findViewById(R.id.recycler_view);
        fastScroller = findViewById(R.id.fast_scroller);

        fastScroller.setRecyclerView(recyclerView);

        // The adapter receives the playlist id and holds selectedSongs, which the OK item writes
        // later.
        adapter = new SongsPlayListAdapter(playlistId, getApplicationContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.setAdapter(adapter);




        // Without storage permission no query runs; the list and scroller are hidden, and the
        // empty layout is shown if one exists.
        if (SongQuery.checkStoragePermission(this, false)) {
            loadSongs();

        } else{
            fastScroller.setVisibility(View.GONE);
            if (emptyLayout != null) {
                emptyLayout.setVisibility(View.VISIBLE);
            }
            recyclerView.setVisibility(View.GONE);
        }

        // A bottom margin equal to the navigation bar height keeps the last rows above the bar
        // that the window now overlaps.
        int navBarHeight = ScreenUtils.getNavigationBarHeight(this);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
        params.setMargins(0,0,0, navBarHeight);
        recyclerView.setLayoutParams(params);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_song_options, menu);
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        searchView = (SearchView) searchItem.getActionView();
        // The search field is shown expanded but without focus, so it is visible without starting
        // input.
        searchView.setIconifiedByDefault(false);
        searchView.setIconified(false);
        searchView.clearFocus();
        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.menu_ok){
            // -2 sends the selection to favorites in the app database; any other id sends it to
            // that MediaStore playlist.
            if (playlistId == -2L) {
                DatabaseHelper.getInstance(getApplicationContext()).addToFavorites(adapter.selectedSongs);
            }else {
                MediaUtils.addToPlaylist(getApplicationContext(), playlistId, adapter.selectedSongs);
            }
            finish();
            return true;
        }
        // Other items are not handled here; going back is handled by the toolbar navigation
        // listener.
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on each resume so that a song change made elsewhere updates the backdrop; when
        // the song is unchanged, the id check skips the work.
        loadBackgroundArtwork();
    }


    /**
     * Starting from primaryBgActive true, call 1 posts showBgRunnable (new image fades in on
     * bgSubView), call 2 posts hideBgRunnable (new image set on bgMainView while bgSubView fades
     * out), and call 3 shows again. Removing a pending copy first keeps at most one of each
     * runnable queued.
     */
    public void swapBackground() {
        if (primaryBgActive) {
            primaryBgActive = false;
            handler.removeCallbacks(showBgRunnable);
            handler.post(showBgRunnable);
        } else {
            primaryBgActive = true;
            handler.removeCallbacks(hideBgRunnable);
            handler.post(hideBgRunnable);
        }
    }

    Runnable showBgRunnable = new Runnable() {
        @Override
        public void run() {
            // Without artwork, the sub view gets the fallback color and still fades in.
            if (artwork == null) {
                firstBgLoad = false;

                bgSubView.setBackgroundColor(
                        getApplicationContext().getResources().getColor(R.color.main_color_ss));
            } else {
                // The first load sets the image and shows it at once, with no fade.
                if (firstBgLoad) {
                    firstBgLoad = false;
                    bgSubView.setImageBitmap(artwork);
                    bgSubView.setVisibility(View.VISIBLE);
                    return;
                } else {
                    bgSubView.clearColorFilter();
                    bgSubView.setImageBitmap(artwork);
                }
            }
            bgSubView.setVisibility(View.VISIBLE);
            Animation enterAnim = AnimationUtils.loadAnimation(
                    getApplicationContext(), R.anim.fade_in_bg_main);


            bgSubView.startAnimation(enterAnim);

        }
    };

    Runnable hideBgRunnable = new Runnable() {
        @Override
        public void run() {
            // Without artwork, the main view gets the fallback color and the sub view fades out to
            // reveal it.
            if (artwork == null) {
                firstBgLoad = false;
                bgMainView.setBackgroundColor(
                        getApplicationContext().getResources().getColor(R.color.main_color_ss));
                Animation exitAnim = AnimationUtils.loadAnimation(
                        getApplicationContext(),
                        R.anim.fade_out_bg_main);
                // Hiding the sub view when the fade ends leaves the main view on screen.
                exitAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        bgSubView.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                bgSubView.startAnimation(exitAnim);

            } else {
                bgMainView.clearColorFilter();
                // The new artwork goes on the main view first; the sub view, still holding the
                // previous artwork, then fades out over it.
                bgMainView.setImageBitmap(artwork);
                Animation exitAnim = AnimationUtils.loadAnimation(
                        getApplicationContext(),
                        R.anim.fade_out_bg_main);
                exitAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        bgSubView.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                try {
                    bgSubView.startAnimation(exitAnim);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    };
}
