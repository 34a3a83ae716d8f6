/*
 * Binds one title from the titles array to each tab row and routes touches on a row to the host's
 * TabListener. A finger-down on a row calls onUserTouch. A completed tap then calls scrollToPage
 * with that row's position, so the listener always hears of the touch before the page request.
 */
package com.welvirel.tl.ss.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.sspro.music.R;

/**
 * The titles of the main screen's pages on the tab strip. A touch on a title tells the listener
 * that the user moved the strip, and a tap asks it to show that page.
 */
public class TabAdapter extends RecyclerView.Adapter<TabAdapter.TabItem> {

    public interface TabListener {
        void scrollToPage(int position);

        void onUserTouch();
    }

    /**
     * Its length fixes the number of tabs, and index n holds the title of the page that
     * scrollToPage(n) asks for.
     */
    private final String[] titles;
    private final Activity activity;
    private final TabListener listener;

    public TabAdapter(String[] titles, Activity activity, TabListener listener) {
        this.titles = titles;
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public TabItem onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated against the parent so it takes the parent's layout params, but it is
        // not attached, because RecyclerView adds the row itself.
        return new TabItem(LayoutInflater.from(activity).inflate(R.layout.item_main_tab, parent, false));
    }

    @Override
    public void onBindViewHolder(TabItem holder, int position) {
        holder.title.setText(titles[position]);
    }

    @Override
    public int getItemCount() {
        return titles.length;
    }

    public class TabItem extends RecyclerView.ViewHolder {
        public final TextView title;

        @SuppressLint("ClickableViewAccessibility")
        protected TabItem(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tab_title);
            // The listener returns false so the event is not consumed and the click listener below
            // still gets the tap. Only ACTION_DOWN reports, so each gesture calls onUserTouch
            // once, whether it ends as a drag or a tap.
            itemView.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    listener.onUserTouch();
                }
                return false;
            });
            // The position is read when the tap happens, not when the row is built, so a recycled
            // row reports the page it shows now.
            itemView.setOnClickListener(v -> listener.scrollToPage(getAdapterPosition()));
        }
    }
}
