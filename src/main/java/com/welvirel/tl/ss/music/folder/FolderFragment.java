/*
 * Shows one list that is either the virtual root or a real directory. At the root it shows the
 * song folders kept in Preferences. Inside a directory it shows its subdirectories from the file
 * system, then MediaStore songs whose file sits directly in it. refresh rebuilds folderPaths,
 * folderSongs and the four parallel lists handed to FolderAdapter. Click handlers index back into
 * folderPaths and folderSongs, so those lists must match the rows shown. A path-update broadcast
 * reloads the root view.
 */
package com.welvirel.tl.ss.music.folder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.main.favorite.FavoriteListFragment;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.utils.LibraryQuery;
import com.welvirel.tl.ss.music.utils.Preferences;
import com.welvirel.tl.sspro.music.R;
import com.welvirel.tl.sspro.music.folder.EditableFragment;
import com.welvirel.tl.sspro.music.folder.FolderAdapter;
import com.welvirel.tl.sspro.music.tasks.AddToQueueTask;

import java.io.File;
import java.util.ArrayList;

/**
 * The folders tab of the main screen. "/" lists the folders that hold songs (as the tracks page
 * stores them under NUM_SONG_PATH); inside a folder its subfolders come first, then its songs. A
 * song tap plays the folder's songs from that one.
 */
public class FolderFragment extends Fragment implements EditableFragment {
    /**
     * The sspro screens keyed the favourites list by this tag; it is the favourites page's tag.
     */
    public static final String TAG = FavoriteListFragment.TAG;
    private static final String ROOT = "/";

    /**
     * ROOT is a marker for the stored-folders list and is never listed as a directory.
     */
    private String currentPath = ROOT;
    private final ArrayList<String> folderPaths = new ArrayList<>();
    private final ArrayList<Song> folderSongs = new ArrayList<>();
    private FolderAdapter adapter;
    private BroadcastReceiver pathReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_item_list, container, false);
        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new FolderAdapter(this, getContext());
        recyclerView.setAdapter(adapter);
        // refresh runs after the adapter exists, because it ends in adapter.setData.
        refresh();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is registered only while the fragment is started, paired with the
        // unregister in onStop.
        pathReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A folder's own contents do not depend on the stored paths, so only the root view
                // reloads.
                if (currentPath.equals(ROOT)) refresh();
            }
        };
        getContext().registerReceiver(pathReceiver, new IntentFilter("ACTION_UPDATE_SONG_PATH"));
    }

    @Override
    public void onStop() {
        super.onStop();
        getContext().unregisterReceiver(pathReceiver);
    }

    @Override
    public String getCurrentDirectory() {
        return currentPath;
    }

    /**
     * Folders offer no selection mode; the main screen hides Edit on this page.
     */
    public void startEditMode() {
    }

    public void refresh() {
        ArrayList<String> names = new ArrayList<>();
        ArrayList<Integer> types = new ArrayList<>();
        ArrayList<String> subtitles = new ArrayList<>();
        ArrayList<String> paths = new ArrayList<>();
        // Both lists are cleared first so that click positions index the rebuilt rows.
        folderPaths.clear();
        folderSongs.clear();
        if (currentPath.equals(ROOT)) {
            folderPaths.addAll(songFolders());
        } else {
            // listFiles returns null when the path is not a readable directory, which leaves no
            // subfolders. The filter keeps directories only.
            File[] children = new File(currentPath).listFiles(File::isDirectory);
            if (children != null) {
                for (File child : children) folderPaths.add(child.getAbsolutePath());
            }
            folderSongs.addAll(songsIn(currentPath));
        }
        for (String folder : folderPaths) {
            names.add(new File(folder).getName());
            // Type 0 marks folder rows and 3 marks song rows for FolderAdapter.
            types.add(0);
            subtitles.add(folder);
            paths.add(folder);
        }
        for (Song song : folderSongs) {
            names.add(song.title);
            types.add(3);
            subtitles.add(song.artist);
            paths.add(song.filePath);
        }
        adapter.setData(names, types, subtitles, paths);
    }

    private ArrayList<String> songFolders() {
        ArrayList<String> folders = new ArrayList<>();
        // The count is stored under NUM_SONG_PATH, and each path under that key with its index
        // appended: a count of 2 reads indexes 0 and 1.
        int count = Preferences.getInstance().getInt(Preferences.PrefKey.NUM_SONG_PATH, 0);
        for (int i = 0; i < count; i++) {
            folders.add(Preferences.getInstance().getValue(Preferences.PrefKey.NUM_SONG_PATH + i));
        }
        return folders;
    }

    /**
     * The library songs whose file lies directly in the folder.
     */
    private ArrayList<Song> songsIn(String folder) {
        // The LIKE pattern matches files at any depth below the folder, sorted by title. The loop
        // below narrows the result to direct children.
        ArrayList<Song> songs = LibraryQuery.readSongs(getContext().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, LibraryQuery.SONG_PROJECTION,
                MediaStore.Audio.Media.IS_MUSIC + " != 0 AND " + MediaStore.Audio.Media.DATA + " LIKE ?",
                new String[]{folder + "/%"}, MediaStore.Audio.Media.TITLE));
        ArrayList<Song> direct = new ArrayList<>();
        for (Song song : songs) {
            // Example for /music: /music/a.mp3 is kept and /music/live/b.mp3 is dropped, since its
            // parent is /music/live.
            if (folder.equals(new File(song.filePath).getParent())) direct.add(song);
        }
        return direct;
    }

    @Override
    public void goToParentDirectory() {
        if (currentPath.equals(ROOT)) return;
        String parent = new File(currentPath).getParent();
        // Going up from a stored song folder returns to the root list rather than to its real
        // parent. A folder with no parent also lands at the root.
        currentPath = songFolders().contains(currentPath) || parent == null ? ROOT : parent;
        refresh();
    }

    /**
     * Row 0 is the "up" row; folders follow, then songs.
     */
    @Override
    public void onItemClick(int position) {
        // Position 0 is the up row, so index -1 is ignored.
        int index = position - 1;
        if (index < 0) return;
        // Folder rows come first; the song index is index - folderPaths.size(). playSongs gets a
        // copy, so a later refresh clearing folderSongs does not change the queue it was given.
        if (index < folderPaths.size()) {
            currentPath = folderPaths.get(index);
            refresh();
        } else {
            ((Common) getContext().getApplicationContext()).getAppCache().playSongs(new ArrayList<>(folderSongs), index - folderPaths.size());
        }
    }

    @Override
    public void onFolderOverflowClick(View view, int position) {
        // The position carries the same one-row offset as onItemClick. The folder's direct songs
        // play from the first, and an empty folder does nothing.
        ArrayList<Song> songs = songsIn(folderPaths.get(position - 1));
        if (!songs.isEmpty()) ((Common) getContext().getApplicationContext()).getAppCache().playSongs(songs, 0);
    }

    @Override
    public void onSongOverflowClick(View view, int songIndex) {
        // songIndex points straight into folderSongs, with no row offset.
        Song song = folderSongs.get(songIndex);
        new AddToQueueTask(song.title, true, song).execute();
    }
}
