/*
 * Shows the rows of the artist table in a one-column list and starts filling it as soon as the
 * view is built. Construction inflates the layout into this view, wires the fast scroller to the
 * recycler view, attaches an ArtistAdapter and runs LoadArtistsTask. The task clears the shared
 * artists list when it is created and reads the table on a background thread. It hands row
 * snapshots to the UI thread, where each update moves one artist into artists and passes that list
 * to the adapter, so the list's size is the count of rows shown so far.
 */
package com.welvirel.tl.sspro.music.edge.service.tabs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.sspro.music.R;
import com.welvirel.tl.ss.music.Views.FastScrollerSong;
import com.welvirel.tl.ss.music.adapters.ArtistAdapter;
import com.welvirel.tl.ss.music.database.DatabaseHelper;
import com.welvirel.tl.ss.music.models.ArtistModel;
import com.welvirel.tl.ss.music.utils.Preferences;

import java.util.ArrayList;

import io.reactivex.disposables.CompositeDisposable;

/**
 * Edge panel tab listing the artists stored in the app's artist table.
 */
public class ArtistTab extends RelativeLayout {

    /**
     * Holds what inflate returns; with this view passed as the parent, the layout's children are
     * attached here and looked up through it.
     */
    View rootView;

    Context context;
    /**
     * The list the adapter shows; only the task's constructor and onProgressUpdate change it, both
     * on the UI thread.
     */
    private ArrayList<ArtistModel> artists;
    private Common app;
    private RecyclerView recyclerView;
    private FastScrollerSong fastScroller;
    private ArtistAdapter artistAdapter;
    private CompositeDisposable disposables;

    public ArtistTab(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public ArtistTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public ArtistTab(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    private void init() {
        rootView = inflate(context, R.layout.fragment_album_layout_sv, this);
        disposables = new CompositeDisposable();
        this.app = (Common) context.getApplicationContext();
        this.recyclerView = rootView.findViewById(R.id.recyclerView);
        this.fastScroller = rootView.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);
        this.artists = new ArrayList<>();
        // A span count of 1 puts one artist on each row.
        recyclerView.setLayoutManager(new GridLayoutManager(context, 1));
        this.artistAdapter = new ArtistAdapter(context);
        recyclerView.setAdapter(artistAdapter);
        // Started last, so the adapter is attached before the first update reaches it.
        loadArtists();
    }

    public void loadArtists() {
        new LoadArtistsTask().execute();
    }

    @SuppressLint("StaticFieldLeak")
    class LoadArtistsTask extends AsyncTask<Void, ArrayList<ArtistModel>, Void> {

        LoadArtistsTask() {
            // Runs on the thread that creates the task, before execute, so the displayed list is
            // empty again and progress indices restart at zero.
            artists.clear();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Log.d("taskissue", "event doInBackground");
                // The returned list is dropped, and the list on screen grows only through progress
                // updates; a throw mid-query is printed and rows already published stay shown.
                queryArtists();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        public  ArrayList<ArtistModel> queryArtists() {
            ArrayList<ArtistModel> allArtistList = new ArrayList<>();


            // The sort column and direction come from preferences and are joined as they are, the
            // direction carrying its own leading space; with both defaults the query ends in ORDER
            // BY artistName ASC.
            String queryString = "SELECT * FROM ArtistTable ORDER BY " + Preferences.getInstance().getString(Preferences.PrefKey.ARTIST_SORT_ORDER, "artistName") + Preferences.getInstance().getString(Preferences.PrefKey.ARTIST_SORT_TYPE, " ASC");

            Cursor cursor = DatabaseHelper.getInstance(context).getDatabase().rawQuery(queryString, null);

            try {
                // An empty table makes moveToFirst false, so nothing is published and the list
                // stays empty.
                if (cursor != null && cursor.moveToFirst()) {
                    do {

                        ArtistModel artistItem = new ArtistModel(cursor.getLong(cursor.getColumnIndex("artistId"))

                                , cursor.getString(cursor.getColumnIndex("artistName"))

                                , cursor.getString(cursor.getColumnIndex("artistAlbumArt"))

                                , cursor.getInt(cursor.getColumnIndex("noOfTracksByArtist"))

                                ,cursor.getInt(cursor.getColumnIndex("noOfAlbumsByArtist")));

                        allArtistList.add(artistItem);
                        // A copy of the growing list is published after every row, one update per
                        // row, so the UI thread never reads the list this thread adds to.
                        publishProgress(new ArrayList<>(allArtistList));
                    } while (cursor.moveToNext());
                }
            } finally {
                // Closed on an empty table, and when a row read throws, too.
                if (cursor != null) cursor.close();
            }
            return allArtistList;
        }

        // Moves the next loaded artist into the displayed list
        @Override
        protected final void  onProgressUpdate(ArrayList<ArtistModel>...allArtists) {
            super.onProgressUpdate(allArtists);

            try {
                // The element at index artists.size() is the first one not yet shown. Example:
                // with 3 artists shown, a 4-row snapshot yields the row at index 3; an index past
                // the snapshot's end throws, is logged, and leaves the list as it was.
                artists.add(allArtists[0].get(artists.size()));
                // The same list object is passed after each addition.
                artistAdapter.setArtists(artists);
            } catch(Exception e){
                Log.d("onProgressUpdate","  update fail  ");
            }
        }
    }
}
