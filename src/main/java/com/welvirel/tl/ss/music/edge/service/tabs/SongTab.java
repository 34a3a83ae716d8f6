/*
 * Lists the device's music tracks from the media store in a vertical list with a fast scroller,
 * adding them one at a time as a background query reads them. Building the view wires the scroller
 * and a SongAdapter, then starts the load. The load task clears the shared songs list when it is
 * created and queries on a worker thread using the saved sort order. It publishes growing copies
 * of its results, and for each one the UI thread appends a single song and hands the list to the
 * adapter.
 */
package com.welvirel.tl.ss.music.edge.service.tabs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.Views.FastScrollerSong;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.songs.SongAdapter;
import com.welvirel.tl.ss.music.utils.Preferences;
import com.welvirel.tl.sspro.music.R;

import java.util.ArrayList;

public class SongTab extends RelativeLayout {
    Context context;
    View view;
    private RecyclerView recyclerView;
    private FastScrollerSong fastScroller;
    private ArrayList<Song> songs;
    private SongAdapter adapter;

    public SongTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    private void initView() {
        this.view = inflate(this.context, R.layout.fragment_album_layout_sv, this);
        this.songs = new ArrayList<>();
        this.fastScroller = this.view.findViewById(R.id.fast_scroller);
        this.recyclerView = this.view.findViewById(R.id.recyclerView);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.context));
        this.fastScroller.setRecyclerView(this.recyclerView);
        this.adapter = new SongAdapter(this.context, true);
        this.recyclerView.setAdapter(this.adapter);
        loadSongs();
    }

    @SuppressLint("StaticFieldLeak")
    class LoadSongsTask extends AsyncTask<Void, ArrayList<Song>, Void> {
        LoadSongsTask() {
            // Resets the count that onProgressUpdate uses as its next index, so the first update
            // reads index 0 of its copy.
            songs.clear();
        }

        private ArrayList<Song> querySongs() {
            // Each getColumnIndex call below must name one of these columns; an unlisted name
            // returns -1, and reading that index throws.
            String[] projection = new String[]{"_id", "title", "artist", "duration", "_data", "album", "album_id", "track", "artist_id"};
            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // Column and direction are joined with no separator; the defaults give "title_key
            // ASC", because the direction default supplies the space.
            String sortOrder = Preferences.getInstance().getString(Preferences.PrefKey.SONG_SORT_ORDER, "title_key") + Preferences.getInstance().getString(Preferences.PrefKey.SONG_SORT_TYPE, " ASC");
            ArrayList<Song> songList = new ArrayList<>();
            // Queries through the app-wide context rather than the tab's own. The filter keeps
            // only rows flagged as music and drops rows whose title is empty.
            Cursor cursor = Common.getAppContext().getContentResolver().query(uri, projection, "is_music=1 AND title != ''", null, sortOrder);
            if (cursor != null && cursor.moveToFirst()) {
                // Only the id column index is looked up once; every other index is looked up again
                // on each row.
                int idColumn = cursor.getColumnIndex("_id");
                do {
                    songList.add(new Song(cursor.getLong(idColumn), cursor.getString(cursor.getColumnIndex("title")), cursor.getString(cursor.getColumnIndex("album")), cursor.getLong(cursor.getColumnIndex("album_id")), cursor.getString(cursor.getColumnIndex("artist")), cursor.getLong(cursor.getColumnIndex("artist_id")), cursor.getString(cursor.getColumnIndex("_data")), cursor.getInt(cursor.getColumnIndex("track")), cursor.getLong(cursor.getColumnIndex("duration"))));
                    // Publishes a copy of the growing list after each row, so the UI thread never
                    // reads the list this thread adds to. onProgressUpdate copies one element per
                    // call.
                    publishProgress(new ArrayList[]{new ArrayList<>(songList)});
                } while (cursor.moveToNext());
            }
            // Reached after the last row and on an empty result, so the cursor is closed in both
            // cases.
            if (cursor != null) {
                cursor.close();
            }
            // doInBackground discards this list, so songs reach the UI only as progress updates.
            return songList;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Log.d("taskissue", "event doInBackground");
                querySongs();
            } catch (Exception exception) {
                // A failure is printed and the task ends, and any songs already appended stay on
                // screen.
                exception.printStackTrace();
            }
            return null;
        }

        @SafeVarargs
        @Override
        protected final void onProgressUpdate(ArrayList<Song>... loadedSongs) {
            super.onProgressUpdate(loadedSongs);
            try {
                // Appends the copy's element at the current size. For example, after 5 songs the
                // sixth copy has 6 entries and index 5 is taken; a shorter copy throws and the
                // update is only logged.
                songs.add(loadedSongs[0].get(songs.size()));
                adapter.setSongs(songs);
            } catch (Exception exception) {
                Log.d("onProgressUpdate", "  update fail  ");
            }
        }
    }

    public void loadSongs() {
        // Creates a fresh task on every call, since an AsyncTask executes only once; its
        // constructor empties songs before it runs.
        new LoadSongsTask().execute();
    }

}
