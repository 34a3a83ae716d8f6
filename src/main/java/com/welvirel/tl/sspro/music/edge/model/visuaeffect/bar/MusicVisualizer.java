/*
 * Three-bar visualizer view that redraws itself about every 250 ms with random bar heights.
 * refreshTask reposts itself and invalidates the view; the constructor starts it, and window
 * visibility changes restart or stop it. onSizeChanged caches the size that onDraw uses to place
 * the bars.
 */
package com.welvirel.tl.sspro.music.edge.model.visuaeffect.bar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.welvirel.tl.sspro.music.R;

import java.util.Random;

public class MusicVisualizer extends View {

    int height;
    int width;
    Paint paint;
    Random random;
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // Reposting before invalidate keeps the loop alive; callers remove the task before
            // posting it, so only one chain runs.
            postDelayed(this, 250);
            invalidate();
        }
    };

    public MusicVisualizer(Context context) {
        this(context, null);
    }

    public MusicVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.paint = new Paint();
        this.random = new Random();
        this.paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.white));
        this.removeCallbacks(refreshTask);
        this.post(refreshTask);
    }

    /**
     * With COMPLEX_UNIT_PX, applyDimension returns the value itself, so this only truncates to
     * int.
     */
    private int toPx(int value) {

        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, value, getResources().getDisplayMetrics());

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Slot width is width / 5, so at width 100 the bars span 20–40, 45–65 and 70–90, each
        // shifted 5 further right than the last. Tops are random in [0, height / 1.2) and bottoms
        // sit at the view height. nextInt needs a positive bound, so the view must be at least 2
        // px tall.
        canvas.drawRect(toPx((width / 5) * 1), toPx(this.random.nextInt((int) (this.getHeight() / 1.2f))), toPx((width / 5) * 2), toPx(this.height), this.paint);

        canvas.drawRect(toPx((width / 5) * 2 + 5), toPx(this.random.nextInt((int) (this.getHeight() / 1.2f))), toPx((width / 5) * 3 + 5), toPx(this.height), this.paint);

        canvas.drawRect(toPx((width / 5) * 3 + 10), toPx(this.random.nextInt((int) (this.getHeight() / 1.2f))), toPx((width / 5) * 4 + 10), toPx(this.height), this.paint);

    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        this.height = toPx(height);
        this.width = toPx(width);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // INVISIBLE matches neither, so the loop keeps running.
        if (visibility == View.VISIBLE) {
            this.removeCallbacks(refreshTask);
            this.post(refreshTask);
        } else if (visibility == View.GONE) {
            this.removeCallbacks(refreshTask);
        }

    }

    public void setColor(int color) {
        this.paint.setColor(color);
        invalidate();
    }
}
