/*
 * Row of narrow bars whose heights are redrawn at random about every 250 ms, stepping through ten
 * palette colors, one per frame. onSizeChanged derives the bar spacing, slot divisor and bar count
 * from the width, and onDraw lays out the bars from those values. With animate set, the row is
 * shaped so bars near the edges stay shorter than those in the middle. Construction does not start
 * the loop: startAnimation or the window becoming visible starts it, and stopAnimation or the
 * window going GONE ends it.
 */
package com.welvirel.tl.sspro.music.edge.model.visuaeffect.bar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.welvirel.tl.sspro.music.R;
import com.welvirel.tl.ss.music.AttributeIds;
import com.welvirel.tl.ss.music.support.screen.ScreenUtils;

import java.util.Random;

public class MusicVisualizerCustom extends View {

    int height;
    int width;
    Paint paint;
    int[] colors = {R.color.color1, R.color.color2, R.color.color3, R.color.color4, R.color.color5, R.color.color6,
            R.color.color7, R.color.color8, R.color.color9, R.color.color10};
    /**
     * Index of the palette color for the next frame; onDraw advances it and wraps to 0 after the
     * tenth color.
     */
    int colorIndex = 0;
    int slotWidth;
    int barCount;
    int barSpacing;
    Random random;
    boolean animate;
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            postDelayed(this, 250);
            invalidate();
        }
    };

    public MusicVisualizerCustom(Context context) {
        this(context, null);
    }

    public MusicVisualizerCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray attributes = context.obtainStyledAttributes(attrs, AttributeIds.musicVisualizerCustom);
        // Index 0 of AttributeIds.musicVisualizerCustom; when the attribute is absent, the shaped
        // layout is used.
        this.animate = attributes.getBoolean(0, true);
        attributes.recycle();
        this.paint = new Paint();
        this.random = new Random();
        this.paint.setStyle(Paint.Style.FILL);
        this.removeCallbacks(refreshTask);
    }

    private int toPx(int value) {

        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, value, getResources().getDisplayMetrics());

    }

    public void stopAnimation() {
        this.removeCallbacks(refreshTask);
    }

    public void startAnimation() {
        this.removeCallbacks(refreshTask);
        this.post(refreshTask);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each frame overwrites the paint color, so a color passed to setColor holds only until
        // the next onDraw.
        paint.setColor(getResources().getColor(colors[colorIndex]));
        colorIndex++;
        if (colorIndex >= colors.length) {
            colorIndex = 0;
        }
        try {
            // Bar i spans from (width / slotWidth)·(i−1) + spacing·(i−2) to one step further
            // right. At density 1 and width 300, spacing is 1, slotWidth 60, step 5 and barCount
            // 50, so i=2 covers 5–10, i=3 covers 11–16, and so on up to i=49 at 287–292. Any
            // exception, such as division by zero while slotWidth is still 0 before sizing, is
            // printed and ends the frame.
            for (int i = 2; i < barCount; i++) {
                // With animate, the first three bars (i 2–4) and the last four (i > barCount−5)
                // rise at most a quarter of the height, and the next three in from each end rise
                // at most half. Middle bars may reach up to height / 1.2 from the top. On short
                // rows, the i < 5 and i < 8 checks take precedence.
                if (animate) {
                    if (i < 5) {
                        canvas.drawRect(toPx((width / slotWidth) * (i - 1) + (barSpacing * (i - 2))),
                                toPx(getHeight() - random.nextInt(getHeight() / 4)),
                                toPx((width / slotWidth) * i + (barSpacing * (i - 2))),
                                toPx(height), paint);
                    } else if (i < 8) {
                        canvas.drawRect(toPx((width / slotWidth) * (i - 1) + (barSpacing * (i - 2))),
                                toPx(getHeight() - random.nextInt(getHeight() / 2)),
                                toPx((width / slotWidth) * i + (barSpacing * (i - 2))),
                                toPx(height), paint);
                    } else if (i > barCount - 5) {
                        canvas.drawRect(toPx((width / slotWidth) * (i - 1) + (barSpacing * (i - 2))),
                                toPx(getHeight() - random.nextInt(getHeight() / 4)),
                                toPx((width / slotWidth) * i + (barSpacing * (i - 2))),
                                toPx(height), paint);
                    } else if (i > barCount - 8) {
                        canvas.drawRect(toPx((width / slotWidth) * (i - 1) + (barSpacing * (i - 2))),
                                toPx(getHeight() - random.nextInt(getHeight() / 2)),
                                toPx((width / slotWidth) * i + (barSpacing * (i - 2))),
                                toPx(height), paint);
                    } else {
                        canvas.drawRect(toPx((width / slotWidth) * (i - 1) + (barSpacing * (i - 2))),
                                toPx(random.nextInt((int) (getHeight() / 1.2f))),
                                toPx((width / slotWidth) * i + (barSpacing * (i - 2))),
                                toPx(height), paint);
                    }
                } else {
                    // Without animate, every bar uses the middle rule, with a top anywhere in [0,
                    // height / 1.2).
                    canvas.drawRect(toPx((width / slotWidth) * (i - 1) + (barSpacing * (i - 2))),
                            toPx(random.nextInt((int) (getHeight() / 1.2f))),
                            toPx((width / slotWidth) * i + (barSpacing * (i - 2))),
                            toPx(height), paint);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        this.height = toPx(height);
        this.width = toPx(width);
        barSpacing = ScreenUtils.dpToPx(getContext(), 1);
        // slotWidth counts 5 dp slots across the width, so width / slotWidth in onDraw comes out
        // near 5 dp. barCount counts 6 dp slots, which fits a bar plus its 1 dp gap. A view
        // narrower than 5 dp leaves slotWidth at 0.
        slotWidth = this.width / ScreenUtils.dpToPx(getContext(), 5);
        barCount = this.width / ScreenUtils.dpToPx(getContext(), 6);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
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
