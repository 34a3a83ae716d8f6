/*
 * Lists the device's music from the media store in a vertical list with a fast scroller, loading
 * as soon as the view is built. LoadSongsTask clears the shared songs list when created, queries
 * the media store on a background thread and publishes a snapshot after each row. On the UI thread
 * each update moves the one song at index songs.size() into songs and gives that list to the
 * SongAdapter, so the list on screen grows row by row in query order.
 */
package com.welvirel.tl.sspro.music.edge.service.tabs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.sspro.music.R;
import com.welvirel.tl.ss.music.Views.FastScrollerSong;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.utils.Preferences;
import com.welvirel.tl.ss.music.songs.SongAdapter;

import java.util.ArrayList;

import io.reactivex.disposables.CompositeDisposable;

/**
 * Edge panel tab listing the songs from the media store.
 */
public class SongTab  extends RelativeLayout {

    View rootView;
    Context context;
    /**
     * The list shown by the adapter; changed only by the task's constructor and onProgressUpdate,
     * both on the UI thread.
     */
    private ArrayList<Song> songs;
    private RecyclerView recyclerView;
    private SongAdapter songAdapter;
    private Common app;
    private FastScrollerSong fastScroller;
    private ArrayList<Song> allSongs;
    private CompositeDisposable disposables;

    public SongTab(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public SongTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public SongTab(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    private void init() {
        rootView = inflate(context, R.layout.fragment_album_layout_sv, this);
        disposables = new CompositeDisposable();
        this.app = (Common) context.getApplicationContext();
        this.allSongs = new ArrayList<>();
        songs =new ArrayList<>();
        this.fastScroller = rootView.findViewById(R.id.fast_scroller);
        this.recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        fastScroller.setRecyclerView(recyclerView);
        songAdapter = new SongAdapter(context, true);
        recyclerView.setAdapter(songAdapter);
        // Called last, so the adapter is set before any update arrives.
        loadSongs();
    }

    public void loadSongs() {

        new LoadSongsTask().execute();
    }

    @SuppressLint("StaticFieldLeak")
    class LoadSongsTask extends AsyncTask<Void,ArrayList<Song>, Void> {

        LoadSongsTask() {
            // Runs on the creating thread before execute, so each load starts from an empty list
            // and progress indices restart at zero.
            songs.clear();
        }

        private ArrayList<Song> querySongs() {
            // Only these columns are fetched; each is read back below by name.
            String[] projection = new String[]{
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID,
                    MediaStore.Audio.Media.TRACK, MediaStore.Audio.Media.ARTIST_ID};
            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // Sort column and direction come from preferences and are concatenated, the direction
            // carrying its own leading space; by default the order is the title key ascending.
            String sortOrder = Preferences.getInstance().getString(Preferences.PrefKey.SONG_SORT_ORDER, MediaStore.Audio.Media.TITLE_KEY);
            sortOrder += Preferences.getInstance().getString(Preferences.PrefKey.SONG_SORT_TYPE, " ASC");

            ArrayList<Song> allSongList = new ArrayList<>();
            // Only rows flagged as music pass, along with a filter on the title, and the joined
            // sort string is passed to the resolver as the sort order.
            Cursor cursor = Common.getInstance().getContentResolver().query(uri, projection, MediaStore.Audio.AudioColumns.IS_MUSIC + "=1 AND " + MediaStore.Audio.AudioColumns.TITLE + " != ''", null, sortOrder);

            if (cursor != null) {
                // The id column index is looked up once; the rest are looked up again on every
                // row.
                int idColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
                if (cursor.moveToFirst()) {
                    do {
                        // Arguments follow Song's constructor order: id, title, album, album id,
                        // artist, artist id, file path, track number and duration.
                        Song songItem = new Song(cursor.getLong(idColumn),
                                cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)),

                                cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)),
                                cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)),

                                cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)),
                                cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID)),

                                cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)),
                                cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.TRACK)),
                                cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)));
                        allSongList.add(songItem);
                        // A copy of the growing list is published after every row, one update per
                        // row, so the UI thread never reads the list this thread adds to.
                        publishProgress(new ArrayList<>(allSongList));

                    } while (cursor.moveToNext());
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            // A null cursor yields an empty list and no updates; doInBackground does not use the
            // returned list.
            return allSongList;
        }

        @Override
        protected Void doInBackground(Void... voids) {


            try {
                Log.d("taskissue", "event doInBackground");
                // Only the published snapshots reach the screen; a throw during the query is
                // printed and songs already shown remain.
                querySongs();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        // Moves the next loaded song into the displayed list
        @Override
        protected final void  onProgressUpdate(ArrayList<Song>... allSongs) {
            super.onProgressUpdate(allSongs);
            try {
                // Takes the first song not yet shown. Example: with 10 songs shown, an 11-row
                // snapshot gives the one at index 10; an index past the end throws, is logged, and
                // nothing is added.
                songs.add(allSongs[0].get(songs.size()));
                songAdapter.setSongs(songs);
            } catch(Exception e){
                Log.d("onProgressUpdate","  update fail  ");
            }

        }
    }
}
