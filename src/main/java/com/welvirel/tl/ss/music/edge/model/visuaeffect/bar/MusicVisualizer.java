/*
 * Draws three bars of random height, white until setColor replaces the color, and redraws them
 * every 250 ms. The loop starts in the constructor and is restarted or stopped as the window
 * becomes visible or gone. onSizeChanged stores the size that the bar positions are computed from.
 */
package com.welvirel.tl.ss.music.edge.model.visuaeffect.bar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.welvirel.tl.sspro.music.R;

import java.util.Random;

public class MusicVisualizer extends View {

    Paint paint;
    Random random;
    int visualizerHeight;
    int visualizerWidth;
    /**
     * Reposts itself before invalidating, so the loop runs until removeCallbacks takes it off the
     * queue.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            postDelayed(this, 250);
            invalidate();
        }
    };

    public MusicVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        random = new Random();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.white));
        removeCallbacks(refreshTask);
        post(refreshTask);
    }

    /**
     * With COMPLEX_UNIT_PX, applyDimension returns the value unchanged, so this only casts to int.
     */
    private int toPx(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, value, getResources().getDisplayMetrics());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each bar is a fifth of the width wide and the first starts one fifth in, with 5 and 10
        // px extra offsets for the second and third; a 500 px width gives 100 to 200, 205 to 305
        // and 310 to 410. Tops fall at random between 0 and height/1.2, and bottoms reach the
        // view's bottom.
        canvas.drawRect(
                toPx((visualizerWidth / 5) * 1 + 0),
                toPx(random.nextInt((int) (getHeight() / 1.2f))),
                toPx((visualizerWidth / 5) * 2 + 0),
                toPx(visualizerHeight),
                paint
        );
        canvas.drawRect(
                toPx((visualizerWidth / 5) * 2 + 5),
                toPx(random.nextInt((int) (getHeight() / 1.2f))),
                toPx((visualizerWidth / 5) * 3 + 5),
                toPx(visualizerHeight),
                paint
        );
        canvas.drawRect(
                toPx((visualizerWidth / 5) * 3 + 10),
                toPx(random.nextInt((int) (getHeight() / 1.2f))),
                toPx((visualizerWidth / 5) * 4 + 10),
                toPx(visualizerHeight),
                paint
        );
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        visualizerHeight = toPx(height);
        visualizerWidth = toPx(width);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // INVISIBLE changes nothing, so the loop keeps running while the window is only hidden.
        if (visibility == View.VISIBLE) {
            removeCallbacks(refreshTask);
            post(refreshTask);
        } else if (visibility == View.GONE) {
            removeCallbacks(refreshTask);
        }
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }
}
