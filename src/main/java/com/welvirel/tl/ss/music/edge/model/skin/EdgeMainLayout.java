/*
 * Relative layout whose XML constructor inflates the skin_preview_edge_main_screen layout into
 * itself, so that layout's views become this view's direct children.
 */
package com.welvirel.tl.ss.music.edge.model.skin;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.welvirel.tl.sspro.music.R;

public class EdgeMainLayout extends RelativeLayout {

    Context context;

    public EdgeMainLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        inflateLayout();
    }

    private void inflateLayout() {
        inflate(context, R.layout.skin_preview_edge_main_screen, this);
    }
}
