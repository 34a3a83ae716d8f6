/*
 * Keeps one fraction between 0 and 1 that is set from both directions. The list's scroll listener
 * sets it from the scroll offset, and touches set it from the finger's y. onDraw places the handle
 * at that fraction of the free track, and a touch also scrolls the list to the matching adapter
 * position. Until setRecyclerView is called, touches go to the default handling and the handle
 * stays at the top.
 */
package com.welvirel.tl.ss.music.songCutter.Views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A thin bar beside a list: its handle follows the list's scroll position, and dragging it
 * scrolls the list to the same share of its length.
 */
public class FastScroller extends View {
    private static final float HANDLE_HEIGHT_DP = 48;
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RecyclerView recyclerView;
    /**
     * The handle position as a share of its travel, 0 at the top and 1 at the bottom.
     */
    private float fraction;

    public FastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        handlePaint.setColor(0xFFFF9800);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView list, int dx, int dy) {
                // The scrollable range is the content height minus the visible height; a list that
                // fits on screen gives 0 and pins the handle to the top.
                int range = list.computeVerticalScrollRange() - list.computeVerticalScrollExtent();
                fraction = range > 0 ? (float) list.computeVerticalScrollOffset() / range : 0;
                invalidate();
            }
        });
    }

    private float handleHeight() {
        // 48 dp in pixels, never taller than the view itself.
        return Math.min(getHeight(), HANDLE_HEIGHT_DP * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float top = fraction * (getHeight() - handleHeight());
        canvas.drawRect(0, top, getWidth(), top + handleHeight(), handlePaint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (recyclerView == null || recyclerView.getAdapter() == null) {
            return super.onTouchEvent(event);
        }
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            float travel = getHeight() - handleHeight();
            // Centres the handle on the finger: with height 1000, a 100-pixel handle and y 500,
            // the travel is 900 and (500 − 50) / 900 = 0.5.
            fraction = travel > 0 ? Math.max(0, Math.min(1, (event.getY() - handleHeight() / 2) / travel)) : 0;
            int count = recyclerView.getAdapter().getItemCount();
            if (count > 0) {
                // With 201 items, fraction 0.5 scrolls to position 100.
                recyclerView.scrollToPosition(Math.round(fraction * (count - 1)));
            }
            invalidate();
            // Consuming the down event keeps the following move events coming to this view.
            return true;
        }
        return super.onTouchEvent(event);
    }
}
