/*
 * Shows a compact now-playing bar with a play/pause button, a seek bar with elapsed time, a
 * visualizer wave and a horizontally snapping list of the queue. updatePlayerUi is the central
 * refresh. When the service is running it reads the queue, play state and position from the media
 * player. Otherwise it restores the saved queue, seek and song index from Preferences in the
 * background. A Handler-driven progressUpdater moves the seek bar once a second while playback
 * continues; dragging the bar, pausing the fragment and the broadcast receiver stop or restart it.
 * The receiver lives between onStart and onStop, and onResume triggers a full refresh.
 */
package com.welvirel.tl.sspro.music.nowPlaying;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.LinearSnapHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.sspro.music.R;
import com.welvirel.tl.ss.music.adapters.SongListAdapter;
import com.welvirel.tl.ss.music.edge.model.visuaeffect.wave.MusicVisualizerWave;
import com.welvirel.tl.ss.music.edge.provider.SettingsStore;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.services.MusicService;
import com.welvirel.tl.ss.music.utils.FontLoader;
import com.welvirel.tl.ss.music.utils.Preferences;

import java.util.ArrayList;

public class NowPlayingBottomBarFragment extends Fragment {

    private FloatingActionButton playPauseButton;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private RecyclerView recyclerView;
    private SongListAdapter songAdapter;
    private View rootView;
    private Common application;
    private ArrayList<Song> songs;
    private Handler handler;
    private Animation fadeInAnimation;

    /**
     * While the service runs, every progress change resets the bar's max to the player's duration,
     * so the range follows whichever track is loaded; any failure along the service chain is only
     * logged.
     */
    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean byUser) {
            if (application.isRunning()) {
                try {
                    seekBar.setMax(application.getMusicService().getMediaPlayer().getDuration());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Halts the updater during a drag so its ticks do not pull the thumb away from the
            // finger.
            handler.removeCallbacks(progressUpdater);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // On release the chosen position is applied: seeked in the running player with the
            // updater restarted, or, with no player, saved as the resume position that the restore
            // branch of updatePlayerUi later shows.
            int progress = seekBar.getProgress();

            if (application.isRunning()) {
                application.getMusicService().getMediaPlayer().seekTo(progress);
                handler.post(progressUpdater);
            } else {
                Preferences.getInstance().putInt(Preferences.PrefKey.SONG_CURRENT_SEEK_DURATION, progress);
                currentTimeText.setText(Common.formatDuration(NowPlayingBottomBarFragment.this.seekBar.getProgress()));
            }


        }
    };


    /**
     * Toggles playback through the app cache, then rebuilds the seek bar from the player's
     * duration; if the service or player is still null, the NullPointerException is caught and the
     * button is left on the play icon.
     */
    private void togglePlayback(View view) {
        application.getAppCache().togglePlayback();
        try {
            initSeekBar(application.getMusicService().getMediaPlayer().getDuration());
        } catch (NullPointerException e) {
            e.printStackTrace();
            playPauseButton.setImageResource(R.drawable.play_fab);
        }

    }

    /**
     * Copies the player's position to the seek bar and time text, then reposts itself after 1000
     * ms only while the service runs and the player is playing. Otherwise it ends, and something
     * must post it again (initSeekBar, the receiver or a finished drag) to resume the updates.
     */
    public Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            try {
                seekBar.setProgress(application.getMusicService().getMediaPlayer().getCurrentPosition());
                currentTimeText.setText(Common.formatDuration(seekBar.getProgress()));
                if (application.isRunning()) {
                    if (application.getMusicService().getMediaPlayer().isPlaying()) {
                        handler.postDelayed(progressUpdater, 1000);
                    } else {
                        handler.removeCallbacks(progressUpdater);
                    }
                } else {
                    handler.removeCallbacks(progressUpdater);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * The visualizer is configured first. Unless EFFECT_ENABLE is "false" in any letter case, the
     * wave gets the stored colour or the color51 fallback and is shown; otherwise it is hidden.
     */
    private void updatePlayerUi() {
        if (!SettingsStore.getString(getContext(), "EFFECT_ENABLE").equalsIgnoreCase("false")) {
            // NOT_SET means no custom effect color was stored
            if (SettingsStore.getInt(getContext(), "COLOR_EFFECT_INT") != SettingsStore.NOT_SET)
                visualizerWave.setColor(SettingsStore.getInt(getContext(), "COLOR_EFFECT_INT"));
            else
                visualizerWave.setColor(getResources().getColor(R.color.color51));
            visualizerWave.setVisibility(View.VISIBLE);
        }else
            visualizerWave.setVisibility(View.GONE);
        // With a running service the list shows the live queue and the button and wave follow the
        // play state. The hidden bar then fades in, the seek bar is re-initialised and the list
        // scrolls to the current song.
        if (application.isRunning()) {
            songAdapter.setSongs(application.getMusicService().getQueue());
            if (application.isRunning()) {
                if (application.getMusicService().getMediaPlayer().isPlaying()) {
                    playPauseButton.setImageResource(R.drawable.pause_fab);
                    if (!SettingsStore.getString(getContext(), "EFFECT_ENABLE").equalsIgnoreCase("false")) {
                        if (SettingsStore.getInt(getContext(), "COLOR_EFFECT_INT") != SettingsStore.NOT_SET)
                            visualizerWave.setColor(SettingsStore.getInt(getContext(), "COLOR_EFFECT_INT"));
                        else
                            visualizerWave.setColor(getResources().getColor(R.color.color51));
                        visualizerWave.start();
                    }else
                        visualizerWave.stop();
                } else {
                    playPauseButton.setImageResource(R.drawable.play_fab);
                    visualizerWave.stop();
                }
            }
            // The bar starts GONE from onCreateView, so it fades in only on the first refresh that
            // finds it hidden.
            if (rootView.getVisibility() == View.GONE) {
                rootView.setVisibility(View.VISIBLE);
                rootView.startAnimation(fadeInAnimation);
            }
            try {
                initSeekBar(application.getMusicService().getMediaPlayer().getDuration());
            } catch (Exception e) {
                e.printStackTrace();
            }

            recyclerView.scrollToPosition(application.getMusicService().getCurrentSongIndex());
        } else {
            // With no running service the bar shows the paused state, and the saved queue is
            // loaded off the main thread.
            playPauseButton.setImageResource(R.drawable.play_fab);
            visualizerWave.stop();
            try {
                // Restore the last saved queue and position while no player is running
                new AsyncTask<Void, Void, Void>() {
                    int savedSongIndex;
                    int savedSeek;

                    @Override
                    protected Void doInBackground(Void... voids) {
                        // This background read is what fills the shared songs field that the
                        // scroll listener later hands to playSongs.
                        songs = application.getMusicLibrary().getQueue();
                        savedSongIndex = Preferences.getInstance().getInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0);
                        savedSeek = Preferences.getInstance().getInt(Preferences.PrefKey.SONG_CURRENT_SEEK_DURATION, 0);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        // An empty saved queue hides the whole bar. Otherwise the saved total and
                        // seek set the bar: a total of 200000 with a saved seek of 30000 puts the
                        // thumb at 15% and shows 30000 formatted in the time text.
                        if (songs.size() > 0) {
                            songAdapter.setSongs(songs);
                            seekBar.setMax(Preferences.getInstance().getInt(Preferences.PrefKey.SONG_TOTAL_SEEK_DURATION, 0));
                            seekBar.setProgress(savedSeek);
                            recyclerView.scrollToPosition(savedSongIndex);
                            currentTimeText.setText(Common.formatDuration(seekBar.getProgress()));
                        } else
                            rootView.setVisibility(View.GONE);

                    }
                }.execute();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Takes the range from the argument and the position from the player, schedules the first
     * updater tick one second later and shows the elapsed time. It needs a non-null music service,
     * which is why both callers wrap it in try/catch.
     */
    private void initSeekBar(int totalDuration) {
        seekBar.setMax(totalDuration);
        seekBar.setProgress(application.getMusicService().getMediaPlayer().getCurrentPosition());
        handler.postDelayed(progressUpdater, 1000);
        currentTimeText.setText(Common.formatDuration(seekBar.getProgress()));
    }

    /**
     * A PLAY_PAUSE extra flips the button icon and the wave, and restarts the progress updater when
     * playing. Intents carrying AUDIO_ID are ignored, and any other intent triggers a full refresh.
     */
    BroadcastReceiver playbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra(MusicService.EXTRA_PLAY_PAUSE)) {
                // Without a running service, a PLAY_PAUSE broadcast leaves the bar unchanged.
                if (application.isRunning()) {
                    if (application.getMusicService().getMediaPlayer().isPlaying()) {
                        playPauseButton.setImageResource(R.drawable.pause_fab);
                        visualizerWave.start();
                        // A pause of playback ended the updater; it runs again while the bar is resumed.
                        if (isResumed()) {
                            handler.removeCallbacks(progressUpdater);
                            handler.post(progressUpdater);
                        }
                    } else {
                        playPauseButton.setImageResource(R.drawable.play_fab);
                        visualizerWave.stop();
                    }
                }
            } else {
                if (!intent.hasExtra("AUDIO_ID"))
                    updatePlayerUi();
            }

        }
    };

    @Override
    public void onResume() {
        super.onResume();
        updatePlayerUi();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the once-a-second updates while the fragment is not resumed; the refresh in
        // onResume restarts them through initSeekBar.
        handler.removeCallbacks(progressUpdater);
    }

    /**
     * Wave view from the layout. It is stopped when playback is not playing, when effects are
     * disabled during a refresh, and in onDestroy.
     */
    private MusicVisualizerWave visualizerWave;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers a fragment destroyed before onCreateView assigned the view.
        if (visualizerWave != null)
            visualizerWave.stop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_bottom_bar, container, false);
        // Casts the application context to Common, so the app must run with that Application
        // class.
        application = (Common) getActivity().getApplicationContext();

        // Stays hidden until updatePlayerUi finds a running service or a non-empty saved queue.
        rootView.setVisibility(View.GONE);

        visualizerWave = rootView.findViewById(R.id.wave_visua);
        if (!SettingsStore.getString(getContext(), "EFFECT_ENABLE").equalsIgnoreCase("false")) {
            if (SettingsStore.getInt(getContext(), "COLOR_EFFECT_INT") != SettingsStore.NOT_SET)
                visualizerWave.setColor(SettingsStore.getInt(getContext(), "COLOR_EFFECT_INT"));
            else
                visualizerWave.setColor(getResources().getColor(R.color.color51));
            visualizerWave.setVisibility(View.VISIBLE);
        }

        recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        songAdapter = new SongListAdapter(this, getContext());
        recyclerView.setAdapter(songAdapter);
        // The snap helper brings the horizontal list to rest on a single item, which the
        // idle-scroll handler below treats as the chosen song.
        new LinearSnapHelper().attachToRecyclerView(recyclerView);

        currentTimeText = rootView.findViewById(R.id.duration_text);
        currentTimeText.setTypeface(FontLoader.getTypeface(Common.getAppContext(), "Futura-Bold-Font"));
        seekBar = rootView.findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(seekBarListener);
        try {
            // Swaps in a transparent thumb; if it cannot be loaded, the failure is only logged and
            // the default thumb stays.
            seekBar.setThumb(ContextCompat.getDrawable(Common.getAppContext(), R.drawable.transparent_drawable));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Created on the thread running onCreateView, the main thread, so every updater tick
        // touches the views on that thread.
        handler = new Handler();

        playPauseButton = rootView.findViewById(R.id.fab);
        fadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fadein);

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePlayback(view);
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Switch to the song the list came to rest on
                    int centeredItemPos = ((LinearLayoutManager) NowPlayingBottomBarFragment.this.recyclerView.getLayoutManager()).findFirstVisibleItemPosition();

                    // The current index comes from the service when it runs, or else from the
                    // saved CURRENT_SONG_POSITION.
                    int currentSongIndex;
                    if (application.isRunning())
                        currentSongIndex = application.getMusicService().getCurrentSongIndex();
                    else
                        currentSongIndex = Preferences.getInstance().getInt(Preferences.PrefKey.CURRENT_SONG_POSITION);
                    // NO_POSITION means no item position was found, so the current song is left as it is.
                    if (centeredItemPos != RecyclerView.NO_POSITION) {
                        if (application.isRunning()) {
                            // Settling on the song already playing does nothing. A different item
                            // resets the saved seek to 0 and plays that queue index; for example,
                            // stopping on item 3 while index 1 plays starts item 3.
                            if (centeredItemPos != currentSongIndex) {
                                Preferences.getInstance().putInt(Preferences.PrefKey.SONG_CURRENT_SEEK_DURATION, 0);
                                application.getMusicService().playSongAt(centeredItemPos);
                            }


                        } else if (currentSongIndex != centeredItemPos) {
                            Preferences.getInstance().putInt(Preferences.PrefKey.SONG_CURRENT_SEEK_DURATION, 0);
                            application.getAppCache().playSongs(songs, centeredItemPos);
                        }
                    }


                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listens for the service's now-playing update action only while started; onStop removes
        // the same receiver.
        getActivity().registerReceiver(playbackReceiver, new IntentFilter(MusicService.ACTION_UPDATE_NOW_PLAYING_UI));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart(). Unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        getActivity().unregisterReceiver(playbackReceiver);
    }
}
