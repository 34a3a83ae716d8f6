/*
 * Shows the artists stored in the app's database as a one-column list that fills in row by row
 * while a background query runs. Building the view inflates the tab layout, links the fast
 * scroller to the list, attaches an adapter and then starts the load. The load task clears the
 * shared artists list when it is created and reads ArtistTable on a worker thread in the saved
 * sort order. It passes each row to the UI thread, where the row is appended to artists and the
 * whole list is handed to the adapter again.
 */
package com.welvirel.tl.ss.music.edge.service.tabs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.music.Views.FastScrollerSong;
import com.welvirel.tl.ss.music.database.DatabaseHelper;
import com.welvirel.tl.ss.music.models.ArtistModel;
import com.welvirel.tl.ss.music.utils.Preferences;
import com.welvirel.tl.ss.music.adapters.ArtistAdapter;
import com.welvirel.tl.sspro.music.R;

import java.util.ArrayList;

public class ArtistTab extends RelativeLayout {
    Context context;
    View view;
    private RecyclerView recyclerView;
    private ArtistAdapter adapter;
    private ArrayList<ArtistModel> artists;
    private FastScrollerSong fastScroller;

    public ArtistTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    private void initView() {
        // Inflated with this tab as the root, so the layout's views become children of the tab and
        // the later lookups find them.
        this.view = inflate(this.context, R.layout.fragment_album_layout_sv, this);
        this.recyclerView = this.view.findViewById(R.id.recyclerView);
        this.fastScroller = this.view.findViewById(R.id.fast_scroller);
        this.fastScroller.setRecyclerView(this.recyclerView);
        this.artists = new ArrayList<>();
        // A grid with a span count of 1 puts one artist on each row, like a vertical list.
        this.recyclerView.setLayoutManager(new GridLayoutManager(this.context, 1));
        this.adapter = new ArtistAdapter(this.context);
        this.recyclerView.setAdapter(this.adapter);
        // Runs last, once the adapter exists, because every progress update hands the list to it.
        loadArtists();
    }

    /**
     * An inner class, so it can reach this tab's artists list and adapter; the suppression covers
     * the warning that the task holds the tab while it runs.
     */
    @SuppressLint("StaticFieldLeak")
    class LoadArtistsTask extends AsyncTask<Void, ArrayList<ArtistModel>, Void> {
        LoadArtistsTask() {
            // Resets the count that onProgressUpdate uses as its next index, so a fresh load
            // starts at index 0 of its first copy.
            artists.clear();
        }

        public ArrayList<ArtistModel> queryArtists() {
            ArrayList<ArtistModel> artistList = new ArrayList<>();
            // The saved column and the saved direction are joined with nothing between them; the
            // defaults give "ORDER BY artistName ASC", because the direction default carries its
            // own leading space.
            Cursor cursor = DatabaseHelper.getInstance(context).getDatabase().rawQuery(("SELECT * FROM ArtistTable ORDER BY " + Preferences.getInstance().getString(Preferences.PrefKey.ARTIST_SORT_ORDER, "artistName")) + Preferences.getInstance().getString(Preferences.PrefKey.ARTIST_SORT_TYPE, " ASC"), null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        // Each column index is looked up again for every row.
                        artistList.add(new ArtistModel(cursor.getLong(cursor.getColumnIndex("artistId")), cursor.getString(cursor.getColumnIndex("artistName")), cursor.getString(cursor.getColumnIndex("artistAlbumArt")), cursor.getInt(cursor.getColumnIndex("noOfTracksByArtist")), cursor.getInt(cursor.getColumnIndex("noOfAlbumsByArtist"))));
                        // A copy of the growing list is published after every row, so the UI thread
                        // never reads the list this thread adds to. onProgressUpdate takes only the
                        // element at the next index, so rows reach the UI one per update.
                        publishProgress(new ArrayList[]{new ArrayList<>(artistList)});
                    } while (cursor.moveToNext());
                }
            } finally {
                // Closed on an empty table, and when a row read throws, too.
                if (cursor != null) cursor.close();
            }
            // doInBackground ignores this result, so rows reach the UI only through progress
            // updates.
            return artistList;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Log.d("taskissue", "event doInBackground");
                this.queryArtists();
            } catch (Exception e) {
                // A failed query is printed and the task ends, and the tab keeps whatever rows
                // were already published.
                e.printStackTrace();
            }
            return null;
        }

        @SafeVarargs
        @Override
        protected final void onProgressUpdate(ArrayList<ArtistModel>... loadedArtists) {
            super.onProgressUpdate(loadedArtists);
            try {
                // Takes the copy's element at the number of artists already shown. For example,
                // with 3 shown, the fourth copy has 4 rows and index 3 is appended; a shorter copy
                // throws and the update is only logged.
                artists.add(loadedArtists[0].get(artists.size()));
                ArtistTab.this.adapter.setArtists(artists);
            } catch (Exception exception) {
                Log.d("onProgressUpdate", "  update fail  ");
            }
        }
    }

    public void loadArtists() {
        // Each call builds a new task, since an AsyncTask can run only once.
        new LoadArtistsTask().execute();
    }
}
