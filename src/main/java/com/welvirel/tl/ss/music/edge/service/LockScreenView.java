/*
 * A lock-screen overlay inflates a background image and a two-page ViewPager, where page 1 holds
 * the clock, song title and artist, playback buttons, a favourite toggle and a timed-pause panel.
 * loadNowPlaying reads the current track off the UI thread and hands the result to updatePlayback,
 * which fills those views. A receiver for MusicService.ACTION_UPDATE_NOW_PLAYING_UI refreshes the
 * play/pause icon and can trigger a reload. ClockTask ticks once a second for as long as the
 * shared flag clockRunning stays true. Swiping to page 0 sends HIDE_LOCK to MainService, returns
 * to page 1 and clears the flag, so resumeClock must be called to restart the clock.
 */
package com.welvirel.tl.ss.music.edge.service;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.DialogWelvirel.SetTimePauseDialog;
import com.welvirel.tl.ss.music.edge.model.ButtonActions;
import com.welvirel.tl.ss.music.edge.model.EaseInterpolator;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.services.MusicService;
import com.welvirel.tl.ss.music.util.MediaUtils;
import com.welvirel.tl.ss.music.utils.Preferences;
import com.welvirel.tl.sspro.music.R;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

/**
 * Built from layout XML through the two-argument constructor, which runs the whole setup in
 * initViews before returning.
 */
public class LockScreenView extends RelativeLayout {

    ViewPager viewPager;
    PageChangeListener pageListener;

    View lockView, pageView;
    TextView timeView,dateView,songView, artistView;
    /**
     * Shared between the UI thread and ClockTask's background loop; it is set true by every
     * ClockTask constructor and set false 800 ms after an unlock swipe.
     */
    boolean clockRunning = true;
    ImageView backgroundView;
    private ImageView playPauseView;
    ConstraintLayout bgContainer;
    private ImageView timePauseView, favoriteView;
    /**
     * Found by id in the page layout and toggled with hide/show, so it is a view inside the page
     * rather than a separate window.
     */
    SetTimePauseDialog timePauseDialog;
    private ImageButton previousButton, nextButton;

    private Common app;

    public LockScreenView(Context context, AttributeSet attrs){
        super(context,attrs);
        initViews();
    }

    /**
     * Pressing scales the view to 1.2 over 70 ms and releasing scales it back over 400 ms. On
     * ACTION_UP the view id picks the action. Returning true consumes every event, so the views'
     * own click handling never runs.
     */
    private void attachTouchHandler(View v){
        final Interpolator interpolator= new EaseInterpolator();
        v.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        v.animate().scaleX(1.2f).scaleY(1.2f).setDuration(70).setInterpolator(interpolator);
                        break;
                    case MotionEvent.ACTION_UP:
                        v.animate().scaleX(1).scaleY(1).setDuration(400).setInterpolator(interpolator);
                        switch(v.getId()){
                            case R.id.time_pause_lock:
                                timePauseDialog.show();
                                break;

                            case R.id.favorite_lock:
                                // Toggles first, then reads the library again so that both the
                                // icon and the is_love extra sent with UPDATE_FAVORITE_UI match
                                // the stored state. Any exception skips the rest and leaves the
                                // icon as it was.
                                try{
                                    app.getMusicLibrary().toggleFavorite(app.getMusicService().getCurrentSong());
                                    boolean isLove;
                                    if (app.getMusicLibrary().isFavorite(app.getMusicService().getCurrentSong().id)) {
                                        favoriteView.setImageResource(R.drawable.favorite_no);
                                        isLove = true;
                                    } else {
                                        favoriteView.setImageResource(R.drawable.favorite_yes);
                                        isLove = false;
                                    }

                                    Intent serviceIntent = new Intent(getContext(), MainService.class);
                                    serviceIntent.setAction("UPDATE_FAVORITE_UI");
                                    serviceIntent.putExtra("is_love", isLove);
                                    getContext().getApplicationContext().startService(serviceIntent);
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                                break;
                        }
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Inflating with a non-null root attaches the layout to parent and returns parent, so pageView
     * ends up as the adapter's page 1 itself. Each call also starts a new ClockTask.
     */
    private void inflatePage(RelativeLayout parent){
        pageView = RelativeLayout.inflate(getContext(), R.layout.page_lock2, parent);

        timeView = pageView.findViewById(R.id.time_lock);
        dateView = pageView.findViewById(R.id.date_lock);
        songView = pageView.findViewById(R.id.song_lock);
        // Selection is what lets a TextView with marquee ellipsizing scroll, if the layout sets
        // it.
        songView.setSelected(true);
        artistView = pageView.findViewById(R.id.artist_lock);
        artistView.setSelected(true);
        playPauseView = pageView.findViewById(R.id.playPauseButton);
        nextButton = pageView.findViewById(R.id.nextButton);
        previousButton = pageView.findViewById(R.id.previousButton);

        timePauseView = pageView.findViewById(R.id.time_pause_lock);
        attachTouchHandler(timePauseView);

        favoriteView = pageView.findViewById(R.id.favorite_lock);
        attachTouchHandler(favoriteView);

        timePauseDialog = pageView.findViewById(R.id.set_time_dialog);
        timePauseDialog.hide();
        // Runs on the thread pool because the task loops forever. On the serial executor that
        // execute() uses, it would block loadNowPlaying's task.
        new ClockTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        ButtonActions.bindAction(nextButton,getContext().getApplicationContext(),"next");
        ButtonActions.bindAction(previousButton,getContext().getApplicationContext(),"previous");
        ButtonActions.bindAction(playPauseView,getContext().getApplicationContext(),"playpause");
    }

    /**
     * The layout must be inflated before any findViewById, and the adapter must be set before
     * setCurrentItem. loadNowPlaying comes last, so that the receiver and pager already exist.
     */
    private void initViews(){
        lockView = RelativeLayout.inflate(getContext(), R.layout.lockscreen_view, this);
        bgContainer = lockView.findViewById(R.id.bg_container);
        // Requires the application class to be Common, or the cast throws.
        app = (Common) getContext().getApplicationContext();


        IntentFilter filter = new IntentFilter();
        filter.addAction(MusicService.ACTION_UPDATE_NOW_PLAYING_UI);
        getContext().getApplicationContext().registerReceiver(updateReceiver, filter);

        backgroundView = lockView.findViewById(R.id.bg_lock);
        // def4 is the fallback background until album art loads, and again when it fails.
        backgroundView.setImageDrawable(getResources().getDrawable(R.drawable.def4));

        viewPager = lockView.findViewById(R.id.viewpager_lock);
        viewPager.setAdapter(null);
        pageListener = new PageChangeListener();
        viewPager.addOnPageChangeListener(pageListener);

        viewPager.setPageTransformer(false, new FadeSlideTransformer());
        viewPager.setAdapter(new ServicePagerAdapter(getContext()));
        // Opens on the content page so that page 0 sits to the left as the swipe-to-unlock target.
        viewPager.setCurrentItem(1, true);

        loadNowPlaying();
    }
    /**
     * This only starts a task when the flag is false. The constructor sets the flag again at once,
     * so two quick calls start only one task.
     */
    public void resumeClock(){
        if(!clockRunning)
            new ClockTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Must run on the UI thread. Art loads asynchronously, and a null bitmap or a failed load
     * falls back to def4. A null title or artist leaves the previous text in place.
     */
    public void updatePlayback(String artUrl, boolean playing, String title, String artist, boolean favorite){
        ImageLoader.getInstance().displayImage(artUrl, backgroundView, new ImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                if(bitmap!=null){
                    backgroundView.setImageBitmap(bitmap);
                }else{
                    backgroundView.setImageDrawable(getResources().getDrawable(R.drawable.def4));
                }
            }
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                backgroundView.setImageDrawable(getResources().getDrawable(R.drawable.def4));
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
        playPauseView.setImageResource(playing ? R.drawable.music_pause : R.drawable.music_play);
        // As in the favourite tap above, a favourite shows favorite_no.
        favoriteView.setImageResource(favorite ? R.drawable.favorite_no : R.drawable.favorite_yes);
        if(title!=null)
        {
            songView.setText(title);
            songView.setSelected(true);
        }
        if(artist!=null)
        {
            artistView.setText(artist);
            artistView.setSelected(true);
        }
    }

    @SuppressLint("StaticFieldLeak")
    public void loadNowPlaying(){
        new AsyncTask<Void,Void,Void>(){
            // title and artist start empty, so a failure before the tags are read puts empty text
            // on the views rather than null.
            String artUrl, title = "", artist = "";

            boolean playing, favorite;
            ArrayList<Song> queue;
            int position;

            @Override
            protected Void doInBackground(Void... params) {
                // The isRunning check is evaluated first, so the media player is only queried when
                // the service runs.
                playing = app.isRunning() && app.getMusicService().getMediaPlayer().isPlaying();

                // A running service supplies the live queue and index. Otherwise the library queue
                // and the saved CURRENT_SONG_POSITION, defaulting to 0, are used.
                if(app.isRunning()){
                    queue = app.getMusicService().getQueue();
                    position = app.getMusicService().getCurrentSongIndex();
                }
                else{
                    queue = app.getMusicLibrary().getQueue();
                    position = Preferences.getInstance().getInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0);
                }

                try{
                    // An empty queue or an out-of-range position throws here and is caught,
                    // leaving the defaults. getTagOrCreateAndSetDefault guarantees a tag object to
                    // read.
                    artUrl = MediaUtils.getAlbumArtUri(queue.get(position).albumId).toString();

                    AudioFile audioFile = AudioFileIO.read(new File(queue.get(position).filePath));
                    Tag tag = audioFile.getTagOrCreateAndSetDefault();
                    title = tag.getFirst(FieldKey.TITLE);
                    artist = tag.getFirst(FieldKey.ARTIST);
                    // When the file's title tag is empty, both title and artist come from the
                    // service's current song instead.
                    if (title.equalsIgnoreCase("")){
                        title = app.getMusicService().getCurrentSong().title;
                        artist = app.getMusicService().getCurrentSong().artist;
                    }
                    // Favourite state is looked up by the service's current song id, not by the
                    // queue entry used above.
                    favorite = app.getMusicLibrary().isFavorite(app.getMusicService().getCurrentSong().id);
                }catch (Exception e){
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void v){
                super.onPostExecute(v);
                try{
                    // Any exception while updating the views is printed and dropped.
                    updatePlayback(artUrl, playing, title, artist, favorite);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }.execute();
    }

    /**
     * The JUST_UPDATE_UI extra forces the pause icon and reloads everything. EXTRA_PLAY_PAUSE
     * mirrors the service's playing state, but only while the service runs. Null pointers are
     * silently ignored.
     */
    BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                if(intent.hasExtra("JUST_UPDATE_UI")){
                    playPauseView.setImageResource(R.drawable.music_pause);
                        loadNowPlaying();
                }else if(intent.hasExtra(MusicService.EXTRA_PLAY_PAUSE)){
                    if(app.isRunning() ){
                        if(app.getMusicService().isPlaying()){
                            playPauseView.setImageResource(R.drawable.music_pause);
                        }else
                            playPauseView.setImageResource(R.drawable.music_play);
                    }
                }
            } catch(NullPointerException npe){

            }
        }
    };

    @SuppressLint("StaticFieldLeak")
    class ClockTask extends AsyncTask<Void, Calendar, Void> {
        DateFormat timeFormat;
        DateFormat dateFormat;
        Calendar now;

        /**
         * The flag is set on the constructing thread before the task runs, which is what
         * resumeClock's check relies on.
         */
        ClockTask(){
            clockRunning = true;
            try{
                // 24-hour hours and minutes, so 9:07 PM shows as 21:07. Both formats use the
                // default locale.
                timeFormat = new SimpleDateFormat("HH:mm");
                dateFormat = new SimpleDateFormat("EEE, d MMM yyyy");
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try{
                // The flag is checked only between one-second sleeps, so stopping can lag by up to
                // a second. An interrupt also ends the loop.
                while(clockRunning){
                    publishProgress(now = Calendar.getInstance());
                    Thread.sleep(1000);
                }
            }catch(InterruptedException e){
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Calendar... calendars){
            super.onProgressUpdate(calendars);
            try{
                timeView.setText(timeFormat.format(now.getTime()));
                dateView.setText(dateFormat.format(now.getTime()));
            }catch(Exception e){
                // A formatting failure blanks both fields instead of leaving stale text.
                timeView.setText("");
                dateView.setText("");
                e.printStackTrace();
            }
        }
    }

    /**
     * Has a fixed count of two pages. Page 1 becomes the view that inflatePage fills, and it also
     * reassigns the outer view fields.
     */
    class ServicePagerAdapter extends PagerAdapter
    {
        Context context;

        public ServicePagerAdapter(Context context){
            this.context = context;
        }

        @Override
        public int getCount(){
            return 2;
        }

        @Override
        public void destroyItem(ViewGroup container,int position,Object object){
            // Both pages are RelativeLayouts, so the cast holds for either position.
            container.removeView((RelativeLayout) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container,int position){
            LayoutInflater layoutInflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            RelativeLayout pageView=(RelativeLayout) layoutInflater.inflate(R.layout.service_pager,container,false);

            // Page 0 stays empty; swiping onto it unlocks the screen.
            switch(position){
                case 0:
                    container.addView(pageView);
                    return pageView;
                default:
                    inflatePage(pageView);
                    // After inflatePage this is the same object as the local pageView, because
                    // inflating into a root returns the root.
                    container.addView(LockScreenView.this.pageView);
                    return LockScreenView.this.pageView;
            }
        }

        @Override
        public boolean isViewFromObject(View view,Object object){
            // Each page object is its own view, so identity is enough.
            return view==object;
        }

        @Override
        public int getItemPosition(Object object){
            // Stops notifyDataSetChanged from rebuilding pages, which would run inflatePage and
            // start another clock.
            return POSITION_UNCHANGED;
        }
    }

    /**
     * Only a selection of page 0 does anything. The lock is hidden at 500 ms, and at 800 ms the
     * pager returns to page 1 with full alpha and the clock stopped, so the view is reset for the
     * next time it is shown.
     */
    class PageChangeListener implements ViewPager.OnPageChangeListener
    {
        @Override
        public void onPageSelected(int position)
        {
            Log.d("", "");
            if(position==0){
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent serviceIntent = new Intent(getContext(), MainService.class);
                        serviceIntent.setAction("HIDE_LOCK");
                        getContext().startService(serviceIntent);
                    }
                }, 500);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        viewPager.setCurrentItem(1);
                        pageView.setAlpha(1f);
                        clockRunning = false;
                    }
                }, 800);
            }
        }
        @Override
        public void onPageScrolled(int position,float positionOffset, int positionOffsetPixels)
        {
        }
        @Override
        public void onPageScrollStateChanged(int state)
        {
            Log.d("", "");
        }
    }

    /**
     * Pages beyond one page width either side are invisible. A page between -1 and 0 is shifted
     * right by the amount it scrolled, so it stays in place; at -0.4 it moves by 0.4 widths, and
     * the shared background container gets alpha 0.4. Every page in that range writes the same
     * container, so the last one transformed wins.
     */
    class FadeSlideTransformer implements ViewPager.PageTransformer
    {
        @Override
        public void transformPage(View view,float position)
        {
            int pageWidth = view.getWidth();

            if(position < -1)
                view.setAlpha(0);
            else if(position <= 0){
                bgContainer.setAlpha(-position);
                view.setTranslationX(pageWidth * -position);
            }
            else if(position <= 1){
                // The incoming page fades with its offset: at 1 its alpha is 0.5, and at 0.5 it is
                // 1.0.
                view.setAlpha(1.5f-position);
                view.setTranslationX(0);
            }
            else{
                view.setAlpha(0);
            }
        }
    }
}
