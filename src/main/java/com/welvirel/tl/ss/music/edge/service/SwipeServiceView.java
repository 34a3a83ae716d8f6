/*
 * Inflates the swipe handle layout, shows only the edge strip on the side chosen by
 * SET_EDGE_DIRECTION, and tints both strips with the stored edge colour.
 */
package com.welvirel.tl.ss.music.edge.service;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.welvirel.tl.ss.music.edge.provider.SettingsStore;
import com.welvirel.tl.sspro.music.R;

public class SwipeServiceView extends RelativeLayout {

    /**
     * Public so other code can reach the strips; bgEdge is looked up but not changed here.
     */
    public View leftEdge, rightEdge, bgEdge;

    public SwipeServiceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * The casts require both edge backgrounds in the layout to be GradientDrawable. A stored value
     * of SettingsStore.NOT_SET keeps the layout colours.
     */
    private void applyEdgeColor() {
        int color = SettingsStore.getInt(getContext(), "SET_EDGE_COLOR");
        if(color != SettingsStore.NOT_SET) {
            GradientDrawable leftBg = (GradientDrawable) leftEdge.getBackground();
            GradientDrawable rightBg = (GradientDrawable) rightEdge.getBackground();
            leftBg.setColor(color);
            rightBg.setColor(color);
        }
    }

    private void init() {
        View rootView = RelativeLayout.inflate(getContext(), R.layout.swipe_service_view, this);
        leftEdge = rootView.findViewById(R.id.edg_left);
        rightEdge = rootView.findViewById(R.id.edg_right);
        bgEdge = rootView.findViewById(R.id.edg_bg);
        // Only "right", ignoring case, selects the right strip; any other stored value shows the
        // left one.
        if (SettingsStore.getString(getContext(), "SET_EDGE_DIRECTION").equalsIgnoreCase("right")) {
            rightEdge.setVisibility(VISIBLE);
            leftEdge.setVisibility(GONE);
        } else {
            rightEdge.setVisibility(GONE);
            leftEdge.setVisibility(VISIBLE);
        }
        // Called after the lookups, since applyEdgeColor reads leftEdge and rightEdge.
        applyEdgeColor();
    }

    @Override
    public void onViewRemoved(View view) {
        super.onViewRemoved(view);
    }
}
