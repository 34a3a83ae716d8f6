/*
 * Draws one vertical line per pixel column, mapping each column to a frame and scaling that
 * frame's gain against the largest gain, so the loudest frame fills the height. setGains and
 * setSelection store state and request a redraw. frameToPixel and pixelToFrame convert between
 * frames and x positions with the same proportional mapping over the current width.
 */
package com.welvirel.tl.ss.music.songCutter.Ringdroid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the loudness of every frame of a sound across the view's width, the selected frames in
 * their own colour.
 */
public class WaveformView extends View {
    private final Paint selectedPaint = new Paint();
    private final Paint unselectedPaint = new Paint();
    private int[] gains;
    /**
     * Starts at 1, so the scaling in onDraw never divides by zero when all gains are 0.
     */
    private int maxGain = 1;
    private int selectionStart;
    private int selectionEnd;

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        selectedPaint.setColor(0xFFFFB300);
        unselectedPaint.setColor(0xFF78909C);
    }

    public void setGains(int[] gains) {
        this.gains = gains;
        maxGain = 1;
        for (int gain : gains) {
            maxGain = Math.max(maxGain, gain);
        }
        invalidate();
    }

    public void setSelection(int startFrame, int endFrame) {
        selectionStart = startFrame;
        selectionEnd = endFrame;
        invalidate();
    }

    /** The x of the left edge of a frame. */
    public int frameToPixel(int frame) {
        // Long arithmetic keeps frame × width from overflowing int.
        return gains == null || gains.length == 0 ? 0 : (int) ((long) frame * getWidth() / gains.length);
    }

    public int pixelToFrame(int pixel) {
        if (gains == null || getWidth() == 0) {
            return 0;
        }
        // Clamped to [0, frame count], so the end of the last frame is reachable; 1000 frames over
        // 500 pixels maps pixel 250 to frame 500.
        return (int) Math.max(0, Math.min(gains.length, Math.round((double) pixel * gains.length / getWidth())));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (gains == null || gains.length == 0) {
            return;
        }
        int middle = getHeight() / 2;
        for (int x = 0; x < getWidth(); x++) {
            // Clamped to the last frame for the rightmost column.
            int frame = Math.min(gains.length - 1, (int) ((long) x * gains.length / getWidth()));
            int half = gains[frame] * middle / maxGain;
            Paint paint = frame >= selectionStart && frame < selectionEnd ? selectedPaint : unselectedPaint;
            // The extra pixel keeps a silent frame visible as a one-pixel line.
            canvas.drawLine(x, middle - half, x, middle + half + 1, paint);
        }
    }
}
