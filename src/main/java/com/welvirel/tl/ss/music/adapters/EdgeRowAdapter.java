/*
 * Base for the edge panel tabs. Subclasses say how to title and subtitle an item and what a tap
 * does. This class keeps the item list, inflates the one shared row layout and binds both texts.
 * It also gives the first letter of each title as the section title. Holders forward a tap with
 * the row's current adapter position and drop taps on rows that have none.
 */
package com.welvirel.tl.ss.music.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.music.services.MusicService;
import com.welvirel.tl.ss.music.util.SectionTitleProvider;
import com.welvirel.tl.sspro.music.R;

import java.util.ArrayList;

/**
 * Rows of an edge panel tab: a title and a subtitle each, sectioned by the title's first letter.
 */
public abstract class EdgeRowAdapter<T> extends RecyclerView.Adapter<EdgeRowAdapter<T>.ItemHolder> implements SectionTitleProvider {
    protected final Context context;
    /**
     * The list starts empty and is replaced as a whole through setItems.
     */
    protected ArrayList<T> items = new ArrayList<>();

    protected EdgeRowAdapter(Context context) {
        this.context = context;
    }

    protected abstract String titleOf(T item);

    protected abstract String subtitleOf(T item);

    /** A tap on the row at position. */
    protected abstract void onItemClick(int position);

    protected void setItems(ArrayList<T> items) {
        // The given list is kept as it is, not copied.
        this.items = items;
        notifyDataSetChanged();
    }

    /** Tells the panel that the play queue is another list now. */
    protected void sendListChanged() {
        // The extra marks the update as a new queue, not just a change of song, for the receivers
        // of this action.
        Intent intent = new Intent(MusicService.ACTION_UPDATE_NOW_PLAYING_UI);
        intent.putExtra("CHANGE_LIST_SONG", true);
        context.sendBroadcast(intent);
    }

    @Override
    public String getSectionTitle(int position) {
        String title = titleOf(items.get(position));
        // The first character is kept as written, so "Beatles" gives "B" and "abba" gives "a"; a
        // null or empty title gives "-".
        return title == null || title.isEmpty() ? "-" : String.valueOf(title.charAt(0));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every subclass uses this same row layout, so only its text differs between tabs.
        return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_layout_sv, parent, false));
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        holder.titleView.setText(titleOf(items.get(position)));
        holder.subTitleView.setText(subtitleOf(items.get(position)));
    }

    public class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView titleView;
        private final TextView subTitleView;

        ItemHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.gridViewTitleText);
            subTitleView = itemView.findViewById(R.id.listViewSubText);
            // The holder is its own click listener, so each tap goes through onClick below.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // NO_POSITION comes when the row is being removed or is waiting for a layout pass, and
            // such a tap is ignored.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            onItemClick(position);
        }
    }
}
