/*
 * Shows playlists in a vertical list with a fast scroller and starts a PlayListLoadTask once the
 * adapter is attached. The adapter is kept in a static field, so updatePlayLists can replace the
 * list shown without a reference to the tab.
 */
package com.welvirel.tl.sspro.music.edge.service.tabs;

import android.content.Context;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.welvirel.tl.sspro.music.R;
import com.welvirel.tl.ss.music.Views.FastScrollerSong;
import com.welvirel.tl.ss.music.model.Playlist;
import com.welvirel.tl.sspro.music.playList.PlayListAdapter;
import com.welvirel.tl.sspro.music.playList.PlayListLoadTask;

import java.util.ArrayList;

/**
 * Edge panel tab listing the playlists.
 */
public class PlayListTab  extends RelativeLayout {

    /**
     * Shared by all instances: each new tab overwrites it, so updatePlayLists reaches only the
     * adapter of the tab created last.
     */
    private static PlayListAdapter playListAdapter;
    View rootView;
    Context context;
    private RecyclerView recyclerView;
    private FastScrollerSong fastScroller;

    public PlayListTab(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public PlayListTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public PlayListTab(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    private void init() {
        rootView = inflate(context, R.layout.fragment_album_layout_sv, this);
        this.recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        this.fastScroller = rootView.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);
        playListAdapter = new PlayListAdapter(context);
        recyclerView.setAdapter(playListAdapter);
        new PlayListLoadTask(context).execute();
    }

    public static void updatePlayLists(ArrayList<Playlist> playLists) {
        try {
            // Before any tab has been built the field is null; the call then throws, and the
            // exception is printed instead of passed on.
            playListAdapter.setPlaylists(playLists);
            playListAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
