/*
 * Shows the playlists in a vertical list with a fast scroller, filled from outside through a
 * static method rather than by a query of its own. Building the view stores a new adapter in a
 * static field and starts AsyncFetchPlaylist, and updatePlaylist then pushes data into whichever
 * adapter was created last.
 */
package com.welvirel.tl.ss.music.edge.service.tabs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.music.Views.FastScrollerSong;
import com.welvirel.tl.ss.music.model.Playlist;
import com.welvirel.tl.ss.music.playList.AsyncFetchPlaylist;
import com.welvirel.tl.ss.music.playList.PlaylistAdapterSv;
import com.welvirel.tl.sspro.music.R;

import java.util.ArrayList;

public class PlayListTab extends RelativeLayout {
    Context context;
    View view;
    private RecyclerView recyclerView;
    /**
     * Static, so updatePlaylist can reach it without an instance; each newly built tab replaces
     * it.
     */
    private static PlaylistAdapterSv adapter;
    private FastScrollerSong fastScroller;

    public PlayListTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    private void initView() {
        this.view = inflate(this.context, R.layout.fragment_album_layout_sv, this);
        this.recyclerView = this.view.findViewById(R.id.recyclerView);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.context));
        this.fastScroller = this.view.findViewById(R.id.fast_scroller);
        this.fastScroller.setRecyclerView(this.recyclerView);
        adapter = new PlaylistAdapterSv(this.context);
        this.recyclerView.setAdapter(adapter);
        new AsyncFetchPlaylist(this.context).execute();
    }

    public static void updatePlaylist(ArrayList<Playlist> data) {
        try {
            // Until a tab has been built the adapter is null, so this call throws; the catch
            // prints the exception and the data is not shown.
            adapter.setPlaylists(data);
            // Redraws every row, because no finer-grained change is known here.
            adapter.notifyDataSetChanged();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
