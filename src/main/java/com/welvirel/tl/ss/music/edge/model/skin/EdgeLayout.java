package com.welvirel.tl.ss.music.edge.model.skin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.welvirel.tl.sspro.music.R;

/**
 * Preview of the edge mini skin. Only the (Context, AttributeSet) constructor used by layout
 * inflation exists.
 */
public class EdgeLayout extends RelativeLayout {

    Context context;
    View inflatedView;

    public EdgeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        inflateViews();
    }

    private void inflateViews() {
        // With this as root, the layout's views are attached here and inflate returns this.
        inflatedView = inflate(context, R.layout.skin_preview_edge_mini, this);
    }
}
