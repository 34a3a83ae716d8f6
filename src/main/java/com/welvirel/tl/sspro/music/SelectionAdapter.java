/*
 * Base for list adapters made of a header row followed by items, with a multi-select mode.
 * Position 0 is the header with the count and sort button, and item n sits at position n+1, so
 * every item lookup subtracts one. A long press enters selection mode and selects that item, later
 * taps toggle items, and each change broadcasts ACTION_CLICK_ON_EDIT_MODE with the total and
 * selected counts. The play, share and add-to-playlist actions expand the selected items into
 * songs by querying LibraryQuery with category and each item's id.
 */
package com.welvirel.tl.sspro.music;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.main.bottom.AddOptionActivity;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.model.BottomAddData;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.util.MediaUtils;
import com.welvirel.tl.ss.music.utils.LibraryQuery;

import java.util.ArrayList;

/**
 * The album and artist lists: a header row (count, sort) and one row per item. A tap opens the
 * item, a long press starts the selection mode, whose items' songs (LibraryQuery.query of
 * category) are played, shared or added to a playlist.
 */
public abstract class SelectionAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected final Fragment fragment;
    /**
     * Passed to LibraryQuery.query with each selected item's id; the subclasses give ALBUMS and
     * ARTIST.
     */
    protected final String category;
    /**
     * A plurals resource id, formatted with the item count for the header text.
     */
    private final int countPlural;
    private final View.OnClickListener sortListener;
    /**
     * Not final, so subclasses can swap in a new list; selected is a separate list that such swaps
     * do not touch.
     */
    protected ArrayList<T> items = new ArrayList<>();
    /**
     * Checked with contains and remove, so item equality decides whether a row shows as checked.
     */
    protected final ArrayList<T> selected = new ArrayList<>();
    private boolean editMode;

    protected SelectionAdapter(Fragment fragment, String category, int countPlural, View.OnClickListener sortListener) {
        this.fragment = fragment;
        this.category = category;
        this.countPlural = countPlural;
        this.sortListener = sortListener;
    }

    protected abstract long idOf(T item);

    protected abstract ItemHolder createItemHolder(LayoutInflater inflater, ViewGroup parent);

    protected abstract void bind(ItemHolder holder, T item);

    /** Opens item, outside the selection mode. */
    protected abstract void open(T item);

    /**
     * 0 for the header row, 1 for an item row.
     */
    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        // One extra row for the header, so an empty list still shows a header with a zero count.
        return items.size() + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == 0) {
            return new HeaderHolder(inflater.inflate(R.layout.list_sort_header, parent, false), sortListener);
        }
        return createItemHolder(inflater, parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderHolder) {
            ((HeaderHolder) holder).count.setText(fragment.getResources().getQuantityString(countPlural, items.size(), items.size()));
            return;
        }
        ItemHolder itemHolder = (ItemHolder) holder;
        // Position 1 is the first item: position - 1 undoes the header offset.
        T item = items.get(position - 1);
        bind(itemHolder, item);
        // Both visibility and checked state are set on every bind, because a recycled holder may
        // still carry another row's check.
        itemHolder.check.setVisibility(editMode ? View.VISIBLE : View.GONE);
        itemHolder.check.setChecked(selected.contains(item));
    }

    public void startEditMode() {
        editMode = true;
        selected.clear();
        // Rebinds every row so that the check boxes appear.
        notifyDataSetChanged();
        // true adds NEED_UPDATE_TITLE to the broadcast.
        sendEditModeUpdate(true);
    }

    /**
     * Sends no broadcast, unlike startEditMode and selectAll.
     */
    public void clearSelection() {
        editMode = false;
        selected.clear();
        notifyDataSetChanged();
    }

    public void selectAll(boolean check) {
        // Does nothing outside the mode, so select all cannot start it.
        if (!editMode) return;
        selected.clear();
        if (check) {
            selected.addAll(items);
        }
        notifyDataSetChanged();
        sendEditModeUpdate(false);
    }

    public ArrayList<Song> getSelectedSongs() {
        ArrayList<Song> songs = new ArrayList<>();
        // Songs are appended per item in selection order, each item's songs coming from one query;
        // an item whose query returns nothing adds none.
        for (T item : selected) {
            songs.addAll(LibraryQuery.query(category, "" + idOf(item)));
        }
        return songs;
    }

    public void playSelected() {
        ArrayList<Song> songs = getSelectedSongs();
        // An empty selection, or one whose items have no songs, leaves playback alone.
        if (songs.isEmpty()) return;
        ((Common) fragment.getContext().getApplicationContext()).getAppCache().playSongs(songs, 0);
    }

    public void shareSelected() {
        ArrayList<Song> songs = getSelectedSongs();
        if (songs.isEmpty()) return;
        // The callback given to shareSongs broadcasts ACTION_STOP_EDITMODE; shareSongs decides
        // when it runs.
        MediaUtils.shareSongs(fragment.getActivity(), songs, () -> fragment.getContext().sendBroadcast(new Intent("ACTION_STOP_EDITMODE")));
    }

    public void addSelectedToPlaylist() {
        ArrayList<Song> songs = getSelectedSongs();
        if (songs.isEmpty()) return;
        Intent intent = new Intent(fragment.getContext(), AddOptionActivity.class);
        // The songs travel to AddOptionActivity inside a BottomAddData extra named
        // BOTTOM_ADD_DATA.
        intent.putExtra("BOTTOM_ADD_DATA", new BottomAddData(songs));
        fragment.startActivity(intent);
    }

    /**
     * Tells the main screen about the selection: entering the mode also sets its title and the
     * count that "select all" shows.
     */
    private void sendEditModeUpdate(boolean entering) {
        Intent intent = new Intent("ACTION_CLICK_ON_EDIT_MODE");
        if (entering) {
            intent.putExtra("NEED_UPDATE_TITLE", true);
        }
        // SUM_ITEM is the count of all items and UPDATE_COUNT_ITEM_ON_TITLE the count of selected
        // ones; 12 albums with 3 checked send 12 and 3.
        intent.putExtra("SUM_ITEM", items.size());
        intent.putExtra("UPDATE_COUNT_ITEM_ON_TITLE", selected.size());
        fragment.getContext().sendBroadcast(intent);
    }

    static class HeaderHolder extends RecyclerView.ViewHolder {
        private final TextView count;

        HeaderHolder(View itemView, View.OnClickListener sortListener) {
            super(itemView);
            count = itemView.findViewById(R.id.list_count);
            itemView.findViewById(R.id.list_sort).setOnClickListener(sortListener);
        }
    }

    protected class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private final CheckBox check;

        protected ItemHolder(View itemView, int checkId) {
            super(itemView);
            check = itemView.findViewById(checkId);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            // The check box gets the same handler, so tapping it toggles the item just like
            // tapping the row.
            check.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The header gives -1 and NO_POSITION gives -2, so both are ignored.
            int index = getAdapterPosition() - 1;
            if (index < 0) return;
            T item = items.get(index);
            if (editMode) {
                // remove returns false when the item was not selected, so this one line toggles
                // it: an absent item is added and a present one removed.
                if (!selected.remove(item)) selected.add(item);
                // Only this row's box is updated, not the whole list.
                check.setChecked(selected.contains(item));
                sendEditModeUpdate(false);
                return;
            }
            open(item);
        }

        @Override
        public boolean onLongClick(View v) {
            int index = getAdapterPosition() - 1;
            // Returning false leaves the long press unconsumed while already in the mode or on the
            // header.
            if (editMode || index < 0) return false;
            // startEditMode clears the selection and broadcasts with 0 selected; the broadcast
            // after adding the pressed item carries 1.
            startEditMode();
            selected.add(items.get(index));
            sendEditModeUpdate(false);
            return true;
        }
    }
}
