/*
 * Adapts the ss tab strip adapter to sspro. Each tab is inflated from item_main_tab, and the base
 * TabListener calls are routed to this package's TabAdapterListener: scrollToPage goes to
 * onItemClicked and onUserTouch goes to onItemTouched.
 */
package com.welvirel.tl.sspro.main;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvirel.tl.sspro.music.R;

/** The sspro names of the main screen's tab strip adapter, its holder and its listener. */
public class TabAdapter extends com.welvirel.tl.ss.main.TabAdapter {

    public interface TabAdapterListener {
        void onItemClicked(int position);

        void onItemTouched();
    }

    public TabAdapter(String[] titles, Activity activity, TabAdapterListener listener) {
        // The anonymous listener captures listener, so a null listener fails only once a tab is
        // tapped or touched.
        super(titles, activity, new TabListener() {
            @Override
            public void scrollToPage(int position) {
                listener.onItemClicked(position);
            }

            @Override
            public void onUserTouch() {
                listener.onItemTouched();
            }
        });
    }

    @Override
    public TabViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TabViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_main_tab, parent, false));
    }

    /**
     * Adds nothing to TabItem; it gives the holder a sspro name.
     */
    public class TabViewHolder extends TabItem {
        TabViewHolder(View itemView) {
            super(itemView);
        }
    }
}
