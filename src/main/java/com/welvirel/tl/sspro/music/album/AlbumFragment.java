/*
 * Shows the device's albums in a grid, loads them from the media store off the UI thread, and runs
 * sorting and multi-select actions on them. AlbumLoadTask queries the store in the saved sort
 * order and skips hidden albums. It hands each growing result to the UI thread, where
 * onProgressUpdate appends one album at a time to albumList and pushes it to AlbumAdapter. The
 * sort popup saves a new order and starts a fresh load, and only the task held in loadTask may add
 * albums. Edit-mode commands arrive as broadcasts to a receiver that lives from onStart to onStop,
 * and deletes report back through onSongDeleted.
 */
package com.welvirel.tl.sspro.music.album;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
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
import android.widget.Toast;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.sspro.music.R;
import com.welvirel.tl.ss.music.songCutter.Views.FastScroller;
import com.welvirel.tl.sspro.music.interfaces.MainCallback;
import com.welvirel.tl.sspro.music.interfaces.OnSongDeletedListener;
import com.welvirel.tl.ss.music.models.Album;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.services.MusicService;
import com.welvirel.tl.sspro.music.utils.HiddenItems;
import com.welvirel.tl.ss.music.utils.Logger;
import com.welvirel.tl.ss.music.util.MediaUtils;
import com.welvirel.tl.ss.music.utils.Preferences;
import com.welvirel.tl.ss.music.launcherActivity.MainActivity;

import java.util.ArrayList;

/**
 * Passed to MediaUtils.deleteItemSongs both as the fragment and as the OnSongDeletedListener, so a
 * finished delete calls onSongDeleted here.
 */
public class AlbumFragment extends Fragment implements OnSongDeletedListener {
    /**
     * A new instance is created in each onStart and unregistered in onStop, so broadcasts reach it
     * only while the fragment is started.
     */
    BroadcastReceiver editModeReceiver;
    private Context context;
    private RecyclerView recyclerView;
    private AlbumAdapter adapter;
    private MainCallback callback;
    /**
     * When non-null, loadAlbums and onCreateView give this list to the adapter as it is and run no
     * media store query.
     */
    ArrayList<Album> albums;
    private Common app;
    private PopupMenu sortMenu;
    /**
     * The list the adapter shows; the current AlbumLoadTask empties it when constructed and fills
     * it one album per progress update.
     */
    private ArrayList<Album> albumList;
    private View rootView;
    private io.reactivex.disposables.CompositeDisposable disposables;
    // The HiddenItems keys of the albums of the last delete, asked again once a folder grant comes.
    private String selectedKeys = "";
    private FastScroller fastScroller;
    // The newest load; an older one still running no longer adds to albumList.
    private AlbumLoadTask loadTask;
    private ImageView goToTopButton;
    /**
     * Each choice stores the key that queryAlbums puts before the sort direction, starts a reload
     * and re-colours the open menu; other items return false at once, and the known ones also
     * return false after their work.
     */
    private PopupMenu.OnMenuItemClickListener sortMenuListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            try {
                switch (item.getItemId()) {
                    case R.id.artist:
                        Preferences.getInstance().putString(Preferences.PrefKey.ALBUM_SORT_ORDER, "artist");
                        loadAlbums();
                        highlightSortOption(sortMenu);
                        break;
                    case R.id.name:
                        Preferences.getInstance().putString(Preferences.PrefKey.ALBUM_SORT_ORDER, "album");
                        loadAlbums();
                        highlightSortOption(sortMenu);
                        break;
                    case R.id.release:
                        Preferences.getInstance().putString(Preferences.PrefKey.ALBUM_SORT_ORDER, "minyear");
                        loadAlbums();
                        highlightSortOption(sortMenu);
                        break;
                    default:
                        return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    };

    /**
     * Paints every title black first so the previous choice loses its colour, then paints the
     * saved choice deep orange; with no saved order "album" counts as current, and any other
     * unknown value leaves all items black.
     */
    private void highlightSortOption(PopupMenu sortMenu) {
        String sortOrder = Preferences.getInstance().getString(Preferences.PrefKey.ALBUM_SORT_ORDER, "album");
        MenuItem item;

        for (int i = 0; i < sortMenu.getMenu().size(); i++) {
            item = sortMenu.getMenu().getItem(i);
            SpannableString spanString = new SpannableString(item.getTitle());
            spanString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, spanString.length(), 0);
            item.setTitle(spanString);
        }

        if (sortOrder.equalsIgnoreCase("minyear")) {
            item = sortMenu.getMenu().findItem(R.id.release);
            SpannableString spanString = new SpannableString(item.getTitle());
            spanString.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.deep_orange)), 0, spanString.length(), 0);
            item.setTitle(spanString);
        } else if (sortOrder.equalsIgnoreCase("album")) {
            item = sortMenu.getMenu().findItem(R.id.name);
            SpannableString spanString = new SpannableString(item.getTitle());
            spanString.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.deep_orange)), 0, spanString.length(), 0);
            item.setTitle(spanString);
        } else if (sortOrder.equalsIgnoreCase("artist")) {
            item = sortMenu.getMenu().findItem(R.id.artist);
            SpannableString spanString = new SpannableString(item.getTitle());
            spanString.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.deep_orange)), 0, spanString.length(), 0);
            item.setTitle(spanString);
        }
    }

    private void loadAlbums() {

        if (albums != null) {
            adapter.setAlbums(albums);
        } else {
            // A new task's constructor empties albumList and becomes loadTask, so any older load
            // still running stops adding; this one runs on AsyncTask's default serial executor.
            new AlbumLoadTask().execute();
        }


    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume means the grid reflects the hidden items and sort preference
        // as they are when the fragment comes back.
        loadAlbums();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_album_layout, container, false);
        context = getContext();
        setHasOptionsMenu(true);
        disposables = new io.reactivex.disposables.CompositeDisposable();
        // Must exist before any AlbumLoadTask is built, because the task's constructor clears this
        // list.
        albumList = new ArrayList<>();
        adapter = new AlbumAdapter(this);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        fastScroller = rootView.findViewById(R.id.fast_scroller);
        goToTopButton = rootView.findViewById(R.id.goto_top);
        goToTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recyclerView.smoothScrollToPosition(0);
            }
        });
        // The full-row case below returns this same column count, so such an item spans the row
        // exactly.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), Common.getColumnCount());
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                Logger.log(adapter.getItemViewType(position) + "");
                // items of view type 0 fill the whole row
                if (adapter.getItemViewType(position) == 0)
                    return Common.getColumnCount();
                return 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        fastScroller.setRecyclerView(recyclerView);
        recyclerView.setAdapter(adapter);
        // Kept for onActivityResult, which takes the persistable permission through the
        // application's content resolver.
        app = (Common) context.getApplicationContext();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int newState) {
                super.onScrollStateChanged(view, newState);
                switch (newState) {

                    case RecyclerView.SCROLL_STATE_IDLE:
                        // Starts fading the button out 1500 ms after scrolling stops.
                        goToTopButton.animate().alpha(0).setStartDelay(1500);
                        break;
                    // No break: dragging also runs the settling case, so both states show the
                    // button at full opacity.
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        goToTopButton.clearAnimation();
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        goToTopButton.setAlpha(1f);
                        goToTopButton.setVisibility(View.VISIBLE);
                        break;

                }

            }

            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);

            }
        });
        // Same choice as loadAlbums, but the first load starts on the thread pool executor.
        if (albums != null)
            adapter.setAlbums(albums);
        else
            new AlbumLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return rootView;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only request 29 with RESULT_OK: the granted URI keeps read and write access
        // across restarts, and the delete runs again with the keys saved when EDIT_MODE_DELETE
        // arrived.
        if (requestCode == 29 && resultCode == Activity.RESULT_OK) {
            app.getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            try {
                MediaUtils.deleteItemSongs(this, selectedKeys, this);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Hosts other than MainActivity leave callback null.
        if (context instanceof MainActivity)
            callback = (MainCallback) context;
    }

    /**
     * Takes an album's songs and its position in albumList. With no songs, that album is removed,
     * the adapter gets the shorter list, a toast is shown and true is returned. For example, an
     * empty songList with index 3 removes the fourth album; any non-empty list returns false.
     */
    public boolean removeAlbumIfEmpty(ArrayList<Song> songList, int index) {

        if (songList.size() == 0) {
            albumList.remove(index);
            adapter.setAlbums(albumList);
            Toast.makeText(context, R.string.no_songs_in_this_album, Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    public void showSortMenu(View view) {
        // A new menu is built for each call and kept in sortMenu so the click listener can
        // re-highlight the menu that is showing.
        sortMenu = new PopupMenu(getContext(), view);
        sortMenu.getMenuInflater().inflate(R.menu.sort_album, sortMenu.getMenu());
        sortMenu.setOnMenuItemClickListener(sortMenuListener);
        highlightSortOption(sortMenu);
        sortMenu.show();
    }

    public void refresh() {
        // Only redraws the adapter's current data; no query runs.
        adapter.notifyDataSetChanged();

    }

    public void startEditMode() {
        adapter.startEditMode();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
        // Disposing stops any running subscriptions; the CompositeDisposable itself is recreated
        // in the next onCreateView.
        disposables.dispose();
        disposables.clear();
    }

    @Override
    public void onStart() {
        super.onStart();
        editModeReceiver = new EditModeReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_STOP_EDITMODE");
        intentFilter.addAction("ACTION_CHECK_ALL");
        intentFilter.addAction("EDIT_MODE_PLAY");
        intentFilter.addAction("EDIT_MODE_SHARE");
        intentFilter.addAction("EDIT_MODE_DELETE");
        intentFilter.addAction("EDIT_MODE_ADD");
        intentFilter.addAction(MusicService.ACTION_UPDATE_NOW_PLAYING_UI);

        // Only this app's own broadcasts may reach it: EDIT_MODE_DELETE deletes the selected albums.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getContext().registerReceiver(editModeReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else getContext().registerReceiver(editModeReceiver, intentFilter, getContext().getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregisters the instance created in the matching onStart.
        getContext().unregisterReceiver(editModeReceiver);

    }

    @Override
    public void onSongDeleted() {
        // The deleted albums leave the store, so a reload drops them, however many were selected.
        loadAlbums();
        // The new task's constructor has just emptied albumList, so the grid shows no albums until
        // that task's progress updates refill it.
        adapter.setAlbums(albumList);
    }

    /**
     * Actions are compared without regard to case; any exception, including one from a null
     * action, is printed and the broadcast is dropped.
     */
    class EditModeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equalsIgnoreCase("ACTION_STOP_EDITMODE")) {
                    if (adapter != null)
                        adapter.clearSelection();
                } else if (intent.getAction().equalsIgnoreCase("ACTION_CHECK_ALL")) {
                    // The extra has the same name as the action; if it is missing, false is
                    // passed.
                    adapter.selectAll(intent.getBooleanExtra("ACTION_CHECK_ALL", false));
                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_PLAY")) {
                    adapter.playSelected();
                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_SHARE")) {
                    adapter.shareSelected();
                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_DELETE")) {
                    try {
                        // Stored before the delete so onActivityResult can retry with the same
                        // albums once a folder grant comes back.
                        selectedKeys = adapter.getSelectedKeys();
                        MediaUtils.deleteItemSongs(AlbumFragment.this, selectedKeys, AlbumFragment.this);
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                    // Sent whether or not the delete threw; this receiver is registered for it too
                    // and clears the adapter's selection.
                    Intent stopIntent = new Intent();
                    stopIntent.setAction("ACTION_STOP_EDITMODE");
                    AlbumFragment.this.context.sendBroadcast(stopIntent);
                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_ADD")) {
                    adapter.addSelectedToPlaylist();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    class AlbumLoadTask extends AsyncTask<Void, ArrayList<Album>, Void> {
        /**
         * Runs on the thread that creates the task, so albumList is emptied and loadTask switched
         * before any background work begins.
         */
        AlbumLoadTask() {
            albumList.clear();
            loadTask = this;
        }

        private ArrayList<Album> queryAlbums() {
            // With no saved key, MediaStore's default album order is used. Example: a saved key
            // "minyear" with the default type " ASC" gives "minyear ASC", and the leading space
            // keeps the two words apart.
            String sortKey = Preferences.getInstance().getString(Preferences.PrefKey.ALBUM_SORT_ORDER, MediaStore.Audio.Albums.DEFAULT_SORT_ORDER);
            String sortType = Preferences.getInstance().getString(Preferences.PrefKey.ALBUM_SORT_TYPE, " ASC");
            String sortOrder = sortKey + sortType;
            String[] projection = new String[]{
                    BaseColumns._ID,
                    MediaStore.Audio.AlbumColumns.ALBUM,
                    MediaStore.Audio.AlbumColumns.ARTIST,
                    MediaStore.Audio.AlbumColumns.ALBUM_ART
            };
            // The projection's order fixes the column indexes 0 to 3 read below: id, album, artist
            // and album art.
            Cursor cursor = Common.getInstance().getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projection, null, null, sortOrder);
            ArrayList<Album> visibleAlbums = new ArrayList<>();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Album album = new Album(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3));
                    // Albums are hidden by their id as a string under the "ALBUMS" category.
                    if (!HiddenItems.isHidden("ALBUMS", "" + album.id)) {
                        visibleAlbums.add(album);
                        // A copy: the UI thread reads it while this thread goes on adding.
                        publishProgress(new ArrayList<>(visibleAlbums));
                    }

                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
            // doInBackground discards this list; the UI gets albums only through the published
            // copies.
            return visibleAlbums;

        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Log.d("taskissue", "event doInBackground");
                // An exception here is printed and ends the load, and albums already published
                // stay in albumList.
                queryAlbums();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        // Appends the next album from the growing list published by the query
        @Override
        protected final void onProgressUpdate(ArrayList<Album>... values) {
            super.onProgressUpdate(values);
            // Updates from a task replaced by a newer load are dropped, so two loads never mix
            // their albums into one list.
            if (loadTask != this) return;
            try {
                // Each published copy is one longer than the last, so the element at albumList's
                // size is the new album. For example, a copy of 5 albums while albumList holds 4
                // appends the fifth; an index past the copy's end throws, which is only logged.
                albumList.add(values[0].get(albumList.size()));
                adapter.setAlbums(albumList);
            } catch (Exception e) {
                Log.d("onProgressUpdate", "  update fail  ");
            }
        }
    }
}
