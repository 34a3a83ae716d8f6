/*
 * Shows a bottom bar for the current queue: a horizontal snapping list of songs, a play/pause
 * button, a seek bar with elapsed-time text and a wave visualizer. updateNowPlaying is the central
 * refresh. It runs on every resume and on playback broadcasts, reading live state from the music
 * service when commonApp.isRunning() is true, or otherwise loading the saved queue and positions
 * from Preferences off the main thread. progressUpdater is a self-reposting runnable on handler
 * that moves the seek bar once a second while playing; pausing the fragment, starting a drag and
 * pausing playback stop it. Settling the list on a different song starts playback of that song.
 */
package com.welvirel.tl.ss.music.nowPlaying;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.LinearSnapHelper;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.edge.model.visuaeffect.wave.MusicVisualizerWave;
import com.welvirel.tl.ss.music.edge.provider.SettingsStore;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.services.MusicService;
import com.welvirel.tl.ss.music.utils.FontLoader;
import com.welvirel.tl.ss.music.utils.Preferences;
import com.welvirel.tl.ss.music.adapters.SongListAdapter;
import com.welvirel.tl.sspro.music.R;

import java.util.ArrayList;

public class NowPlayingBottomBarFragment extends Fragment {

    private RecyclerView recyclerView;
    private SongListAdapter songAdapter;
    /**
     * Filled only by the background load in updateNowPlaying, so it stays null until that task has
     * run; the scroll listener passes it to playSongs when the service is not running.
     */
    private ArrayList<Song> songs;
    private SeekBar seekBar;
    private TextView durationText;
    private FloatingActionButton playFab;
    private Common commonApp;
    private Animation fadeInAnimation;
    /**
     * Created in onCreateView with the no-argument constructor, so it uses the main thread's
     * looper and progressUpdater may touch views.
     */
    private Handler handler;
    private MusicVisualizerWave visualizer;
    private View bottomBarView;

    /**
     * onProgressChanged fires for user drags and for setProgress calls alike, and each time
     * reloads the maximum from the player's duration; failures to reach the player are printed and
     * ignored.
     */
    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (commonApp.isRunning()) {
                try {
                    seekBar.setMax(commonApp.getMusicService().getMediaPlayer().getDuration());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Stops the updater so its once-a-second setProgress does not move the bar under the
            // user's finger.
            handler.removeCallbacks(progressUpdater);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // With a live player the drop position seeks it and the updater resumes; without one
            // it is only stored as the saved seek offset, which the background load in
            // updateNowPlaying reads back later.
            int progress = seekBar.getProgress();
            if (commonApp.isRunning()) {
                commonApp.getMusicService().getMediaPlayer().seekTo(progress);
                handler.post(progressUpdater);
            } else {
                Preferences.getInstance().putInt(Preferences.PrefKey.SONG_CURRENT_SEEK_DURATION, progress);
                durationText.setText(Common.formatDuration(NowPlayingBottomBarFragment.this.seekBar.getProgress()));
            }
        }
    };

    /**
     * Each run copies the player's position to the bar and text. Any exception, such as a missing
     * service, ends the loop because nothing reposts the runnable.
     */
    public Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            try {
                int progress = commonApp.getMusicService().getMediaPlayer().getCurrentPosition();
                seekBar.setProgress(progress);
                durationText.setText(Common.formatDuration(seekBar.getProgress()));
                if (commonApp.isRunning()) {
                    // While playing, the runnable reposts itself; otherwise removeCallbacks also
                    // drops any other queued copy, such as one posted by syncSeekBar, so the loop
                    // stops fully.
                    if (commonApp.getMusicService().getMediaPlayer().isPlaying())
                        handler.postDelayed(progressUpdater, 1000);
                    else
                        handler.removeCallbacks(progressUpdater);
                } else {
                    handler.removeCallbacks(progressUpdater);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * A play/pause broadcast swaps the fab icon and the visualizer state, and restarts the progress
     * updater when playing. Other broadcasts trigger a full refresh unless they carry AUDIO_ID,
     * which are ignored.
     */
    BroadcastReceiver playbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra(MusicService.EXTRA_PLAY_PAUSE)) {
                if (commonApp.isRunning()) {
                    if (commonApp.getMusicService().getMediaPlayer().isPlaying()) {
                        playFab.setImageResource(R.drawable.pause_fab);
                        visualizer.start();
                        // A pause of playback ended the updater; it runs again while the bar is resumed.
                        if (isResumed()) {
                            handler.removeCallbacks(progressUpdater);
                            handler.post(progressUpdater);
                        }
                    } else {
                        playFab.setImageResource(R.drawable.play_fab);
                        visualizer.stop();
                    }
                }
            } else if (!intent.hasExtra("AUDIO_ID")) {
                updateNowPlaying();
            }
        }
    };

    /**
     * Toggles playback through the app cache, then re-reads the duration and position so the bar
     * matches the new state.
     */
    private void onPlayFabClick(View view) {
        commonApp.getAppCache().togglePlayback();
        // togglePlayback may leave no player. The resulting NullPointerException is caught and the fab
        // falls back to the play icon.
        try {
            syncSeekBar(commonApp.getMusicService().getMediaPlayer().getDuration());
        } catch (NullPointerException e) {
            e.printStackTrace();
            playFab.setImageResource(R.drawable.play_fab);
        }
    }

    /**
     * The caller must ensure a service and player exist; both callers catch the failure otherwise.
     * The updater is scheduled one second out rather than run at once.
     */
    private void syncSeekBar(int duration) {
        seekBar.setMax(duration);
        seekBar.setProgress(commonApp.getMusicService().getMediaPlayer().getCurrentPosition());
        handler.postDelayed(progressUpdater, 1000);
        durationText.setText(Common.formatDuration(seekBar.getProgress()));
    }

    /**
     * A disabled effect hides the visualizer; otherwise the saved color, or color51 when none is
     * set, is applied before showing it.
     */
    private void updateNowPlaying() {
        // NOT_SET marks that no custom effect color has been chosen
        if (SettingsStore.getString(getContext(), "EFFECT_ENABLE").equalsIgnoreCase("false")) visualizer.setVisibility(View.GONE);
        else {
            if (SettingsStore.getInt(getContext(), "COLOR_EFFECT_INT") != SettingsStore.NOT_SET) {
                visualizer.setColor(SettingsStore.getInt(getContext(), "COLOR_EFFECT_INT"));
            } else visualizer.setColor(getResources().getColor(R.color.color51));
            visualizer.setVisibility(View.VISIBLE);
        }

        // Live path: the queue, play/pause icon, visualizer, seek bar and list position all come
        // from the running service.
        if (commonApp.isRunning()) {
            songAdapter.setSongs(commonApp.getMusicService().getQueue());

            if (commonApp.isRunning()) {
                if (commonApp.getMusicService().getMediaPlayer().isPlaying()) {
                    playFab.setImageResource(R.drawable.pause_fab);
                    // The effect settings are read again, so a playing track starts the visualizer
                    // only when the effect is enabled, with the same color rule as above.
                    if (SettingsStore.getString(getContext(), "EFFECT_ENABLE").equalsIgnoreCase("false")) visualizer.stop();
                    else {
                        if (SettingsStore.getInt(getContext(), "COLOR_EFFECT_INT") != SettingsStore.NOT_SET) {
                            visualizer.setColor(SettingsStore.getInt(getContext(), "COLOR_EFFECT_INT"));
                        } else visualizer.setColor(getResources().getColor(R.color.color51));
                        visualizer.start();
                    }
                } else {
                    playFab.setImageResource(R.drawable.play_fab);
                    visualizer.stop();
                }
            }

            // Fades in only on the change from GONE, so repeated refreshes do not replay the
            // animation.
            if (bottomBarView.getVisibility() == View.GONE) {
                bottomBarView.setVisibility(View.VISIBLE);
                bottomBarView.startAnimation(fadeInAnimation);
            }

            try {
                syncSeekBar(commonApp.getMusicService().getMediaPlayer().getDuration());
            } catch (Exception e) {
                e.printStackTrace();
            }
            recyclerView.scrollToPosition(commonApp.getMusicService().getCurrentSongIndex());
        } else {
            // Saved path: nothing is playing, so the icon shows play and the stored queue,
            // position and seek offset are read in doInBackground, off the main thread.
            playFab.setImageResource(R.drawable.play_fab);
            visualizer.stop();
            // Only failures raised while starting the task reach this catch; errors inside
            // doInBackground or onPostExecute are not caught here.
            try {
                new AsyncTask<Void, Void, Void>() {

                    // Written in doInBackground and read in onPostExecute, which runs on the main
                    // thread after it.
                    int position, seekDuration;

                    @Override
                    protected Void doInBackground(Void... voids) {
                        songs = commonApp.getMusicLibrary().getQueue();
                        position = Preferences.getInstance().getInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0);
                        seekDuration = Preferences.getInstance().getInt(Preferences.PrefKey.SONG_CURRENT_SEEK_DURATION, 0);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        // An empty saved queue sets the bar to GONE. Otherwise, for example,
                        // position 3, seek 45000 and total 180000 give a bar with max 180000 and
                        // progress 45000, with the list scrolled to item 3.
                        if (songs.size() > 0) {
                            songAdapter.setSongs(songs);
                            int duration = Preferences.getInstance().getInt(Preferences.PrefKey.SONG_TOTAL_SEEK_DURATION, 0);
                            seekBar.setMax(duration);
                            seekBar.setProgress(seekDuration);
                            recyclerView.scrollToPosition(position);
                            durationText.setText(Common.formatDuration(seekBar.getProgress()));
                        } else bottomBarView.setVisibility(View.GONE);
                    }
                }.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container and hidden at first; updateNowPlaying shows
        // it with a fade once the service is running.
        bottomBarView = inflater.inflate(R.layout.fragment_bottom_bar, container, false);
        // Common is the application object, which gives access to the service, the app cache and
        // the music library.
        commonApp = (Common) (getActivity().getApplicationContext());
        bottomBarView.setVisibility(View.GONE);

        visualizer = bottomBarView.findViewById(R.id.wave_visua);
        // Only the string "false", in any letter case, counts as disabled; in that case the
        // visualizer keeps its layout visibility here.
        if (!SettingsStore.getString(getContext(), "EFFECT_ENABLE").equalsIgnoreCase("false")) {
            if (SettingsStore.getInt(getContext(), "COLOR_EFFECT_INT") != SettingsStore.NOT_SET) {
                visualizer.setColor(SettingsStore.getInt(getContext(), "COLOR_EFFECT_INT"));
            } else visualizer.setColor(getResources().getColor(R.color.color51));
            visualizer.setVisibility(View.VISIBLE);
        }

        recyclerView = bottomBarView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        songAdapter = new SongListAdapter(this, getContext());
        recyclerView.setAdapter(songAdapter);
        // The snap helper settles the horizontal list on one song after a fling, and the scroll
        // listener below treats that as a song choice.
        new LinearSnapHelper().attachToRecyclerView(recyclerView);
        durationText = bottomBarView.findViewById(R.id.duration_text);
        durationText.setTypeface(FontLoader.getTypeface(Common.getAppContext(), "Futura-Bold-Font"));
        seekBar = bottomBarView.findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(seekBarListener);
        try {
            // A transparent thumb leaves the bar as a plain progress line; if loading it fails,
            // the error is printed and the default thumb stays.
            seekBar.setThumb(ContextCompat.getDrawable(Common.getAppContext(), R.drawable.transparent_drawable));
        } catch (Exception e) {
            e.printStackTrace();
        }

        handler = new Handler();
        playFab = bottomBarView.findViewById(R.id.fab);
        fadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fadein);
        playFab.setOnClickListener(view -> onPlayFabClick(view));

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Acts only once scrolling has stopped, so a fling plays one song rather than
                // every song passed over. The first visible position stands for the centered song.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int centeredItem = ((LinearLayoutManager) (NowPlayingBottomBarFragment.this.recyclerView.getLayoutManager())).findFirstVisibleItemPosition();
                    int currentPlaying;

                    // The index comes from the same source that filled the list, the service when
                    // running and the saved position otherwise, so the comparison below is like
                    // for like.
                    if (commonApp.isRunning()) {
                        currentPlaying = commonApp.getMusicService().getCurrentSongIndex();
                    } else {
                        currentPlaying = Preferences.getInstance().getInt(Preferences.PrefKey.CURRENT_SONG_POSITION);
                    }

                    // A different song resets the saved seek offset to 0 and starts it, through
                    // the service when running or through the app cache with the saved queue
                    // otherwise. For example, with index 2 playing, settling on 4 calls
                    // playSongAt(4), while settling back on 2 does nothing.
                    if (centeredItem != RecyclerView.NO_POSITION) {
                        if (commonApp.isRunning() && centeredItem != currentPlaying) {
                            Preferences.getInstance().putInt(Preferences.PrefKey.SONG_CURRENT_SEEK_DURATION, 0);
                            commonApp.getMusicService().playSongAt(centeredItem);

                        } else if (currentPlaying != centeredItem) {
                            Preferences.getInstance().putInt(Preferences.PrefKey.SONG_CURRENT_SEEK_DURATION, 0);
                            commonApp.getAppCache().playSongs(songs, centeredItem);
                        }
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        return bottomBarView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The check covers a fragment whose view was never created, where visualizer is still
        // null.
        if (visualizer != null) visualizer.stop();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the updater while the bar is not in the foreground; onResume restarts it through
        // updateNowPlaying and syncSeekBar on the live path.
        handler.removeCallbacks(progressUpdater);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateNowPlaying();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration here and unregistration in onStop must stay paired. unregisterReceiver throws
        // IllegalArgumentException for a receiver that isn't registered.
        getActivity().registerReceiver(playbackReceiver, new IntentFilter(MusicService.ACTION_UPDATE_NOW_PLAYING_UI));
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(playbackReceiver);
    }
}
