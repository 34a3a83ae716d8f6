package com.welvirel.tl.ss.music.edge.model.skin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
        // With this as root, the layout's views are attached here and inflate returns this, so
        // both lookups below search the same tree.
        inflatedView = inflate(context, R.layout.skin_preview_edge_mini, this);
        View view = inflatedView.findViewById(R.id.shape_edg);

        TextView text_song_edg = findViewById(R.id.text_song_edg);

        ImageView image_next = findViewById(R.id.image_next);
        ImageView image_playpause = findViewById(R.id.image_playpause);
        ImageView image_back = findViewById(R.id.image_back);
    }
}
