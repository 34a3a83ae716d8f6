/*
 * Shows the app's artists in a scrolling list, read from the local artist table in a saved sort
 * order and filled in one row at a time by a background task. The task starts when the view is
 * created, on each resume, after a sort choice and after songs are deleted. Its constructor
 * empties the shared artists list, and each progress update appends the next artist and hands the
 * list to the adapter. A popup menu writes the sort column to preferences and colors the active
 * entry. While the fragment is started, a receiver turns edit-mode broadcasts into adapter
 * actions, and a delete keeps the selected songs so onActivityResult can delete them again after a
 * folder grant.
 */
package com.welvirel.tl.sspro.music.artists;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.sspro.music.R;
import com.welvirel.tl.ss.music.songCutter.Views.FastScroller;
import com.welvirel.tl.ss.music.database.DatabaseHelper;
import com.welvirel.tl.sspro.music.interfaces.MainCallback;
import com.welvirel.tl.sspro.music.interfaces.OnSongDeletedListener;
import com.welvirel.tl.ss.music.models.ArtistModel;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.services.MusicService;
import com.welvirel.tl.sspro.music.utils.HiddenItems;
import com.welvirel.tl.ss.music.util.MediaUtils;
import com.welvirel.tl.ss.music.utils.Preferences;
import com.welvirel.tl.ss.music.utils.Preferences.PrefKey;
import com.welvirel.tl.ss.music.launcherActivity.MainActivity;

import java.util.ArrayList;

/**
 * Passed as the deleted-songs listener to MediaUtils.deleteSongs, so onSongDeleted can reload the
 * list.
 */
public class ArtistFragment extends Fragment implements OnSongDeletedListener {
    private Context context;
    private ArtistAdapter adapter;
    private FastScroller fastScroller;
    private RecyclerView recyclerView;
    /**
     * Shared with ArtistLoadTask: each task's constructor clears it, and it gains one entry per
     * progress update on the main thread before being handed to the adapter.
     */
    private ArrayList<ArtistModel> artists;
    private ImageView gotoTopButton;
    /**
     * Set only by showSortMenu, and the menu listener recolors this same instance after a choice.
     */
    private PopupMenu sortMenu;

    private MainCallback listener;
    private View rootView;
    private Common app;

    // The songs of the last delete, deleted again once a folder grant comes.
    private ArrayList<Song> selectedSongs = new ArrayList<>();
    /**
     * Created in onCreateView and cleared in onDestroy.
     */
    private io.reactivex.disposables.CompositeDisposable disposables;
    /**
     * A new receiver is made in each onStart and unregistered in onStop, so broadcasts arrive only
     * between those two calls.
     */
    BroadcastReceiver receiver;

    /**
     * Each option stores the matching ArtistTable column name, which queryArtists puts straight
     * into ORDER BY, then reloads and recolors the menu. It returns false for handled items too,
     * and a caught exception is printed before also ending in false.
     */
    private PopupMenu.OnMenuItemClickListener sortMenuListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            try {
                switch (item.getItemId()) {
                    case R.id.name:
                        Preferences.getInstance().putString(PrefKey.ARTIST_SORT_ORDER, "artistName");
                        reloadArtists();
                        highlightSortOption(sortMenu);
                        break;

                    case R.id.num_album:
                        Preferences.getInstance().putString(PrefKey.ARTIST_SORT_ORDER, "noOfAlbumsByArtist");
                        reloadArtists();
                        highlightSortOption(sortMenu);
                        break;

                    case R.id.num_track:
                        Preferences.getInstance().putString(PrefKey.ARTIST_SORT_ORDER, "noOfTracksByArtist");
                        reloadArtists();
                        highlightSortOption(sortMenu);
                        break;

                    default:
                        return false;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            return false;
        }
    };

    private void highlightSortOption(PopupMenu sortMenu) {

        String sortOrder = Preferences.getInstance().getString(PrefKey.ARTIST_SORT_ORDER, "artistName");

        // Every title is painted black first, so an entry highlighted earlier loses its orange.
        for (int i = 0; i < sortMenu.getMenu().size(); i++) {
            MenuItem item = sortMenu.getMenu().getItem(i);
            SpannableString spanString = new SpannableString(item.getTitle());
            spanString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, spanString.length(), 0);
            item.setTitle(spanString);
        }

        MenuItem item;
        SpannableString spanString;
        ForegroundColorSpan foregroundColorSpan;
        // The comparison ignores case, and an order matching none of the three options leaves all
        // entries black.
        if (sortOrder.equalsIgnoreCase("artistName")) {
            item = sortMenu.getMenu().findItem(R.id.name);
            spanString = new SpannableString(item.getTitle());
            foregroundColorSpan = new ForegroundColorSpan(getContext().getResources().getColor(R.color.deep_orange));
        } else if (sortOrder.equalsIgnoreCase("noOfAlbumsByArtist")) {
            item = sortMenu.getMenu().findItem(R.id.num_album);
            spanString = new SpannableString(item.getTitle());
            foregroundColorSpan = new ForegroundColorSpan(getContext().getResources().getColor(R.color.deep_orange));
        } else if (sortOrder.equalsIgnoreCase("noOfTracksByArtist")) {
            item = sortMenu.getMenu().findItem(R.id.num_track);
            spanString = new SpannableString(item.getTitle());
            foregroundColorSpan = new ForegroundColorSpan(getContext().getResources().getColor(R.color.deep_orange));
        } else {
            return;
        }
        spanString.setSpan(foregroundColorSpan, 0, spanString.length(), 0);
        item.setTitle(spanString);
    }

    private void reloadArtists() {
        // Uses execute, so reloads run one after another on AsyncTask's serial executor, unlike
        // the first load in onCreateView.
        new ArtistLoadTask().execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also runs right after the first onCreateView, so the list is loaded again when it is
        // first shown.
        reloadArtists();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disposables.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_album_layout, container, false);

        context = getContext();
        setHasOptionsMenu(true);
        artists = new ArrayList<>();
        disposables = new io.reactivex.disposables.CompositeDisposable();
        // The cast requires Common to be the application class and throws otherwise.
        app = (Common) context.getApplicationContext();
        gotoTopButton = rootView.findViewById(R.id.goto_top);
        gotoTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recyclerView.smoothScrollToPosition(0);
            }
        });

        recyclerView = rootView.findViewById(R.id.recyclerView);
        fastScroller = rootView.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new ArtistAdapter(this);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Dragging cancels any fade still running and falls through, so dragging and
                // settling both show the button at full opacity.
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        gotoTopButton.clearAnimation();
                        // falls through
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        gotoTopButton.setAlpha(1.0f);
                        gotoTopButton.setVisibility(View.VISIBLE);
                        break;
                    case RecyclerView.SCROLL_STATE_IDLE:
                        // The button fades out 1.5 s after scrolling stops but stays VISIBLE at
                        // alpha 0, so the next scroll only has to reset its alpha.
                        gotoTopButton.animate().alpha(0.0f).setStartDelay(1500);
                        break;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // The first load runs on the thread pool rather than the serial executor used by
        // reloadArtists.
        new ArtistLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Keeps the granted tree access, then deletes the songs of the last delete again
        if (requestCode == 29) {
            if (resultCode == Activity.RESULT_OK) {
                // The grant for the returned tree URI is persisted before the retry so the delete
                // can use it. When the result is RESULT_OK, data must be non-null.
                app.getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                try {
                    // selectedSongs still holds the list saved by the last EDIT_MODE_DELETE
                    // broadcast, and an index error from the retry is printed and ignored.
                    MediaUtils.deleteSongs(this, selectedSongs, this);
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // listener stays null when the host is any other activity, and onDetach clears it again.
        if (context instanceof MainActivity) {
            this.listener = (MainCallback) context;
        }
    }

    public void showSortMenu(View view) {
        // A fresh menu is built on each call and kept in sortMenu so the click listener can
        // recolor it.
        sortMenu = new PopupMenu(getContext(), view);
        sortMenu.getMenuInflater().inflate(R.menu.sort_artist, sortMenu.getMenu());
        sortMenu.setOnMenuItemClickListener(sortMenuListener);
        highlightSortOption(sortMenu);
        sortMenu.show();
    }

    public void refresh() {
        // Redraws the rows from data the adapter already holds, without querying the database.
        adapter.notifyDataSetChanged();
    }

    public void startEditMode() {
        adapter.startEditMode();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        receiver = new EditModeReceiver();
        final IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_STOP_EDITMODE");
        filter.addAction("ACTION_CHECK_ALL");
        filter.addAction("EDIT_MODE_PLAY");
        filter.addAction("EDIT_MODE_SHARE");
        filter.addAction("EDIT_MODE_DELETE");
        filter.addAction("EDIT_MODE_ADD");
        filter.addAction(MusicService.ACTION_UPDATE_NOW_PLAYING_UI);
        // Only this app's own broadcasts may reach it: EDIT_MODE_DELETE deletes the selected artists' songs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else getContext().registerReceiver(receiver, filter, getContext().getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);

    }

    @Override
    public void onStop() {
        super.onStop();
        getContext().unregisterReceiver(receiver);
    }


    class EditModeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Actions are compared ignoring case. A broadcast with no action throws here, and
                // the outer catch prints the error.
                if (intent.getAction().equalsIgnoreCase("ACTION_STOP_EDITMODE")) {
                    if (adapter != null) {
                        adapter.clearSelection();
                    }
                } else if (intent.getAction().equalsIgnoreCase("ACTION_CHECK_ALL")) {
                    // The boolean extra decides whether all rows are selected or unselected, and
                    // it defaults to false when absent.
                    adapter.selectAll(intent.getBooleanExtra("ACTION_CHECK_ALL", false));
                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_PLAY")) {
                    adapter.playSelected();
                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_SHARE")) {
                    adapter.shareSelected();
                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_DELETE")) {
                    try {
                        // Kept in the field so onActivityResult can delete the same songs again
                        // once a folder grant arrives.
                        selectedSongs = adapter.getSelectedSongs();
                        MediaUtils.deleteSongs(ArtistFragment.this, selectedSongs, ArtistFragment.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The stop broadcast is sent even when the delete failed, and this receiver
                    // also gets it and clears the adapter selection.
                    Intent stopIntent = new Intent();
                    stopIntent.setAction("ACTION_STOP_EDITMODE");
                    ArtistFragment.this.context.sendBroadcast(stopIntent);
                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_ADD")) {
                    adapter.addSelectedToPlaylist();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSongDeleted() {
        // Queries the artists again so that track and album counts reflect the deletion.
        reloadArtists();
    }


    @SuppressLint("StaticFieldLeak")
    class ArtistLoadTask extends AsyncTask<Void, ArrayList<ArtistModel>, Void> {

        ArtistLoadTask() {
            // Runs on the thread that creates the task, so the shown list is emptied before the
            // query starts, and onProgressUpdate relies on it starting at size zero.
            artists.clear();
        }

        // Reads the artist table in the saved sort order, publishing each artist that is not hidden
        private ArrayList<ArtistModel> queryArtists() {
            ArrayList<ArtistModel> artists = new ArrayList<>();

            // With the default settings this reads SELECT * FROM ArtistTable ORDER BY artistName
            // ASC, because the default sort type carries its own leading space.
            String query = "SELECT * FROM ArtistTable ORDER BY " + Preferences.getInstance().getString(PrefKey.ARTIST_SORT_ORDER, "artistName") + Preferences.getInstance().getString(PrefKey.ARTIST_SORT_TYPE, " ASC");
            SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase();

            Cursor cursor = db.rawQuery(query, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        ArtistModel artist =
                                new ArtistModel
                                        (cursor.getLong(cursor.getColumnIndex("artistId"))
                                                , cursor.getString(cursor.getColumnIndex("artistName"))
                                                , cursor.getString(cursor.getColumnIndex("artistAlbumArt"))
                                                , cursor.getInt(cursor.getColumnIndex("noOfTracksByArtist"))
                                                , cursor.getInt(cursor.getColumnIndex("noOfAlbumsByArtist")));

                        // Hidden artists are looked up by ARTIST and the id as a string, and they
                        // are neither added nor published.
                        if (!HiddenItems.isHidden("ARTIST", "" + artist.id)) {
                            artists.add(artist);
                            // The same growing list is published after each add, so every update
                            // stands for exactly one more artist.
                            publishProgress(artists);
                        }

                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return artists;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
               Log.d("taskissue", "event doInBackground");
                // The returned list is discarded, and rows reach the screen only through progress
                // updates. Any query exception is printed and the task simply ends.
                queryArtists();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }


        @SafeVarargs
        @Override
        protected final void onProgressUpdate(ArrayList<ArtistModel>... values) {
            super.onProgressUpdate(values);


            try {
                // An update may run after the background list has grown further, so this takes the
                // element at the fragment list's current size rather than the last one. For
                // example, with three artists already shown it appends index 3, keeping query
                // order and adding one artist per publish.
                artists.add(values[0].get(artists.size()));
                adapter.updateData(artists);
            } catch (Exception e) {
                // A failed update logs and skips that artist's row.
                Log.d("onProgressUpdate", "  update fail  ");
            }
        }
    }
}
