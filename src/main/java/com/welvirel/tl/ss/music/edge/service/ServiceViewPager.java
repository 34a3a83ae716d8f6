/*
 * Hosts a two-page ViewPager for the floating music service: page one holds the edge control strip
 * and its backgrounds, and page two holds the fuller player view. The inner adapter builds both
 * pages lazily. Public methods forward playback state, favourites, icons and artwork to both
 * pages, so page one must be built before edgeView is used and page two before page2View is used.
 * updateBackground blurs the current song's artwork off the main thread and hands the one bitmap
 * to both pages. Tapping page one or calling returnToApp hides the pager through MainService's
 * shared static views.
 */
package com.welvirel.tl.ss.music.edge.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.welvirel.tl.ss.main.SSmusicActivity;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.edge.model.BitmapBlur;
import com.welvirel.tl.ss.music.edge.provider.SettingsStore;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.util.MediaUtils;
import com.welvirel.tl.ss.music.utils.Preferences;
import com.welvirel.tl.sspro.music.R;

import java.util.ArrayList;

public class ServiceViewPager extends RelativeLayout {

    /**
     * Static so other classes can reach the pager and the page-one views; each new build
     * overwrites them, so they refer to the latest instance.
     */
    public static ViewPager viewPager;
    public static MusicEdgeView edgeView;
    public static ImageView backgroundImage;
    public static View floatBackground;

    TextView firstTimeHint;

    View pageOne, pageTwo;
    MusicMainView page2View;
    private Bitmap blurredBitmap;
    private Song currentSong;
    /**
     * Id of the song whose artwork was last blurred, starting at 0; updateBackground skips the
     * work when the current song has this id.
     */
    private long lastSongId;
    Common app;
    PageChangeListener pageListener;

    /**
     * An array of songs
     */
    private ArrayList<Song> playlist;


    public ServiceViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        viewPager = (ViewPager) inflater.inflate(R.layout.service_viewpager, null);
        addView(viewPager);

        // The listener and transformer are in place before the adapter below creates the pages.
        viewPager.setAdapter(null);
        pageListener = new PageChangeListener();
        viewPager.addOnPageChangeListener(pageListener);
        viewPager.setPageTransformer(false, new FadePageTransformer());
        viewPager.setAdapter(new ServicePagerAdapter(getContext()));
        viewPager.setOffscreenPageLimit(0);
        viewPager.setCurrentItem(0, true);
    }

    private void setupPageOne(RelativeLayout root) {
        // View.inflate with a non-null root attaches the layout to root and returns root, so
        // pageOne is the adapter's service_pager container, not the inner layout.
        pageOne = RelativeLayout.inflate(getContext(), R.layout.service_root_view1, root);
        firstTimeHint = pageOne.findViewById(R.id.user_guild_1);
        app = (Common) getContext().getApplicationContext();
        // The hint shows only on the first build: any stored value other than "false" (ignoring
        // case) shows it and then stores "false".
        if (!(SettingsStore.getString(getContext(), "FIST_TIME_SERVICE_1")).equalsIgnoreCase("false")) {
            firstTimeHint.setVisibility(VISIBLE);
            SettingsStore.putString(getContext(), "FIST_TIME_SERVICE_1", "false");
        } else {
            firstTimeHint.setVisibility(GONE);
        }
        // Tapping page one dismisses the pager: swipeRoot fades in from alpha 0 over 500 ms after
        // an 800 ms delay and is made visible at 800 ms, while pagerRoot and backgroundView are
        // hidden at 500 ms.
        pageOne.setOnClickListener(v -> {
            MainService.swipeRoot.setAlpha(0);
            MainService.swipeRoot.animate().alpha(1).setDuration(500).setStartDelay(800);
            new Handler().postDelayed(() -> MainService.swipeRoot.setVisibility(View.VISIBLE), 800);
            new Handler().postDelayed(() -> {
                MainService.pagerRoot.setVisibility(GONE);
                MainService.backgroundView.setVisibility(GONE);
                MainService.pagerRoot.setAlpha(0);
            }, 500);
            // On the right side the strip slides right by its own width; otherwise it slides left
            // by the full screen width.
            if(SettingsStore.getString(getContext(),"SET_EDGE_DIRECTION").equalsIgnoreCase("right")){
                edgeView.animate().translationX(edgeView.getWidth()).setInterpolator(new DecelerateInterpolator()).setDuration(400);
            }else {
                edgeView.animate().translationX(-MainService.getScreenSize(getContext()).x).setInterpolator(new DecelerateInterpolator()).setDuration(400);
            }
            floatBackground.animate().alpha(0.0f).setDuration(500);
            firstTimeHint.setVisibility(GONE);
        });
        backgroundImage = pageOne.findViewById(R.id.backgroud_service);
        backgroundImage.setAlpha(0);
        floatBackground = pageOne.findViewById(R.id.float_backgroud_service);
        floatBackground.setAlpha(0);

        // app must already be assigned above, because updateBackground at the end of this method
        // reads it.
        edgeView = pageOne.findViewById(R.id.music_service_view);
        edgeView.setVisibility(INVISIBLE);
        edgeView.setX(-edgeView.getWidth());
        updateBackground();
    }

    private void setupPageTwo(RelativeLayout root) {
        pageTwo = RelativeLayout.inflate(getContext(), R.layout.service_root_view2, root);
        page2View = pageTwo.findViewById(R.id.page2);
        page2View.setOnClickListener(v -> {

        });
    }

    private void launchIntent(Intent intent) {
        getContext().startActivity(intent);
    }

    /**
     * page2View stays null until the adapter builds page two, so this needs both pages in place.
     */
    public void updateFavoriteIcon(boolean isFavorite) {
        edgeView.updateFavoriteIcon(isFavorite);
        page2View.updateFavoriteIcon(isFavorite);
    }

    public void resetPageTwo(){
        page2View.refreshTabs();
    }


    @SuppressLint("StaticFieldLeak")
    public void updateBackground() {
        // When the app reports running, the song comes from the music service; otherwise it comes
        // from the saved queue and position.
        if (app.isRunning()) {
            currentSong = app.getMusicService().getCurrentSong();
            // A null song or an unchanged id skips the blur, so repeated calls for the same track
            // do no work.
            if (currentSong != null && lastSongId != currentSong.id) {
                // lastSongId is set before the blur finishes, so a failed decode is not retried
                // for the same song.
                lastSongId = currentSong.id;
                new AsyncTask<Void, Void, Bitmap>() {
                    float scale = 0.04f;
                    int radius = 3;
                    // Taken on the main thread, as a later call may replace currentSong.
                    final Song song = currentSong;

                    protected Bitmap doInBackground(Void... voids) {
                        Uri uri = MediaUtils.getArtworkUri(song.id);
                        try {
                            // Any failure in reading or blurring yields null, which onPostExecute
                            // still passes to both pages.
                            return BitmapBlur.blur(MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), uri), scale, radius);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    // Runs on the main thread, where the views may be touched.
                    protected void onPostExecute(Bitmap result) {
                        super.onPostExecute(result);
                        try {
                            blurredBitmap = result;
                            edgeView.setBgEdge(blurredBitmap);
                            page2View.setBgPage2(blurredBitmap);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            try {
                new AsyncTask<Void, Void, Bitmap>() {
                    float scale = 0.04f;
                    int radius = 3;
                    // changed stays true unless the song id matched lastSongId; onPostExecute
                    // updates the pages only when it is true.
                    boolean changed = true;
                    int position;

                    @Override
                    protected Bitmap doInBackground(Void... voids) {

                        try {
                            playlist = app.getMusicLibrary().getQueue();

                            // The saved position defaults to 0. An empty queue or a position past
                            // its end throws, is caught below, and returns null with changed still
                            // true, so both pages get a null background.
                            position = Preferences.getInstance().getInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0);

                            if (lastSongId != playlist.get(position).id) {
                                lastSongId = playlist.get(position).id;
                                Uri uri = MediaUtils.getArtworkUri(playlist.get(position).id);
                                return BitmapBlur.blur(MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), uri), scale, radius);
                            }else {
                                changed = false;
                                return null;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(Bitmap result) {
                        super.onPostExecute(result);
                        if(changed) {
                            blurredBitmap = result;
                            edgeView.setBgEdge(blurredBitmap);
                            page2View.setBgPage2(blurredBitmap);
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
    }

    public void setBgAlpha(int alpha) {
        edgeView.setBgAlpha(alpha);
    }

    public void applyTheme(String theme) {
        edgeView.applyTheme(theme);
    }

    /**
     * Performs the same dismissal as tapping page one, but the strip slides out by the full screen
     * width on either side over 500 ms. The page-one background fades out, and the app's activity
     * is started after 600 ms, once the animations are mostly done.
     */
    public void returnToApp() {
        MainService.swipeRoot.setAlpha(0);
        MainService.swipeRoot.animate().alpha(1).setDuration(500).setStartDelay(800);
        new Handler().postDelayed(() -> MainService.swipeRoot.setVisibility(View.VISIBLE), 800);
        new Handler().postDelayed(() -> {
            MainService.pagerRoot.setVisibility(GONE);
            MainService.backgroundView.setVisibility(GONE);
            MainService.pagerRoot.setAlpha(0);
        }, 500);
            if(SettingsStore.getString(getContext(),"SET_EDGE_DIRECTION").equalsIgnoreCase("right")){
                edgeView.animate().translationX(MainService.getScreenSize(getContext()).x).setDuration(500);
            }else {
                edgeView.animate().translationX(-MainService.getScreenSize(getContext()).x).setDuration(500);
            }
        backgroundImage.animate().alpha(0).setDuration(500);
        Intent intent = new Intent(getContext(), SSmusicActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context that is not an
        // Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        new Handler().postDelayed(() -> launchIntent(intent), 600);
    }

    public void onPlaybackPaused() {
    }

    public void fadeInFloatBackground() {
        floatBackground.animate().alpha(0.6f).setDuration(800);
    }

    public void loadSongImage(String imageUri) {
        edgeView.loadSongImage(imageUri);
        page2View.loadAlbumArt(imageUri);

    }

    public void refreshIcons() {
        edgeView.refreshIcons();
        page2View.refreshControls();
    }

    /**
     * Besides the play state, this also refreshes page two's seek bar.
     */
    public void updateSongInfo(boolean isPlaying, String title) {
        edgeView.updatePlayState(isPlaying, title);
        page2View.updatePlayState(isPlaying,title);
        page2View.updateSeekBar();
    }

    public void updateSongDetails(boolean isPlaying, String title , Boolean isFavorite) {
        edgeView.updateState(isPlaying, title, isFavorite);
        page2View.updateAllStates(isPlaying,title, isFavorite);
    }

    public void setRightSide(boolean right){
        edgeView.setRightSide(right);
    }

    /**
     * PAGE ADAPTER
     */
    class ServicePagerAdapter extends PagerAdapter {

        Context context;

        public ServicePagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Each call inflates a fresh service_pager container and fills it with page one for
         * position 0 or page two for any other position. The container is both the added view and
         * the returned key, which matches the identity check in isViewFromObject.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            RelativeLayout pagerRoot = (RelativeLayout) inflater.inflate(R.layout.service_pager, container, false);

            if (position == 0) {
                setupPageOne(pagerRoot);
                container.addView(pageOne);
                return pageOne;
            }

            setupPageTwo(pagerRoot);
            container.addView(pageTwo);
            return pageTwo;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((RelativeLayout) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_UNCHANGED keeps the existing pages when notifyDataSetChanged is called.
            return POSITION_UNCHANGED;
        }
    }

    /**
     * Page change listener
     */
    class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            Log.d("", "");
        }

        @Override
        public void onPageSelected(int position) {
            // Entering page two refreshes its seek bar and visualizer and hides the first-run
            // hint; returning to page one hides page two's dialogs and stops its progress updates.
            if (position == 1) {
                page2View.updateSeekBar();
                page2View.updateVisualizer();
                firstTimeHint.setVisibility(GONE);
            } else {
                page2View.hideDialogs();
                page2View.stopProgressUpdates();
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            Log.d("", "");
        }
    }

    public class FadePageTransformer implements ViewPager.PageTransformer {

        @Override
        public void transformPage(View view, float position) {
            // position is the page's offset in page widths: 0 is centred, -1 is one page to the
            // left and 1 is one page to the right.
            int pageWidth = view.getWidth();

            if (position < -1) {
                view.setAlpha(0);
            } else if (position <= 0) {
                view.setAlpha(1 + position);
                view.setTranslationX(pageWidth * -position);
            } else if (position <= 1) {
                view.setAlpha(1.6f - position);
                view.setTranslationX(0);
            } else {
                view.setAlpha(0);
            }
        }
    }
}
