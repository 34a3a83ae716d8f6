/*
 * Draws a row of narrow bars whose count and width follow the view's width, with tops chosen at
 * random each frame. onSizeChanged derives the bar width, gap and count from dp sizes. onDraw
 * picks the paint color and walks the bars, while the refresh task keeps invalidating. An XML
 * boolean attribute chooses between a shaped row and bars that all rise freely.
 */
package com.welvirel.tl.ss.music.edge.model.visuaeffect.bar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.welvirel.tl.ss.music.AttributeIds;
import com.welvirel.tl.ss.music.support.screen.ScreenUtils;
import com.welvirel.tl.sspro.music.R;

import java.util.Random;

/**
 * Row of bars drawn in one of ten cycling colors, or in the color setColor gave. They redraw
 * every 250 ms while visible or after startAnimation.
 */
public class MusicVisualizerCustom extends View {

    /**
     * Derived in onSizeChanged; they stay 0 before the first layout, so onDraw draws no bars until
     * then.
     */
    int barGap, barLimit, barUnit, visualizerHeight, visualizerWidth;
    int colorIndex = 0;
    int[] colorIds;
    /**
     * Null until setColor; while null, onDraw cycles through colorIds.
     */
    Integer customColor;
    /**
     * First styled attribute, default true; true selects the shaped row.
     */
    boolean isAnimated;
    Paint paint;
    Random random;
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            postDelayed(this, 250);
            invalidate();
        }
    };

    public MusicVisualizerCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        colorIds = new int[10];
        colorIds[0] = R.color.color1;
        colorIds[1] = R.color.color2;
        colorIds[2] = R.color.color3;
        colorIds[3] = R.color.color4;
        colorIds[4] = R.color.color5;
        colorIds[5] = R.color.color6;
        colorIds[6] = R.color.color7;
        colorIds[7] = R.color.color8;
        colorIds[8] = R.color.color9;
        colorIds[9] = R.color.color10;
        TypedArray attributes = context.obtainStyledAttributes(attrs, AttributeIds.musicVisualizerCustom);
        isAnimated = attributes.getBoolean(0, true);
        attributes.recycle();
        paint = new Paint();
        random = new Random();
        paint.setStyle(Paint.Style.FILL);
        // Nothing is posted here; the loop starts when the window turns visible or startAnimation
        // is called.
        removeCallbacks(refreshTask);
    }

    private int toPx(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, value, getResources().getDisplayMetrics());
    }

    /**
     * Removing first keeps a single copy of the task queued, so repeated calls do not speed up the
     * refresh.
     */
    public void startAnimation() {
        removeCallbacks(refreshTask);
        post(refreshTask);
    }

    public void stopAnimation() {
        removeCallbacks(refreshTask);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Without a color from setColor, each frame takes the next of the ten colors, so a full
        // cycle lasts ten frames, 2.5 s at the 250 ms refresh.
        paint.setColor(customColor != null ? customColor : getResources().getColor(colorIds[colorIndex]));
        // The index advances on every draw, not just on refresh ticks, so any other invalidate
        // also moves the cycle on.
        colorIndex++;
        if (colorIndex >= 10) {
            colorIndex = 0;
        }
        try {
            // Bars run from i = 2 up to barLimit - 1; bar i spans from (i - 1) to i bar widths,
            // shifted right by (i - 2) gaps. With 5 dp at 10 px, 6 dp at 12 px and 1 dp at 2 px, a
            // 600 px width gives bars 10 px wide, barLimit 50, 48 bars, and a last bar spanning
            // 574 to 584.
            int i = 2;
            while (true) {
                if (i < barLimit) {
                    // Shaped mode keeps the bars at both ends low and lets the middle ones rise freely
                    if (!isAnimated) {
                        canvas.drawRect(
                                toPx((visualizerWidth / barUnit) * (i - 1) + (barGap * (i - 2))),
                                toPx(random.nextInt((int) (getHeight() / 1.2f))),
                                toPx((visualizerWidth / barUnit) * i + (barGap * (i - 2))),
                                toPx(visualizerHeight),
                                paint
                        );
                    } else if (i < 5) {
                        // Checked in this order, so on a narrow view the left-side rules win where
                        // they overlap: bars 2 to 4 and the last four keep their tops within the
                        // bottom quarter, bars 5 to 7 and the three before the last four within
                        // the bottom half.
                        canvas.drawRect(
                                toPx((visualizerWidth / barUnit) * (i - 1) + (barGap * (i - 2))),
                                toPx(getHeight() - random.nextInt(getHeight() / 4)),
                                toPx((visualizerWidth / barUnit) * i + (barGap * (i - 2))),
                                toPx(visualizerHeight),
                                paint
                        );
                    } else if (i < 8) {
                        canvas.drawRect(
                                toPx((visualizerWidth / barUnit) * (i - 1) + (barGap * (i - 2))),
                                toPx(getHeight() - random.nextInt(getHeight() / 2)),
                                toPx((visualizerWidth / barUnit) * i + (barGap * (i - 2))),
                                toPx(visualizerHeight),
                                paint
                        );
                    } else if (i > barLimit - 5) {
                        canvas.drawRect(
                                toPx((visualizerWidth / barUnit) * (i - 1) + (barGap * (i - 2))),
                                toPx(getHeight() - random.nextInt(getHeight() / 4)),
                                toPx((visualizerWidth / barUnit) * i + (barGap * (i - 2))),
                                toPx(visualizerHeight),
                                paint
                        );
                    } else if (i > barLimit - 8) {
                        canvas.drawRect(
                                toPx((visualizerWidth / barUnit) * (i - 1) + (barGap * (i - 2))),
                                toPx(getHeight() - random.nextInt(getHeight() / 2)),
                                toPx((visualizerWidth / barUnit) * i + (barGap * (i - 2))),
                                toPx(visualizerHeight),
                                paint
                        );
                    } else {
                        // Middle bars take a top anywhere from 0 to height/1.2, the same rule the
                        // unshaped mode uses for every bar.
                        float left = toPx((visualizerWidth / barUnit) * (i - 1) + (barGap * (i - 2)));
                        float top = toPx(random.nextInt((int) (getHeight() / 1.2f)));
                        float right = toPx((visualizerWidth / barUnit) * i + (barGap * (i - 2)));
                        float bottom = toPx(visualizerHeight);
                        canvas.drawRect(left, top, right, bottom, paint);
                    }
                    i++;
                } else {
                    return;
                }
            }
        } catch (Exception e) {
            // nextInt rejects a zero bound, which getHeight() / 4 gives on a view under 4 px tall;
            // the bars already drawn stay and the rest of the frame is skipped.
            e.printStackTrace();
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        visualizerHeight = toPx(height);
        visualizerWidth = toPx(width);
        barGap = ScreenUtils.dpToPx(getContext(), 1.0f);
        // barUnit counts how many 5 dp widths fit, so visualizerWidth / barUnit is about 5 dp;
        // barLimit counts 6 dp widths, one bar plus its gap, so the row fits the width.
        barUnit = visualizerWidth / ScreenUtils.dpToPx(getContext(), 5.0f);
        barLimit = visualizerWidth / ScreenUtils.dpToPx(getContext(), 6.0f);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == View.VISIBLE) {
            removeCallbacks(refreshTask);
            post(refreshTask);
        } else if (visibility == View.GONE) {
            removeCallbacks(refreshTask);
        }
    }

    /**
     * Stored as well as set on the paint because onDraw resets the paint color each frame and
     * would otherwise overwrite it.
     */
    public void setColor(int color) {
        customColor = color;
        paint.setColor(color);
        invalidate();
    }
}
