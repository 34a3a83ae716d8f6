/*
 * Relative layout that, on construction from XML, inflates fragment_playlist_pager_fill_pro_mini
 * directly into itself, attaching that layout's views as its children.
 */
package com.welvirel.tl.ss.music.edge.model.skin;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.welvirel.tl.sspro.music.R;

public class NowPlayingLayout extends RelativeLayout {

    Context context;

    public NowPlayingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        inflateLayout();
    }

    private void inflateLayout() {
        inflate(context, R.layout.fragment_playlist_pager_fill_pro_mini, this);
    }
}
