/*
 * Relative layout that inflates skin_preview_music_mini with itself as root as soon as it is built
 * from XML, leaving those views as its own children.
 */
package com.welvirel.tl.ss.music.edge.model.skin;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.welvirel.tl.sspro.music.R;

public class MusicLayout extends RelativeLayout {

    Context context;

    public MusicLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        inflateLayout();
    }

    private void inflateLayout() {
        inflate(context, R.layout.skin_preview_music_mini, this);
    }
}
