/*
 * Base for main-screen pages that list library items. A subclass supplies loading and each item's
 * id, name and songs, and load must hand the result to setItems. The base owns the item list, the
 * selection, the RecyclerView adapter and a receiver for edit-mode broadcasts. A long press starts
 * edit mode and selects the item, and later taps toggle selection. Each change broadcasts the
 * total and selected counts. Bottom-bar actions arrive as broadcasts while the page is started;
 * play, share and add expand the selection into songs through songsOf.
 */
package com.welvirel.tl.ss.music.list;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.main.ActivityCommon;
import com.welvirel.tl.ss.main.bottom.AddOptionActivity;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.model.BottomAddData;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.util.MediaUtils;
import com.welvirel.tl.sspro.music.R;

import java.util.ArrayList;

/**
 * A main-screen page listing named library items (genres, playlists). A tap opens the item's
 * songs in ActivityCommon; in edit mode the bottom bar's play, share and add act on the songs of
 * the selected items, and the page handles its own other actions.
 */
public abstract class ItemListFragment<T> extends Fragment {
    /**
     * The adapter reads items, selected and editMode directly on every bind.
     */
    protected final ArrayList<T> items = new ArrayList<>();
    /**
     * Selection is tested with contains and remove, so T's equals decides which items count as the
     * same.
     */
    protected final ArrayList<T> selected = new ArrayList<>();
    protected boolean editMode;
    private final ItemAdapter adapter = new ItemAdapter();
    private BroadcastReceiver receiver;

    protected abstract String callFromClass();

    protected abstract long idOf(T item);

    protected abstract String nameOf(T item);

    protected abstract ArrayList<Song> songsOf(T item);

    protected abstract void load();

    /**
     * The page's own edit-mode actions (EDIT_MODE_DELETE, EDIT_MODE_RENAME, EDIT_MODE_REMOVE).
     */
    protected abstract void onEditAction(String action);

    /**
     * The second line of the item's row, or null for none.
     */
    protected String detailOf(T item) {
        // A null second line leaves the detail view empty, and binding then hides it.
        return null;
    }

    /**
     * Opens the item's songs in ActivityCommon.
     */
    protected void open(T item) {
        Intent intent = new Intent(getContext(), ActivityCommon.class);
        intent.putExtra("TITLE_FRAGMENT", nameOf(item));
        intent.putExtra("CALL_FROM_CLASS", callFromClass());
        // The id travels as a string extra.
        intent.putExtra("ADAPTER_VALUE", String.valueOf(idOf(item)));
        startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_item_list, container, false);
        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        // load runs after the adapter is attached, since setItems notifies it.
        load();
        return rootView;
    }

    public void setItems(ArrayList<T> newItems) {
        items.clear();
        items.addAll(newItems);
        adapter.notifyDataSetChanged();
    }

    public void refresh() {
        load();
    }

    public void startEditMode() {
        editMode = true;
        // Each entry into edit mode starts with nothing selected.
        selected.clear();
        adapter.notifyDataSetChanged();
        // Only entering edit mode sets NEED_UPDATE_TITLE; later updates carry just the counts.
        sendEditModeUpdate(true);
    }

    protected void stopEditMode() {
        editMode = false;
        selected.clear();
        // No broadcast is sent on stop; ACTION_STOP_EDITMODE is what usually leads here.
        adapter.notifyDataSetChanged();
    }

    protected ArrayList<Song> selectedSongs() {
        ArrayList<Song> songs = new ArrayList<>();
        for (T item : selected) {
            // Songs are concatenated without removing duplicates, so a song in two selected items
            // appears twice.
            songs.addAll(songsOf(item));
        }
        return songs;
    }

    private void sendEditModeUpdate(boolean entering) {
        Intent intent = new Intent("ACTION_CLICK_ON_EDIT_MODE");
        if (entering) {
            intent.putExtra("NEED_UPDATE_TITLE", true);
        }
        // SUM_ITEM carries the total item count and UPDATE_COUNT_ITEM_ON_TITLE the selected count.
        intent.putExtra("SUM_ITEM", items.size());
        intent.putExtra("UPDATE_COUNT_ITEM_ON_TITLE", selected.size());
        getContext().sendBroadcast(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new receiver is made for each start and unregistered in onStop.
        receiver = new EditModeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_STOP_EDITMODE");
        filter.addAction("ACTION_CHECK_ALL");
        filter.addAction("EDIT_MODE_PLAY");
        filter.addAction("EDIT_MODE_SHARE");
        filter.addAction("EDIT_MODE_ADD");
        filter.addAction("EDIT_MODE_DELETE");
        filter.addAction("EDIT_MODE_RENAME");
        filter.addAction("EDIT_MODE_REMOVE");
        // Only this app's own broadcasts may reach it: EDIT_MODE_DELETE and EDIT_MODE_REMOVE act on the list.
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
            String action = intent.getAction();
            // A stop is honoured even when the page is not in edit mode.
            if (action.equals("ACTION_STOP_EDITMODE")) {
                stopEditMode();
            } else if (!editMode) {
                // Every started page receives these broadcasts; only a page in edit mode acts on
                // them.
                return;
            } else if (action.equals("ACTION_CHECK_ALL")) {
                selected.clear();
                // The extra set to true selects every item, and false clears the selection.
                if (intent.getBooleanExtra("ACTION_CHECK_ALL", false)) selected.addAll(items);
                adapter.notifyDataSetChanged();
                sendEditModeUpdate(false);
            } else if (action.equals("EDIT_MODE_PLAY")) {
                ArrayList<Song> songs = selectedSongs();
                // Play starts at the first song of the combined selection. An empty selection does
                // nothing here, as it does for share and add.
                if (!songs.isEmpty()) ((Common) context.getApplicationContext()).getAppCache().playSongs(songs, 0);
            } else if (action.equals("EDIT_MODE_SHARE")) {
                ArrayList<Song> songs = selectedSongs();
                // Edit mode ends only through the share callback.
                if (!songs.isEmpty()) MediaUtils.shareSongs(getActivity(), songs, () -> context.sendBroadcast(new Intent("ACTION_STOP_EDITMODE")));
            } else if (action.equals("EDIT_MODE_ADD")) {
                ArrayList<Song> songs = selectedSongs();
                if (!songs.isEmpty()) startActivity(new Intent(context, AddOptionActivity.class).putExtra("BOTTOM_ADD_DATA", new BottomAddData(songs)));
            } else {
                // Delete, rename and remove go to the subclass.
                onEditAction(action);
            }
        }
    }

    class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemHolder> {
        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.artist_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            holder.name.setText(nameOf(items.get(position)));
            holder.detail.setText(detailOf(items.get(position)));
            // The detail line is hidden when its text is empty.
            holder.detail.setVisibility(holder.detail.length() > 0 ? View.VISIBLE : View.GONE);
            holder.check.setVisibility(editMode ? View.VISIBLE : View.GONE);
            holder.check.setChecked(selected.contains(items.get(position)));
        }

        class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
            private final TextView name;
            private final TextView detail;
            private final CheckBox check;

            ItemHolder(View itemView) {
                super(itemView);
                name = itemView.findViewById(R.id.artist_name);
                detail = itemView.findViewById(R.id.artist_detail);
                check = itemView.findViewById(R.id.artist_check);
                itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);
                // The check box shares the row's handler. onClick then sets the box from the
                // selection, so the box follows the selection rather than its own toggle.
                check.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                int position = getAdapterPosition();
                // A negative position means the row is not bound to an item at the moment, so the
                // tap is ignored.
                if (position < 0) return;
                T item = items.get(position);
                if (editMode) {
                    // remove returns false when the item was not selected, so this toggles the
                    // selection.
                    if (!selected.remove(item)) selected.add(item);
                    check.setChecked(selected.contains(item));
                    sendEditModeUpdate(false);
                    return;
                }
                open(item);
            }

            @Override
            public boolean onLongClick(View v) {
                int position = getAdapterPosition();
                // In edit mode a long press is not consumed.
                if (editMode || position < 0) return false;
                // startEditMode clears the selection and broadcasts with NEED_UPDATE_TITLE. The
                // pressed item is added after that, and a second broadcast reports one selected.
                startEditMode();
                selected.add(items.get(position));
                sendEditModeUpdate(false);
                return true;
            }
        }
    }
}
