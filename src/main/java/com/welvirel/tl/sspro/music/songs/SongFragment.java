/*
 * Shows a scrollable song list in one of two modes: the device's music library, or a child list
 * picked by a caller tag and id (favorites, a playlist, a genre or a database-backed list).
 * onResume is the single reload point. It picks a loader from allSongs and type, and sort choices,
 * tag edits, deletes and playlist removals all reload by calling it again. The two load tasks
 * clear the shared songs list in their constructors, then grow it by one entry per progress
 * update, so rows appear while the query runs. Header taps, per-song option clicks and app
 * broadcasts for edit mode act on that songs list or on the adapter's selection. The all-songs
 * loader also records each distinct song folder in Preferences and announces the update.
 */
package com.welvirel.tl.sspro.music.songs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.welvirel.tl.ss.main.ActivityCommon;
import com.welvirel.tl.ss.main.bottom.AddOptionActivity;
import com.welvirel.tl.ss.music.model.BottomAddData;
import com.welvirel.tl.ss.music.folder.FolderFragment;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.sspro.music.R;
import com.welvirel.tl.ss.music.Views.FastScrollerSong;
import com.welvirel.tl.sspro.music.tasks.AddToQueueTask;
import com.welvirel.tl.ss.music.database.DatabaseHelper;
import com.welvirel.tl.ss.music.genre.GenreListFragment;
import com.welvirel.tl.sspro.music.interfaces.MainCallback;
import com.welvirel.tl.sspro.music.interfaces.OnSongDeletedListener;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.services.MusicService;
import com.welvirel.tl.ss.music.utils.LibraryQuery;
import com.welvirel.tl.ss.music.util.MediaUtils;
import com.welvirel.tl.ss.music.utils.Preferences;
import com.welvirel.tl.ss.music.launcherActivity.MainActivity;
import com.welvirel.tl.ss.music.playList.PlaylistFragment;
import com.welvirel.tl.sspro.music.tagEditor.Id3TagEditorActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * Two constructors pick the mode: the empty one gives the all-songs list, and the other sets type
 * and playlistId for a child list. Those values live only in fields, not in the argument Bundle. A
 * fragment that Android re-creates through the empty constructor therefore comes back in all-songs
 * mode, which is why the lint check is silenced here.
 */
@SuppressLint("ValidFragment")
public class SongFragment extends Fragment implements View.OnClickListener, OnSongDeletedListener {
    /**
     * Caller tag, compared case-insensitively against FolderFragment.TAG, GenreListFragment.TAG,
     * ActivityCommon.TAG or PlaylistFragment's simple name. It chooses the loader and the sort
     * preference, and it is null in all-songs mode.
     */
    public String type;
    /**
     * For playlists, "-1" to "-4" pick built-in lists in loadSongs and any other value is parsed
     * as a MediaStore playlist id. For the genre type it goes to LibraryQuery as the genre id.
     * Edit-mode removal runs only when it is non-null.
     */
    public String playlistId;
    /**
     * True only when built with the empty constructor. It selects the all-songs loader in
     * onResume, the full sort menu and the SONG_SORT_ORDER preference.
     */
    boolean allSongs = true;
    private Context context;
    /**
     * Dismissed at the end of onClick after each per-song action, so it must be set before those
     * buttons can be clicked.
     */
    AlertDialog dialog;
    private PopupMenu sortMenu;
    /**
     * List behind play-all, shuffle and the per-song actions. Load tasks clear it when created,
     * append to it on progress and, in SongLoadTask, replace it with the final result. All of
     * these steps run on the main thread.
     */
    private ArrayList<Song> songs = new ArrayList<>();
    private SongAdapter adapter;
    private ImageView gotoTopButton;
    private io.reactivex.disposables.CompositeDisposable disposables;
    /**
     * Set in onAttach only when the activity is MainActivity, before onCreateView hands it to the
     * adapter; otherwise it stays null.
     */
    private MainCallback host;
    private BroadcastReceiver actionReceiver;
    private RecyclerView recyclerView;
    private FastScrollerSong fastScroller;
    /**
     * Index into songs for the per-song actions in onClick. It must point at the song the options
     * were opened for, because an index past the end throws there.
     */
    int position;
    // The songs of the last delete, deleted again once a folder grant comes.
    private ArrayList<Song> selectedSongs = new ArrayList<>();
    private View rootView;
    private Common app;
    /**
     * Each choice stores a sort key, then calls onResume to reload with it. The plain items write
     * SONG_SORT_ORDER for all-songs mode. The child items write a favorites column name for folder
     * and playlist lists, or a MediaStore column for genre lists. For any other type they write
     * nothing but still reload. Returning false leaves the click unconsumed, and any exception is
     * only logged.
     */
    private PopupMenu.OnMenuItemClickListener sortMenuListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            try {
                switch (item.getItemId()) {
                    case R.id.song_name:
                        Preferences.getInstance().putString(Preferences.PrefKey.SONG_SORT_ORDER, MediaStore.Audio.Media.DISPLAY_NAME);
                        onResume();
                        return false;

                    case R.id.song_name_child:

                        // Folder and playlist lists share one key, so a choice made in either list
                        // changes the stored order for both.
                        if (type.equalsIgnoreCase(FolderFragment.TAG) || type.equalsIgnoreCase(PlaylistFragment.class.getSimpleName())) {
                            Preferences.getInstance().putString(Preferences.PrefKey.SONG_SORT_ORDER_FAV, "songTitle");

                        } else if (type.equalsIgnoreCase(GenreListFragment.TAG)) {
                            Preferences.getInstance().putString(Preferences.PrefKey.SONG_SORT_ORDER_GENRE, MediaStore.Audio.Media.TITLE);

                        }
                        onResume();
                        return false;
                    case R.id.song_artist:
                        Preferences.getInstance().putString(Preferences.PrefKey.SONG_SORT_ORDER, MediaStore.Audio.Media.ARTIST);
                        onResume();
                        return false;
                    case R.id.song_artist_child:

                        if (type.equalsIgnoreCase(FolderFragment.TAG) || type.equalsIgnoreCase(PlaylistFragment.class.getSimpleName())) {
                            Preferences.getInstance().putString(Preferences.PrefKey.SONG_SORT_ORDER_FAV, "songArtist");

                        } else if (type.equalsIgnoreCase(GenreListFragment.TAG)) {
                            Preferences.getInstance().putString(Preferences.PrefKey.SONG_SORT_ORDER_GENRE, MediaStore.Audio.Media.ARTIST);

                        }
                        onResume();
                        return false;
                    case R.id.song_date:
                        Preferences.getInstance().putString(Preferences.PrefKey.SONG_SORT_ORDER, MediaStore.Audio.Media.DATE_ADDED);
                        onResume();
                        return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    };

    /**
     * All-songs mode; this is also the constructor Android uses when it re-creates the fragment.
     */
    public SongFragment() {
        allSongs = true;
        songs = new ArrayList<>();
    }

    /**
     * Child list: type picks the loader and sort keys, and playlistId picks the list within it.
     */
    public SongFragment(String type, String playlistId) {
        this.type = type;
        this.playlistId = playlistId;
        allSongs = false;
        songs = new ArrayList<>();
    }

    /**
     * Every item is first reset to black, then the item matching the stored order is coloured deep
     * orange. If the stored value matches no item, the early return leaves all items black.
     * Example: SONG_SORT_ORDER holding DATE_ADDED turns only song_date orange. In child mode only
     * the folder, playlist and genre types are handled, and other types leave the titles
     * untouched.
     */
    private void highlightSortMenu(PopupMenu sortMenu) {
        MenuItem item = null;
        SpannableString spanString = null;
        ForegroundColorSpan foregroundColorSpan = null;
        if (allSongs) {
            // The stored order alone decides here: the type field is null in all-songs mode.
            String sortOrder = Preferences.getInstance().getString(Preferences.PrefKey.SONG_SORT_ORDER, MediaStore.Audio.Media.DISPLAY_NAME);
            for (int i = 0; i < sortMenu.getMenu().size(); i++) {
                item = sortMenu.getMenu().getItem(i);
                spanString = new SpannableString(item.getTitle());
                spanString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, spanString.length(), 0);
                item.setTitle(spanString);

            }
            if (sortOrder.equalsIgnoreCase(MediaStore.Audio.Media.DISPLAY_NAME)) {
                item = sortMenu.getMenu().findItem(R.id.song_name);
                spanString = new SpannableString(item.getTitle());
                foregroundColorSpan = new ForegroundColorSpan(getContext().getResources().getColor(R.color.deep_orange));
            } else if (sortOrder.equalsIgnoreCase(MediaStore.Audio.Media.DATE_ADDED)) {
                item = sortMenu.getMenu().findItem(R.id.song_date);
                spanString = new SpannableString(item.getTitle());
                foregroundColorSpan = new ForegroundColorSpan(getContext().getResources().getColor(R.color.deep_orange));
            } else {
                if (sortOrder.equalsIgnoreCase(MediaStore.Audio.Media.ARTIST)) {
                    item = sortMenu.getMenu().findItem(R.id.song_artist);
                    spanString = new SpannableString(item.getTitle());
                    foregroundColorSpan = new ForegroundColorSpan(getContext().getResources().getColor(R.color.deep_orange));
                } else {
                    return;
                }
            }
            spanString.setSpan(foregroundColorSpan, 0, spanString.length(), 0);
            item.setTitle(spanString);
        } else {


            // Folder and playlist lists read SONG_SORT_ORDER_FAV, whose values are favorites
            // column names. Genre lists read SONG_SORT_ORDER_GENRE, which holds MediaStore
            // columns. Both map onto the same two child menu items.
            if (type.equalsIgnoreCase(FolderFragment.TAG) || type.equalsIgnoreCase(PlaylistFragment.class.getSimpleName())) {
                String sortOrder = Preferences.getInstance().getString(Preferences.PrefKey.SONG_SORT_ORDER_FAV, "songTitle");
                for (int i = 0; i < sortMenu.getMenu().size(); i++) {
                    item = sortMenu.getMenu().getItem(i);
                    spanString = new SpannableString(item.getTitle());
                    spanString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, spanString.length(), 0);
                    item.setTitle(spanString);

                }

                if (sortOrder.equalsIgnoreCase("songTitle")) {
                    item = sortMenu.getMenu().findItem(R.id.song_name_child);
                    spanString = new SpannableString(item.getTitle());
                    foregroundColorSpan = new ForegroundColorSpan(getContext().getResources().getColor(R.color.deep_orange));
                } else {
                    if (sortOrder.equalsIgnoreCase("songArtist")) {
                        item = sortMenu.getMenu().findItem(R.id.song_artist_child);
                        spanString = new SpannableString(item.getTitle());
                        foregroundColorSpan = new ForegroundColorSpan(getContext().getResources().getColor(R.color.deep_orange));
                    } else {
                        return;
                    }
                }
                spanString.setSpan(foregroundColorSpan, 0, spanString.length(), 0);
                item.setTitle(spanString);
            } else if (type.equalsIgnoreCase(GenreListFragment.TAG)) {
                String sortOrder = Preferences.getInstance().getString(Preferences.PrefKey.SONG_SORT_ORDER_GENRE, MediaStore.Audio.Media.TITLE);

                for (int i = 0; i < sortMenu.getMenu().size(); i++) {
                    item = sortMenu.getMenu().getItem(i);
                    spanString = new SpannableString(item.getTitle());
                    spanString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, spanString.length(), 0);
                    item.setTitle(spanString);

                }

                if (sortOrder.equalsIgnoreCase(MediaStore.Audio.Media.TITLE)) {
                    item = sortMenu.getMenu().findItem(R.id.song_name_child);
                    spanString = new SpannableString(item.getTitle());
                    foregroundColorSpan = new ForegroundColorSpan(getContext().getResources().getColor(R.color.deep_orange));
                } else {
                    if (sortOrder.equalsIgnoreCase(MediaStore.Audio.Media.ARTIST)) {
                        item = sortMenu.getMenu().findItem(R.id.song_artist_child);
                        spanString = new SpannableString(item.getTitle());
                        foregroundColorSpan = new ForegroundColorSpan(getContext().getResources().getColor(R.color.deep_orange));
                    } else {
                        return;
                    }
                }
                spanString.setSpan(foregroundColorSpan, 0, spanString.length(), 0);
                item.setTitle(spanString);
            }
        }
    }

    /**
     * Called by the lifecycle and also directly after sort changes, tag edits, deletes and
     * playlist removals. All-songs mode and the folder and playlist types load on the thread pool.
     * The genre type queries on the calling thread and updates the adapter at once. A child type
     * matching none of these branches loads nothing.
     */
    @Override
    public void onResume() {
        if (!allSongs) {

            if (type.equalsIgnoreCase(ActivityCommon.TAG)) {
                // The adapter goes to a task inside DatabaseHelper, so this branch leaves the
                // fragment's songs list as it was.
                DatabaseHelper.getInstance(getContext()).new LoadSongsTask(adapter, type).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                if (type.equalsIgnoreCase(GenreListFragment.TAG)) {
                    songs.clear();
                    // Genre members are read synchronously here rather than through SongLoadTask,
                    // whose genre branch returns null. No title-count broadcast follows.
                    songs.addAll(LibraryQuery.query("GENRES", playlistId));
                    adapter.updateSongs(songs);

                } else {

                    if (type.equalsIgnoreCase(FolderFragment.TAG)) {
                        // The two-argument task constructor leaves playlistId null, which the
                        // favorites load does not need.
                        new SongLoadTask(adapter, type).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        if (type.equalsIgnoreCase(PlaylistFragment.class.getSimpleName())) {
                            // The task constructor clears songs at once, so songs is empty until
                            // the first progress update or the result arrives.
                            new SongLoadTask(adapter, type, playlistId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                }
            }
        } else {
            // The rows shown come only from this task's progress updates, which skip hidden
            // folders.
            new AllSongsLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_song_layout, container, false);
        // Cached for the receiver, which sends its stop broadcasts through this context.
        context = getContext();
        setHasOptionsMenu(true);
        disposables = new io.reactivex.disposables.CompositeDisposable();
        app = (Common) context.getApplicationContext();
        fastScroller = rootView.findViewById(R.id.fast_scroller);
        gotoTopButton = rootView.findViewById(R.id.goto_top);
        gotoTopButton.setOnClickListener(this);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        fastScroller.setRecyclerView(recyclerView);
        // onAttach runs before onCreateView, so host is already set, or left null, when the
        // adapter receives it.
        adapter = new SongAdapter(this, host, new AdapterListener());
        recyclerView.setAdapter(adapter);
        // The goto-top button is fully opaque while the list is dragged or settling, and fades to
        // transparent 1.5 seconds after scrolling stops. It stays VISIBLE; only its alpha changes.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        gotoTopButton.clearAnimation();
                        gotoTopButton.setAlpha(1.0f);
                        gotoTopButton.setVisibility(View.VISIBLE);
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        gotoTopButton.setAlpha(1.0f);
                        gotoTopButton.setVisibility(View.VISIBLE);
                        break;
                    case RecyclerView.SCROLL_STATE_IDLE:
                        gotoTopButton.animate().alpha(0.0f).setStartDelay(1500);
                        break;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        return rootView;
    }


    /**
     * For request 29 with RESULT_OK, the read and write permission on the returned URI is made
     * persistent, then the songs saved in selectedSongs at the last delete go through deleteSongs
     * again. Request 3565 comes back from the tag editor started in onClick and reloads the list
     * on RESULT_OK. Other codes and results that are not OK do nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 29:
                if (resultCode == Activity.RESULT_OK) {
                    app.getContentResolver()
                            .takePersistableUriPermission(data.getData(),
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    try {
                        // An IndexOutOfBoundsException from the delete is only logged, and the
                        // list is left as it is.
                        MediaUtils.deleteSongs(SongFragment.this, selectedSongs, SongFragment.this);
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 3565:
                if (resultCode == Activity.RESULT_OK) {
                    onResume();
                }
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity)
            host = (MainCallback) context;
    }

    /**
     * Redraws the rows from the adapter's current data without reloading; use onResume when the
     * data itself must change.
     */
    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Valid only after onCreateView, because the adapter is created there.
     */
    public void startEditMode() {
        adapter.startEditMode();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // disposables is created in onCreateView, so a fragment detached without a view throws
        // here, and the catch only logs it.
        try {
            disposables.clear();
            host = null;
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        // A new receiver is registered on every call and onStop() unregisters it, so the two calls must
        // stay paired. Every action handled in ActionReceiver must also be added to this filter.
        super.onStart();
        actionReceiver = new ActionReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_SHUFF_ALL");
        filter.addAction("ACTION_PLAY_ALL");
        filter.addAction("UPDATE_TAG");
        filter.addAction("ACTION_STOP_EDITMODE");
        filter.addAction("ACTION_CHECK_ALL");
        filter.addAction("EDIT_MODE_PLAY");
        filter.addAction("EDIT_MODE_SHARE");
        filter.addAction("EDIT_MODE_DELETE");
        filter.addAction("EDIT_MODE_REMOVE");
        filter.addAction("EDIT_MODE_ADD");
        filter.addAction("EDIT_MODE_TAG");
        filter.addAction(MusicService.ACTION_UPDATE_NOW_PLAYING_UI);
        // Only this app's own broadcasts may reach it: EDIT_MODE_DELETE and EDIT_MODE_REMOVE act on the list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getContext().registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else getContext().registerReceiver(actionReceiver, filter, getContext().getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
    }

    @Override
    public void onStop() {
        super.onStop();
        getContext().unregisterReceiver(actionReceiver);
    }

    /**
     * Per-song actions work on songs.get(position) and then dismiss dialog. Play-all, shuffle-all,
     * goto-top and unknown ids return early and leave dialog open. Play-all stores shuffle mode 0
     * and starts at index 0, while shuffle-all stores 1.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.play_next:
                // The boolean is false under play_next and true under add_to_queue; the song title
                // is passed along with the song.
                new AddToQueueTask(songs.get(position).title, false, songs.get(position)).execute();
                break;
            case R.id.add_to_queue:
                new AddToQueueTask(songs.get(position).title, true, songs.get(position)).execute();
                break;
            case R.id.add_to_playlist:
                ArrayList<Song> single = new ArrayList<Song>();
                single.add(songs.get(position));
                startActivity(new Intent(getContext(), AddOptionActivity.class).putExtra("BOTTOM_ADD_DATA", new BottomAddData(single)));
                break;
            case R.id.song_playall:
                try {
                    Preferences.getInstance().putInt(Preferences.PrefKey.SHUFFLE_MODE, 0);
                    app.getAppCache().playSongs(songs, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            case R.id.song_shuffall:
                try {
                    Preferences.getInstance().putInt(Preferences.PrefKey.SHUFFLE_MODE, 1);
                    app.getAppCache().shuffle(songs);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;

            case R.id.use_as_ringtone:
                MediaUtils.setAsRingtone((AppCompatActivity) getActivity(), songs.get(position).id);
                break;
            case R.id.edit_tag:
                Intent intent = new Intent(getActivity(), Id3TagEditorActivity.class);
                intent.putExtra("SONG_PATH", songs.get(position).filePath);
                intent.putExtra("ALBUM_ID", songs.get(position).albumId);
                // The 3565 request code ties this to onActivityResult, which reloads the list
                // after the tag edit.
                startActivityForResult(intent, 3565);
                break;
            case R.id.add_to_favorite:
                app.getMusicLibrary().addToFavorites(songs.get(position));
                break;
            case R.id.delete:
                ArrayList<Song> list = new ArrayList<Song>();
                list.add(songs.get(position));
                // Stored before deleting, so onActivityResult can retry this same song once a
                // grant comes back under request 29.
                selectedSongs = list;
                try {
                    MediaUtils.deleteSongs(SongFragment.this, list, SongFragment.this);
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.share:
                MediaUtils.shareSong(getActivity(), songs.get(position).filePath);
                break;
            case R.id.goto_top:
                recyclerView.smoothScrollToPosition(0);
                return;
            default:
                return;
        }
        dialog.dismiss();
    }

    @Override
    public void onSongDeleted() {
        onResume();
    }

    /**
     * Matches the action name case-insensitively, and an action arrives only if onStart's filter
     * lists it. Play and shuffle mirror the header buttons, and the EDIT_MODE actions work on the
     * adapter's current selection.
     */
    class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("ACTION_SHUFF_ALL")) {
                try {
                    Preferences.getInstance().putInt(Preferences.PrefKey.SHUFFLE_MODE, 1);
                    app.getAppCache().shuffle(songs);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (intent.getAction().equalsIgnoreCase("ACTION_PLAY_ALL")) {
                    try {
                        Preferences.getInstance().putInt(Preferences.PrefKey.SHUFFLE_MODE, 0);
                        app.getAppCache().playSongs(songs, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (intent.getAction().equalsIgnoreCase("UPDATE_TAG")) {
                    onResume();
                } else if (intent.getAction().equalsIgnoreCase("ACTION_STOP_EDITMODE")) {
                    if (adapter != null)
                        adapter.stopEditMode();

                } else if (intent.getAction().equalsIgnoreCase("ACTION_CHECK_ALL")) {
                    // The boolean extra, false when absent, is passed on as the check-all flag.
                    adapter.checkAll(intent.getBooleanExtra("ACTION_CHECK_ALL", false));
                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_PLAY")) {
                    adapter.playSelected();
                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_SHARE")) {
                    adapter.shareSelected();
                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_TAG")) {
                    // sendBroadcast only queues the stop action, and this receiver handles it on
                    // the main thread after onReceive returns. editTagSelected therefore still
                    // sees the selection before ACTION_STOP_EDITMODE reaches the adapter.
                    Intent stopIntent = new Intent();
                    stopIntent.setAction("ACTION_STOP_EDITMODE");
                    SongFragment.this.context.sendBroadcast(stopIntent);
                    adapter.editTagSelected();
                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_DELETE")) {

                    try {
                        // The selection is saved to selectedSongs so a request-29 grant can retry
                        // the delete. Edit mode is ended only after the delete call.
                        selectedSongs = adapter.getSelectedSongs();
                        MediaUtils.deleteSongs(SongFragment.this, selectedSongs, SongFragment.this);
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                    Intent stopIntent = new Intent();
                    stopIntent.setAction("ACTION_STOP_EDITMODE");
                    SongFragment.this.context.sendBroadcast(stopIntent);
                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_ADD")) {
                    Intent stopIntent = new Intent();
                    stopIntent.setAction("ACTION_STOP_EDITMODE");
                    SongFragment.this.context.sendBroadcast(stopIntent);
                    adapter.addSelectedToPlaylist();
                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_REMOVE")) {
                    Intent stopIntent = new Intent();
                    stopIntent.setAction("ACTION_STOP_EDITMODE");
                    SongFragment.this.context.sendBroadcast(stopIntent);
                    // Without a playlistId nothing is removed, but the list still reloads.
                    if (playlistId != null)
                        adapter.removeFromPlaylist(playlistId);
                    onResume();
                } else if (intent.hasExtra(MusicService.EXTRA_PLAY_PAUSE) || intent.getAction().equalsIgnoreCase(MusicService.ACTION_UPDATE_NOW_PLAYING_UI)) {
                    adapter.updateNowPlaying();
                }
            }

        }
    }

    /**
     * Turns adapter callbacks into actions. Header taps open the sort menu or start playback, and
     * edit-mode changes become ACTION_CLICK_ON_EDIT_MODE broadcasts carrying item counts.
     */
    class AdapterListener implements SongAdapter.SongAdapterListener {
        @Override
        public void onHeaderClick(ImageView sort, TextView play, TextView shuffle) {
            // Each non-null view triggers its own action, so the adapter chooses the action by
            // which views it passes. The menu is inflated fresh on each tap and highlighted before
            // it is shown.
            if (sort != null) {

                if (!allSongs) {


                    sortMenu = new PopupMenu(getContext(), sort);
                    sortMenu.getMenuInflater().inflate(R.menu.sort_song_child, sortMenu.getMenu());
                    sortMenu.setOnMenuItemClickListener(sortMenuListener);
                    highlightSortMenu(sortMenu);
                    sortMenu.show();
                } else {
                    sortMenu = new PopupMenu(getContext(), sort);
                    sortMenu.getMenuInflater().inflate(R.menu.sort_song, sortMenu.getMenu());
                    sortMenu.setOnMenuItemClickListener(sortMenuListener);
                    highlightSortMenu(sortMenu);
                    sortMenu.show();
                }
            }
            if (play != null) {
                try {
                    Preferences.getInstance().putInt(Preferences.PrefKey.SHUFFLE_MODE, 0);
                    app.getAppCache().playSongs(songs, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (shuffle != null) {
                try {
                    Preferences.getInstance().putInt(Preferences.PrefKey.SHUFFLE_MODE, 1);
                    app.getAppCache().shuffle(songs);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onEditModeChanged(boolean isEditMode, int currentItem, int totalItem) {
            Intent intent = new Intent();
            intent.setAction("ACTION_CLICK_ON_EDIT_MODE");
            intent.putExtra("UPDATE_COUNT_ITEM_ON_TITLE", totalItem);
            // NEED_UPDATE_TITLE is sent only when entering edit mode; leaving goes through ACTION_STOP_EDITMODE.
            if (isEditMode) {
                intent.putExtra("NEED_UPDATE_TITLE", true);
            }
            // SUM_ITEM is the adapter's row count less one; with 21 rows it sends 20.
            intent.putExtra("SUM_ITEM", adapter.getItemCount() - 1);
            getContext().sendBroadcast(intent);
        }

        @Override
        public void onItemSelectionChanged(boolean isEditMode, int currentItem, int totalItem, TextView subTitle, TextView textTitle, Song song) {

            // Outside edit mode a selection change sends nothing; inside it, the title count
            // becomes currentItem.
            if (isEditMode) {
                Intent intent = new Intent();
                intent.setAction("ACTION_CLICK_ON_EDIT_MODE");
                intent.putExtra("UPDATE_COUNT_ITEM_ON_TITLE", currentItem);
                getContext().sendBroadcast(intent);
            }

        }
    }

    /**
     * Loads the folder list or a playlist off the main thread. doInBackground picks the source by
     * type. onProgressUpdate grows songs one row at a time, and onPostExecute swaps in the full
     * result and broadcasts its size. The adapter given to the constructor receives every update.
     */
    @SuppressLint("StaticFieldLeak")
    public class SongLoadTask extends AsyncTask<Void, ArrayList<Song>, ArrayList<Song>> {
        /**
         * These shadow the fragment's type and playlistId inside the task, so the loaders read the
         * values given to the constructor.
         */
        String type;
        String playlistId;
        SongAdapter adapter;

        /**
         * Clearing songs here, on the thread that creates the task, is what lets onProgressUpdate
         * index from zero.
         */
        public SongLoadTask(SongAdapter adapter, String type) {
            this.adapter = adapter;
            this.type = type;
            songs.clear();
        }

        public SongLoadTask(SongAdapter adapter, String type, String playlistId) {
            this.adapter = adapter;
            this.type = type;
            this.playlistId = playlistId;
            songs.clear();
        }

        @Override
        protected ArrayList<Song> doInBackground(Void... params) {
            try {
                Log.d("taskissue", "event doInBackground");
                if (type.equalsIgnoreCase(FolderFragment.TAG))
                    return loadFavorites();

                else {
                    if (type.equalsIgnoreCase(GenreListFragment.TAG)) {


                    } else {
                        if (type.equalsIgnoreCase(PlaylistFragment.class.getSimpleName())) {
                            return loadSongs("PLAYLISTS", playlistId);


                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }


        @Override
        protected void onPostExecute(ArrayList<Song> result) {
            super.onPostExecute(result);
            // A load that threw gives null: the list then shows no songs, and songs stays a list.
            if (result == null) result = new ArrayList<>();
            try {
                // The adapter gets the full result first. songs is then emptied and pointed at the
                // result list, so later actions work on the final list.
                adapter.updateSongs(result);
                songs.clear();
                songs = result;

                Intent intent = new Intent();
                intent.setAction("ACTION_UPDATE_TITLE_COUNT_ITEM");
                // The count goes out as a string under an extra key equal to the action name.
                intent.putExtra("ACTION_UPDATE_TITLE_COUNT_ITEM", String.valueOf(result.size()));
                getContext().sendBroadcast(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onProgressUpdate(ArrayList<Song>... values) {
            super.onProgressUpdate(values);
            try {
                songs.add(values[0].get(songs.size()));
                adapter.updateSongs(songs);
            } catch (Exception e) {
                Log.d("onProgressUpdate", "  update fail  ");
            }
        }

        /**
         * Builds a MediaStore query from the source type and id and reads each row into a Song, in
         * the query's sort order. ALBUMS and ARTIST keep music rows with a non-empty title and a
         * matching album or artist id. GENRES reads a genre's member URI, and SONGS reads all
         * music with the stored sort. PLAYLISTS maps the special ids to built-in lists.
         */
        private ArrayList<Song> loadSongs(String type, String id) {
            Common common = Common.getInstance();
            Uri uri = null;
            String selection = null;
            String selectionArgs[] = null;
            String sortBy = null;
            String projection[] = {
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.ALBUM_ID,
                    MediaStore.Audio.Media.TRACK,
                    MediaStore.Audio.Media.ARTIST_ID,
            };

            if (type.equalsIgnoreCase("ALBUMS")) {
                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                sortBy = MediaStore.Audio.Media.TITLE_KEY;
                selection = MediaStore.Audio.Media.IS_MUSIC + "=1 AND " + MediaStore.Audio.Media.TITLE + " != ''" + " AND " + MediaStore.Audio.Media.ALBUM_ID + "=?";
                selectionArgs = new String[]{id};

            } else if (type.equalsIgnoreCase("ARTIST")) {
                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                sortBy = MediaStore.Audio.Media.TITLE_KEY;
                selection = MediaStore.Audio.Media.IS_MUSIC + "=1 AND " + MediaStore.Audio.Media.TITLE + " != ''" + " AND " + MediaStore.Audio.Media.ARTIST_ID + "=?";
                selectionArgs = new String[]{id};

            } else if (type.equalsIgnoreCase("GENRES")) {
                uri = MediaStore.Audio.Genres.Members.getContentUri("external", Long.parseLong(id));
                sortBy = MediaStore.Audio.Media.TITLE_KEY;

            } else if (type.equalsIgnoreCase("PLAYLISTS")) {
                // "-2", "-3" and "-4" return favorites, recently played and most played directly
                // and skip the cursor. Any other id except "-1" must parse as a long.
                if (!id.equalsIgnoreCase("-1")) {
                    if (id.equalsIgnoreCase("-2")) {
                        return loadFavorites();
                    } else if (id.equalsIgnoreCase("-3")) {
                        return common.getMusicLibrary().getRecentlyPlayed();

                    } else if (id.equalsIgnoreCase("-4")) {
                        return common.getMusicLibrary().getMostPlayed();

                    } else {
                        // Playlist member rows hold the song id in AUDIO_ID, so the first
                        // projected column is swapped and idColumn is re-pointed after the query.
                        projection[0] = MediaStore.Audio.Playlists.Members.AUDIO_ID;
                        uri = MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(id));
                        sortBy = MediaStore.Audio.Media.TITLE;
                    }

                } else {
                    // "-1" lists songs added within the last configured number of weeks
                    int weeks = Preferences.getInstance().getInt(Preferences.PrefKey.RECENTLY_ADDED_WEEKS, 1);
                    // Weeks become seconds because DATE_ADDED counts seconds. The default of 1
                    // week is 604800, and 2 weeks put the cutoff 1209600 seconds before now. The
                    // product fits in an int for up to 3550 weeks.
                    int windowSeconds = weeks * (7 * 24 * 60 * 60);

                    uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    sortBy = MediaStore.Audio.Media.DATE_ADDED + " DESC";
                    selectionArgs = null;
                    long now = System.currentTimeMillis() / 1000;
                    selection = MediaStore.Audio.Media.DATE_ADDED + ">" + (now - windowSeconds) + " AND " + MediaStore.Audio.Media.IS_MUSIC + "=1";


                }

            } else if (type.equalsIgnoreCase("SONGS")) {
                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                String sort = Preferences.getInstance().getString(Preferences.PrefKey.SONG_SORT_ORDER, MediaStore.Audio.Media.TITLE_KEY);
                String sortType = Preferences.getInstance().getString(Preferences.PrefKey.SONG_SORT_TYPE, " ASC");
                // sortType carries its own leading space, so the defaults give "title_key ASC".
                sortBy = sort + sortType;

                selection = MediaStore.Audio.Media.IS_MUSIC + "=1 AND " + MediaStore.Audio.Media.TITLE + " != ''";
                selectionArgs = null;
            }
            ArrayList<Song> songArrayList = new ArrayList<>();

            Cursor cursor = Common.getInstance().getContentResolver().query(uri, projection, selection, selectionArgs, sortBy);
            int titleColumn = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int idColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
            if (!id.equalsIgnoreCase("-1") && type.equalsIgnoreCase("PLAYLISTS")) {
                idColumn = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID);
            }

            if (cursor != null && cursor.moveToFirst()) {


                do {
                    songArrayList.add(new Song(cursor.getLong(idColumn),
                            cursor.getString(titleColumn),
                            cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)),
                            cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)),
                            cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)),
                            cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID)),
                            cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)),
                            cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.TRACK)),
                            cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION))));

                    publishProgress();
                } while (cursor.moveToNext());

            }
            if (cursor != null) {
                cursor.close();
            }


            return songArrayList;
        }

        /**
         * Reads every favorites row ordered ascending by the stored SONG_SORT_ORDER_FAV column,
         * publishing the growing list after each row. It is the only loader here that reads that
         * preference, so the folder/playlist sort choice affects only the folder list and playlist
         * id "-2".
         */
        public ArrayList<Song> loadFavorites() {

            ArrayList<Song> favoriteList = new ArrayList<>();
            DatabaseHelper helper = new DatabaseHelper(getContext());
            String sort = Preferences.getInstance().getString(Preferences.PrefKey.SONG_SORT_ORDER_FAV, "songTitle");

            SQLiteDatabase database = helper.getDatabase();
            // sort is placed unquoted in the SQL text, so the preference must hold a column name
            // of this table, such as songTitle or songArtist.
            Cursor cursor = database.rawQuery("SELECT * FROM " + DatabaseHelper.FAVORITES_TABLE + " ORDER BY " + sort + " ASC", null);
            if (cursor.moveToFirst()) {
                do {
                    favoriteList.add(new Song(
                            cursor.getLong(cursor.getColumnIndex("songId")),
                            cursor.getString(cursor.getColumnIndex("songTitle")),
                            cursor.getString(cursor.getColumnIndex("songAlbum")),
                            cursor.getLong(cursor.getColumnIndex("albumId")), cursor.getString(cursor.getColumnIndex("songArtist")),
                            cursor.getLong(cursor.getColumnIndex("artistId")), cursor.getString(cursor.getColumnIndex("songPath")),
                            cursor.getInt(cursor.getColumnIndex("tackNo")),
                            cursor.getLong(cursor.getColumnIndex("songDuration"))));
                    publishProgress(favoriteList);
                } while (cursor.moveToNext());
            }
            cursor.close();

            return favoriteList;
        }

    }

    /**
     * Loads the whole music library and shows only songs outside hidden folders. Afterwards it
     * records the distinct parent folders of every loaded song, hidden ones included. Its result
     * never reaches the adapter, so the visible list is built entirely by progress updates.
     */
    @SuppressLint("StaticFieldLeak")
    class AllSongsLoadTask extends AsyncTask<Void, ArrayList<Song>, ArrayList<Song>> {

        /**
         * Distinct parent folder paths gathered in onPostExecute, compared case-insensitively.
         */
        ArrayList<String> folders;

        AllSongsLoadTask() {
            // Cleared when the task is created so progress indexing starts at zero, as in
            // SongLoadTask.
            songs.clear();
            folders = new ArrayList<>();
        }

        @Override
        protected ArrayList<Song> doInBackground(Void... params) {
            try {
                Log.d("taskissue", "event doInBackground");
                return loadAllSongs();


            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }


        @Override
        protected void onPostExecute(ArrayList<Song> result) {
            super.onPostExecute(result);
            // A null result from a failed load leaves the folder entries in Preferences unchanged.
            if (result == null)
                return;
            try {


                // Example: /m/A/x.mp3, /m/a/y.mp3 and /m/B/z.mp3 give two folders, /m/A and /m/B,
                // because the match ignores case. The empty-list branch just adds the first
                // folder.
                for (int i = 0; i < result.size(); i++) {
                    File songFile = new File(result.get(i).filePath);
                    if (folders.size() != 0) {

                        // true while the parent folder has not been collected yet
                        boolean notCollected = true;
                        for (int j = 0; j < folders.size(); j++) {
                            if (folders.get(j).equalsIgnoreCase(songFile.getParent())) {
                                notCollected = false;
                                break;
                            }
                        }
                        if (notCollected) {
                            folders.add(songFile.getParent());
                        }
                    } else {
                        folders.add(songFile.getParent());
                    }
                }
                // The count is stored under NUM_SONG_PATH and each folder under NUM_SONG_PATH plus
                // its index, from 0 to count-1. Entries past a smaller new count stay stored, so
                // readers must stop at the count.
                Preferences.getInstance().putInt(Preferences.PrefKey.NUM_SONG_PATH, folders.size());
                for (int i = 0; i < folders.size(); i++) {
                    Preferences.getInstance().putString(Preferences.PrefKey.NUM_SONG_PATH + String.valueOf(i), folders.get(i));

                }
                // Sent after the folder entries are written, so listeners read the new index.
                Intent intent = new Intent();
                intent.setAction("ACTION_UPDATE_SONG_PATH");
                getContext().sendBroadcast(intent);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onProgressUpdate(ArrayList<Song>... values) {
            super.onProgressUpdate(values);
            try {
                songs.add(values[0].get(songs.size()));
                adapter.updateSongs(songs);
            } catch (Exception e) {
                Log.d("onProgressUpdate", "  update fail  ");
            }
        }

        /**
         * Queries every MediaStore row marked music with a non-empty title, sorted by
         * SONG_SORT_ORDER plus SONG_SORT_TYPE, for example "date_added ASC" after the date item.
         * Every row goes into the returned list, but only rows whose folder is not marked "hide"
         * are published. A NullPointerException, as from a null cursor, returns null.
         */
        private ArrayList<Song> loadAllSongs() {

            try {
                String[] columns =
                        {MediaStore.Audio.Media._ID,
                                MediaStore.Audio.Media.TITLE,
                                MediaStore.Audio.Media.ARTIST,
                                MediaStore.Audio.Media.DURATION,
                                MediaStore.Audio.Media.DATA,
                                MediaStore.Audio.Media.ALBUM,
                                MediaStore.Audio.Media.ALBUM_ID,
                                MediaStore.Audio.Media.TRACK,
                                MediaStore.Audio.Media.ARTIST_ID,
                        };
                String sort = Preferences.getInstance().getString(Preferences.PrefKey.SONG_SORT_ORDER, MediaStore.Audio.Media.TITLE_KEY);
                String sortType = Preferences.getInstance().getString(Preferences.PrefKey.SONG_SORT_TYPE, " ASC");
                String sortBy = sort + sortType;
                String selectionMain = MediaStore.Audio.Media.IS_MUSIC + "=1 AND " + MediaStore.Audio.Media.TITLE + " != ''";


                ArrayList<Song> visibleSongs = new ArrayList<>();
                ArrayList<Song> matchedSongs = new ArrayList<>();

                Cursor musicCursor = Common.getInstance().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, selectionMain, null, sortBy);
                int idColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media._ID);
                if (musicCursor != null && musicCursor.moveToFirst()) {

                    do {
                        Song theSong = new Song(musicCursor.getLong(idColumn),
                                musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.TITLE)),
                                musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)),
                                musicCursor.getLong(musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)),
                                musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)),
                                musicCursor.getLong(musicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID)),
                                musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.DATA)),
                                musicCursor.getInt(musicCursor.getColumnIndex(MediaStore.Audio.Media.TRACK)),
                                musicCursor.getLong(musicCursor.getColumnIndex(MediaStore.Audio.Media.DURATION)));
                        File file = new File(theSong.filePath);
                        // songs in folders marked "hide" are loaded but not shown
                        if (!Preferences.getInstance().getValue(file.getParent()).equalsIgnoreCase("hide")) {
                            visibleSongs.add(theSong);
                            // The whole growing list is passed, and onProgressUpdate picks out the
                            // newest entry by index.
                            publishProgress(visibleSongs);
                        }
                        // Hidden songs still count toward the folder index built in onPostExecute.
                        matchedSongs.add(theSong);
                    } while (musicCursor.moveToNext());
                }
                if (musicCursor != null) {
                    musicCursor.close();
                }
                return matchedSongs;
            } catch (NullPointerException e) {
                return null;
            }


        }


    }


}
