/*
 * Shows the playback queue in a bottom sheet, with rows that can be dragged to reorder them and an
 * overflow menu that clears or saves the queue. setupDialog builds the view. It takes the song
 * list from the running music service, or from the stored library queue when the service is not
 * running. It then wires a QueueAdapter and an ItemTouchHelper driven by DragTouchCallback, and
 * scrolls to the current song. The adapter calls back into startDrag, which uses that same touch
 * helper. The menu actions read the songs and commonApp fields, so they depend on setupDialog
 * having run first.
 */
package com.welvirel.tl.sspro.music.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import com.welvirel.tl.sspro.main.adapters.QueueAdapter;
import com.welvirel.tl.ss.main.now.NowActivity;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.sspro.music.R;
import com.welvirel.tl.ss.music.Views.FastScrollerSong;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.util.MediaUtils;
import com.welvirel.tl.ss.music.utils.Preferences;
import com.welvirel.tl.sspro.music.utils.dragdrop.DragTouchCallback;
import com.welvirel.tl.sspro.music.utils.dragdrop.OnStartDragListener;

import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class QueueBottomSheet extends BottomSheetDialogFragment implements OnStartDragListener {
    /**
     * Set only by the one-argument constructor, so it stays null with the no-argument one;
     * setupDialog passes it to setBackgroundBitmap once backgroundView exists.
     */
    private Bitmap bitmap;
    private RecyclerView recyclerView;
    private FastScrollerSong fastScroller;
    private ImageButton backButton;
    private ImageButton overflowButton;
    /**
     * Assigned in setupDialog and given to the adapter; the save action turns it into an array of
     * song ids.
     */
    ArrayList<Song> songs;
    ImageView backgroundView;
    private ItemTouchHelper touchHelper;
    private View rootView;
    private Common commonApp;
    private QueueAdapter adapter;
    private Context context;
    public QueueBottomSheet() {
    }

    public QueueBottomSheet(Bitmap bmp) {
        bitmap = bmp;
    }
    private void showPopupMenu(View view) {
        PopupMenu popup = new PopupMenu(getActivity(), view);
        popup.inflate(R.menu.menu_playlist);

        popup.setOnMenuItemClickListener(this::onMenuItemClick);
        popup.show();
    }

    private void onBackClick(View view) {
        dismiss();
    }

    /**
     * Returns false for every item, including the two it handles. Any exception thrown by either
     * action is printed and swallowed, so the sheet stays open.
     */
    private boolean onMenuItemClick(MenuItem item) {
        try {
            switch (item.getItemId()) {
            // Clearing empties the service list, resets the index and stops the service when it
            // runs, and empties the saved queue. It then zeroes the stored position and seek
            // values so a later start does not restore an index into the empty queue.
            case R.id.menu_clear: {
                if (commonApp.isRunning()) {
                    commonApp.getMusicService().getQueue().clear();
                    commonApp.getMusicService().setCurrentSongIndex(0);
                    commonApp.getMusicService().stopSelf();
                }
                    commonApp.getMusicLibrary().saveQueue(new ArrayList<>());
                    Preferences.getInstance().putInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0);
                    Preferences.getInstance().putInt(Preferences.PrefKey.SONG_CURRENT_SEEK_DURATION, 0);
                    Preferences.getInstance().putInt(Preferences.PrefKey.SONG_TOTAL_SEEK_DURATION, 0);
                    // This finishes the hosting activity, not just this sheet.
                    getActivity().finish();
                }
                break;
            case R.id.menu_save:
                SavePlaylistDialog fragment = new SavePlaylistDialog();
                Bundle bundle = new Bundle();
                // The save dialog receives the shown queue's song ids under the "PLAYLIST_IDS"
                // key.
                bundle.putLongArray("PLAYLIST_IDS", MediaUtils.getSongIds(songs));
                fragment.setArguments(bundle);
                fragment.show(getActivity().getSupportFragmentManager(), "FRAGMENT_TAG");
                break;
        }
        }catch(
    Exception ex)
    {
        ex.printStackTrace();
    }

        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        // The view is inflated with no parent because it becomes the dialog's content view at the
        // end of this method.
        rootView = getActivity().getLayoutInflater().inflate(R.layout.layout_bottomsheet_queue,null,false);
        context = getActivity().getApplicationContext();
        backgroundView = rootView.findViewById(R.id.bg_main);
        // This must come after the findViewById above, or backgroundView would still be null.
        setBackgroundBitmap(bitmap);
        setHasOptionsMenu(true);
        commonApp = (Common) getActivity().getApplicationContext();

        // While the service runs, its in-memory queue is shown; otherwise the queue saved in the
        // music library is shown.
        songs = commonApp.isRunning() ? commonApp.getMusicService().getQueue():commonApp.getMusicLibrary().getQueue();
        recyclerView = rootView.findViewById(R.id.recyclerView);
        fastScroller = rootView.findViewById(R.id.fast_scroller);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        backButton= rootView.findViewById(R.id.image_back_button);
        overflowButton= rootView.findViewById(R.id.image_button_overflow);

        backButton.setOnClickListener(this::onBackClick);
        overflowButton.setOnClickListener(this::showPopupMenu);

        adapter = getActivity().getClass().getSimpleName().equalsIgnoreCase(NowActivity.class.getSimpleName())
                ? new QueueAdapter(dialog,getActivity(), songs, this)
                : new QueueAdapter(dialog,getActivity(),  songs, this);
        recyclerView.setAdapter(adapter);

        // DragTouchCallback receives the adapter, so drag gestures on the attached RecyclerView
        // are reported to it; startDrag depends on this helper being set.
        touchHelper = new ItemTouchHelper(new DragTouchCallback(adapter));
        touchHelper.attachToRecyclerView(recyclerView);
        fastScroller.setRecyclerView(recyclerView);

        // The scroll target uses the same source rule as the song list: the service's index while
        // it runs, otherwise the stored position, which defaults to 0 and which the clear action
        // resets to 0.
        if (commonApp.isRunning()) {
            recyclerView.getLayoutManager().scrollToPosition(commonApp.getMusicService().getCurrentSongIndex());
        } else {
            recyclerView.getLayoutManager().scrollToPosition(Preferences.getInstance().getInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0));
        }


        // Without this call the inflated layout would never be shown in the dialog.
        dialog.setContentView(rootView);
    }

    /**
     * A null bitmap is ignored and the current background is kept. It needs setupDialog to have
     * run, because backgroundView is assigned there.
     */
    public void setBackgroundBitmap(Bitmap bitmap){
        if (bitmap != null) {
            backgroundView.setImageBitmap(bitmap);
        }
    }

    @Override
    public void startDrag(RecyclerView.ViewHolder viewHolder) {
        touchHelper.startDrag(viewHolder);
    }

    public QueueAdapter getAdapter() {
        return adapter;
    }


}
